// Stand-in for the platform core: the connector's death-pill count, a Curator SharedCount.
package com.dorsadex.spa.core.execution.control.deathpill;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.shared.SharedCount;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(DeathPillEnabled.class)
public class DeathPillConfiguration {

    @Bean(destroyMethod = "close")
    SharedCount deathPillCount(CuratorFramework curator, ZooKeeperPathService pathService,
                               @Value("${connector.uuid}") String connectorUuid) {
        return new SharedCount(curator, pathService.getDeathPillPath(connectorUuid), 0);
    }
}
