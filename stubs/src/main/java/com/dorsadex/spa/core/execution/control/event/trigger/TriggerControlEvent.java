// Stand-in for the platform core: an event that a trigger sends about one of its pipelines.
package com.dorsadex.spa.core.execution.control.event.trigger;

public abstract class TriggerControlEvent {

    public enum Type {
        PIPELINE_COMPLETED
    }

    private final Type type;
    private final String triggerId;
    private final String pipelineUuid;

    protected TriggerControlEvent(Type type, String triggerId, String pipelineUuid) {
        this.type = type;
        this.triggerId = triggerId;
        this.pipelineUuid = pipelineUuid;
    }

    public Type getType() {
        return type;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public String getPipelineUuid() {
        return pipelineUuid;
    }
}
