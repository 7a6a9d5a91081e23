// Stand-in for the platform core: a trigger tells that a pipeline has collected all its data.
package com.dorsadex.spa.core.execution.control.event.trigger;

public class TriggerPipelineCompletedControlEvent extends TriggerControlEvent {

    public TriggerPipelineCompletedControlEvent(String triggerId, String pipelineUuid) {
        super(Type.PIPELINE_COMPLETED, triggerId, pipelineUuid);
    }
}
