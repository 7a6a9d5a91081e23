/*
 * Echo pipeline processor: when a pipeline starts it splits the pipeline config on commas and
 * sends one record per trimmed item through the context's task submitter. It logs each result,
 * then sends the completion event; stopping only logs. The context kept at start is where stop
 * reads the pipeline id from.
 */
package com.dorsadex.example;

import com.dorsadex.connector.input.api.RecordResult;
import com.dorsadex.connector.trigger.api.IPipelineProcessor;
import com.dorsadex.connector.trigger.api.PipelineContext;
import com.dorsadex.connector.trigger.api.PipelineProcessor;
import com.dorsadex.connector.trigger.api.TaskSubmitter;
import com.dorsadex.connector.trigger.exception.TriggerRecordSendingException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a record for each comma-separated item of its pipeline's config, then tells that the pipeline is complete.
 */
@PipelineProcessor(id = "echo")
public class EchoPipelineProcessor implements IPipelineProcessor {

    private static final Logger logger = LoggerFactory.getLogger(EchoPipelineProcessor.class);

    private PipelineContext pipelineContext;

    @Override
    public void startPipeline(PipelineContext pipelineContext) {
        this.pipelineContext = pipelineContext;
        String pipelineUuid = pipelineContext.getPipeline().getPipelineUuid();
        logger.info("Pipeline {} started with config [{}]", pipelineUuid, pipelineContext.getPipeline().getPipelineConfig());
        TaskSubmitter taskSubmitter = pipelineContext.getTaskSubmitter();
        try {
            // Config "a, b" sends the records {item=a} and {item=b}; an empty config still yields
            // one item, the empty string, since split returns it.
            for (String item : pipelineContext.getPipeline().getPipelineConfig().split(",")) {
                RecordResult result = taskSubmitter.sendRecord(Map.of("item", item.trim()));
                logger.info("Record [{}]: {} (request {})", item.trim(), result.getStatus(), result.getRequestId());
            }
            // Reached only if every record was sent; a failed send skips the remaining items and
            // this completion event.
            taskSubmitter.sendPipelineCompletionEvent();
        } catch (TriggerRecordSendingException e) {
            logger.error("Pipeline {} could not send its records", pipelineUuid, e);
        }
    }

    @Override
    public void stopPipeline() {
        // Guards against stop being called before start, when no context has been stored yet.
        logger.info("Pipeline {} stopped", pipelineContext == null ? null : pipelineContext.getPipeline().getPipelineUuid());
    }
}
