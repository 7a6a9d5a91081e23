// Stand-in for the platform core: true when the death-pill mode is off.
package com.dorsadex.spa.core.execution.control.configuration;

import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DeathPillDisabled extends DeathPillEnabled {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return !super.matches(context, metadata);
    }
}
