package com.dorsadex.connector.trigger.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.connector.trigger.TriggerApplication;
import com.dorsadex.testing.TriggerTestSupport;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationListener;

class ApplicationFailedListenerTest {

    @Test
    void failedStartGetsTheExitCodeOfItsContextOr103WithoutOne() {
        AtomicReference<ApplicationFailedEvent> failed = new AtomicReference<>();
        SpringApplication application = new SpringApplication(TriggerApplication.class);
        application.addListeners((ApplicationListener<ApplicationFailedEvent>) failed::set);
        assertThrows(Exception.class, () -> application.run("--zookeeper.connect-string=" + TriggerTestSupport.ZOOKEEPER.getConnectString()));
        assertTrue(ExceptionUtils.getStackTrace(failed.get().getException()).contains("connector.uuid"));

        ApplicationFailedListener listener = new ApplicationFailedListener();
        assertEquals(1, listener.getExitCode(failed.get()));
        assertEquals(103, listener.getExitCode(new ApplicationFailedEvent(application, new String[0], null, failed.get().getException())));
    }
}
