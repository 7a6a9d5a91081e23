// Stand-in for the platform core: a connector's pipeline, stored as JSON in ZooKeeper.
package com.dorsadex.spa.core.execution.connectors.api;

public class ExternalConnectorPipeline {

    private String pipelineUuid;
    private String bpUuid;
    private String pipelineProcessorId;
    private String pipelineConfig;
    private ExternalConnectorPipelineStatus pipelineStatus;

    public String getPipelineUuid() {
        return pipelineUuid;
    }

    public void setPipelineUuid(String pipelineUuid) {
        this.pipelineUuid = pipelineUuid;
    }

    public String getBpUuid() {
        return bpUuid;
    }

    public void setBpUuid(String bpUuid) {
        this.bpUuid = bpUuid;
    }

    public String getPipelineProcessorId() {
        return pipelineProcessorId;
    }

    public void setPipelineProcessorId(String pipelineProcessorId) {
        this.pipelineProcessorId = pipelineProcessorId;
    }

    public String getPipelineConfig() {
        return pipelineConfig;
    }

    public void setPipelineConfig(String pipelineConfig) {
        this.pipelineConfig = pipelineConfig;
    }

    public ExternalConnectorPipelineStatus getPipelineStatus() {
        return pipelineStatus;
    }

    public void setPipelineStatus(ExternalConnectorPipelineStatus pipelineStatus) {
        this.pipelineStatus = pipelineStatus;
    }
}
