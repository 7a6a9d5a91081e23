// Stand-in for the platform core: registers a connector's queues in ZooKeeper.
package com.dorsadex.spa.core.execution.constraints.impl;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ZooKeeperConnectorQueueService {

    @Autowired
    private CuratorFramework curator;
    @Autowired
    private ZooKeeperPathService pathService;

    public void registerConnectorQueue(String queue, String connectorUuid) throws Exception {
        curator.create().orSetData().creatingParentsIfNeeded()
                .forPath(pathService.getConnectorQueuePath(queue), connectorUuid.getBytes(StandardCharsets.UTF_8));
    }

    public void unregisterConnectorQueue(String queue) {
        try {
            curator.delete().quietly().forPath(pathService.getConnectorQueuePath(queue));
        } catch (Exception e) {
            throw new IllegalStateException("Queue " + queue + " can't be unregistered", e);
        }
    }
}
