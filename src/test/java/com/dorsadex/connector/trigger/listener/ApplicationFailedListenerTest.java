/*
 * Checks the exit code that ApplicationFailedListener picks for a failed start. It takes the code
 * from the event's context when there is one, 1 for a start that failed on the missing
 * connector.uuid. It uses 103 when the event has no context. A processor that throws at start also
 * yields 103.
 */
package com.dorsadex.connector.trigger.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.connector.trigger.TriggerApplication;
import com.dorsadex.testing.TriggerTestSupport;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationListener;

class ApplicationFailedListenerTest {

    @Test
    void failedStartGetsTheExitCodeOfItsContextOr103WithoutOne() throws Exception {
        AtomicReference<ApplicationFailedEvent> failed = new AtomicReference<>();
        SpringApplication application = new SpringApplication(TriggerApplication.class);
        application.addListeners((ApplicationListener<ApplicationFailedEvent>) failed::set);
        // Without connector.uuid the start fails, and the listener added above keeps the failure
        // event.
        assertThrows(Exception.class, () -> application.run("--zookeeper.connect-string=" + TriggerTestSupport.ZOOKEEPER.getConnectString()));
        // The stack trace of the failure names the missing property.
        assertTrue(ExceptionUtils.getStackTrace(failed.get().getException()).contains("connector.uuid"));

        ApplicationFailedListener listener = new ApplicationFailedListener();
        assertEquals(1, listener.getExitCode(failed.get()));
        // The same exception with a null context gives 103.
        assertEquals(103, listener.getExitCode(new ApplicationFailedEvent(application, new String[0], null, failed.get().getException())));

        // a processor that throws at start fails the start after the context is made, while it is still open
        TriggerTestSupport.putPipeline("trigger-failing", "failing-start", "recording", "throw", "ACTIVE");
        AtomicInteger exitCode = new AtomicInteger();
        // RecordingProcessor throws on start when its config is "throw", as the pipeline put above
        // has.
        SpringApplication failing = new SpringApplication(TriggerApplication.class, TriggerTestSupport.RecordingProcessor.class);
        failing.addListeners((ApplicationListener<ApplicationFailedEvent>) event -> exitCode.set(listener.getExitCode(event)));
        assertThrows(IllegalStateException.class, () -> failing.run("--connector.uuid=trigger-failing",
                "--zookeeper.connect-string=" + TriggerTestSupport.ZOOKEEPER.getConnectString()));
        // This failure also maps to 103.
        assertEquals(103, exitCode.get());
    }
}
