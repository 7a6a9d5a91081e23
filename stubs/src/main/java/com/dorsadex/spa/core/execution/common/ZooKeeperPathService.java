// Stand-in for the platform core: the ZooKeeper paths of connectors, their queues and the death pill.
package com.dorsadex.spa.core.execution.common;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ZooKeeperPathService {

    @Value("${zookeeper.base-path:/dorsadex}")
    private String basePath;

    public String getConnectorPipelinesPath(String connectorUuid) {
        return basePath + "/connectors/" + connectorUuid + "/pipelines";
    }

    public String getConnectorQueuePath(String queue) {
        return basePath + "/queues/" + queue;
    }

    public String getDeathPillPath(String connectorUuid) {
        return basePath + "/connectors/" + connectorUuid + "/death-pill";
    }
}
