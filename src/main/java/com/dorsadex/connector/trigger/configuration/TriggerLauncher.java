/*
 * Starts the trigger components in a fixed order. The supervisor is initialized first. The death
 * pill listener and the shared counter follow, and each runs only if a bean of its type was
 * injected.
 */
package com.dorsadex.connector.trigger.configuration;

import com.dorsadex.connector.trigger.supervisor.TriggerSupervisor;
import com.dorsadex.spa.core.execution.control.deathpill.DeathPillCountListener;

import org.apache.curator.framework.recipes.shared.SharedCount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TriggerLauncher {

    private static final Logger logger = LoggerFactory.getLogger(TriggerLauncher.class);

    private final DeathPillCountListener deathPillCountListener;

    private final SharedCount sharedCount;

    private final TriggerSupervisor triggerSupervisor;

    /**
     * Both optional dependencies are null when no matching bean exists, and
     * launchTriggerComponents checks each one before using it.
     */
    public TriggerLauncher(@Autowired TriggerSupervisor triggerSupervisor,
                    @Autowired(required = false) DeathPillCountListener deathPillCountListener,
                    @Autowired(required = false) SharedCount sharedCount) {
        this.triggerSupervisor = triggerSupervisor;
        this.deathPillCountListener = deathPillCountListener;
        this.sharedCount = sharedCount;
    }

    public void launchTriggerComponents() {
        logger.info("Start trigger components");
        triggerSupervisor.init();
        if (deathPillCountListener != null) {
            deathPillCountListener.init();
        }
        if (sharedCount != null) {
            logger.info("Start death pill counter");
            try {
                // A start failure is rethrown as a BeanInitializationException with its cause
                // attached, so the launch stops instead of running without the counter.
                sharedCount.start();
            } catch (Exception e) {
                throw new BeanInitializationException("Death pill shared count can't be initialized", e);
            }
        }
    }
}
