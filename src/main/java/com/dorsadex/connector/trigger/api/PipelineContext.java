/*
 * Holds the data given to a pipeline processor when it starts: the pipeline's metadata and the
 * TaskSubmitter used to send its records. Both references are set once in the constructor and
 * returned exactly as stored.
 */
package com.dorsadex.connector.trigger.api;

import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipeline;

/**
 * Pipeline context, which provides pipeline metadata and processing API access.
 */
public class PipelineContext {
    private final ExternalConnectorPipeline pipeline;
    private final TaskSubmitter taskSubmitter;

    /**
     * Neither argument is checked, so a null is stored and later returned as is.
     */
    public PipelineContext(ExternalConnectorPipeline pipeline, TaskSubmitter taskSubmitter) {
        this.pipeline = pipeline;
        this.taskSubmitter = taskSubmitter;
    }

    public ExternalConnectorPipeline getPipeline() {
        return pipeline;
    }

    public TaskSubmitter getTaskSubmitter() {
        return taskSubmitter;
    }
}
