// Stand-in for the platform core: acts on a death pill as soon as the shared count is raised.
package com.dorsadex.spa.core.execution.control.deathpill;

import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;

import java.util.concurrent.ForkJoinPool;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.shared.SharedCount;
import org.apache.curator.framework.recipes.shared.SharedCountListener;
import org.apache.curator.framework.recipes.shared.SharedCountReader;
import org.apache.curator.framework.state.ConnectionState;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(DeathPillEnabled.class)
public class DeathPillCountListener {

    @Autowired
    private SharedCount deathPillCount;
    @Autowired
    private DeathPillProcessor deathPillProcessor;

    public void init() {
        deathPillCount.addListener(new SharedCountListener() {
            @Override
            public void countHasChanged(SharedCountReader sharedCount, int newCount) throws Exception {
                if (newCount > 0) {
                    deathPillProcessor.processOnTaskEnd();
                }
            }

            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
            }
        }, ForkJoinPool.commonPool());
    }
}
