/*
 * Builds and runs a Spring Boot application whose primary sources are this class and the caller's
 * class, so both the platform packages and the caller's components are scanned. Once the context
 * is ready, the launcher bean starts the trigger components.
 */
package com.dorsadex.connector.trigger;

import com.dorsadex.connector.trigger.configuration.TriggerLauncher;
import com.dorsadex.connector.trigger.listener.ApplicationFailedListener;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts a trigger application: the framework, the platform core and the application's own class,
 * which brings its {@link com.dorsadex.connector.trigger.api.PipelineProcessor} beans.
 */
@SpringBootApplication(scanBasePackages = {"com.dorsadex.connector.trigger", "com.dorsadex.spa.core"})
@EnableScheduling
public class TriggerApplication {

    public static ConfigurableApplicationContext run(Class<?> application, String... args) {
        SpringApplication springApplication = new SpringApplication(TriggerApplication.class, application);
        // Added before run so the listener is registered for events raised while the context
        // starts.
        springApplication.addListeners(new ApplicationFailedListener());
        return springApplication.run(args);
    }

    @Bean
    ApplicationRunner triggerComponentsRunner(TriggerLauncher triggerLauncher) {
        // ApplicationRunner beans run after the context is refreshed, so launching sees every
        // bean, the processors included.
        return args -> triggerLauncher.launchTriggerComponents();
    }
}
