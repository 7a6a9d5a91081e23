// Stand-in for the platform core: names shared by the senders and receivers of control events.
package com.dorsadex.spa.core.execution.control.event;

public final class ControlEventConstants {

    public static final String TRIGGER_CONTROL_EVENT_QUEUE_NAME = "trigger-control-event-queue";

    private ControlEventConstants() {
    }
}
