package com.dorsadex.connector.trigger.api;

/**
 * Provides mechanisms for processing events of pipeline data collection start and stop phases.
 */
public interface IPipelineProcessor {

    /**
     * Will be executed during pipeline start.
     * Used to execute initial configuration for trigger dataset collection.
     *
     * @param pipelineContext the pipeline context, which contains pipeline metadata and task submitter.
     */
    void startPipeline(PipelineContext pipelineContext);

    /**
     * Used to properly stop pipeline data collection.
     */
    void stopPipeline();
}
