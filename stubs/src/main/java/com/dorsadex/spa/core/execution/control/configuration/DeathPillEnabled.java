// Stand-in for the platform core: true when the death-pill mode is on (setting death-pill.enabled, off by default).
package com.dorsadex.spa.core.execution.control.configuration;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DeathPillEnabled implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return context.getEnvironment().getProperty("death-pill.enabled", Boolean.class, false);
    }
}
