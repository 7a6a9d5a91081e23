// Stand-in for the platform core: told of the changes of a connector's pipeline nodes in ZooKeeper.
package com.dorsadex.spa.core.execution.connectors.api;

public interface ExternalConnectorPipelineListener {

    void pipelineCreated(ExternalConnectorPipeline externalConnectorPipeline);

    void pipelineStateChanged(String pipelineUuid, ExternalConnectorPipelineStatus externalConnectorPipelineStatus);

    void pipelineConfigChanged(String pipelineUuid, String newConfig);

    void pipelineRemoved(String pipelineUuid);
}
