// Stand-in for the platform core: takes a death pill from the shared count, then applies it by ending the process.
package com.dorsadex.spa.core.execution.control.deathpill;

import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;

import java.util.function.IntConsumer;

import org.apache.curator.framework.recipes.shared.SharedCount;
import org.apache.curator.framework.recipes.shared.VersionedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(DeathPillEnabled.class)
public class DeathPillProcessor {

    private static final Logger logger = LoggerFactory.getLogger(DeathPillProcessor.class);

    @Autowired
    private SharedCount deathPillCount;
    @Autowired
    private DeathPillActionClientCallback callback;
    @Autowired
    private ConfigurableApplicationContext context;

    private IntConsumer exit = System::exit;
    private boolean pillTaken;

    public synchronized void processOnTaskEnd() throws Exception {
        if (pillTaken) {
            logger.info("Applying the death pill: the application stops");
            callback.onDeathPillApplied();
            // another thread, so that closing the context does not wait for the task that called this
            new Thread(() -> exit.accept(SpringApplication.exit(context, () -> 0)), "death-pill").start();
            return;
        }
        VersionedValue<Integer> count = deathPillCount.getVersionedValue();
        if (count.getValue() > 0 && deathPillCount.trySetCount(count, count.getValue() - 1)) {
            logger.info("Death pill retrieved, {} left", count.getValue() - 1);
            pillTaken = true;
            callback.onDeathPillRetrieved();
        }
    }
}
