/*
 * Checks the context that TriggerTestSupport starts. The supervisor must start the echo pipeline's
 * processor with the PipelineContext it stored for that pipeline. Both reply-to queues of the
 * connector must exist on the broker, and each must be registered in ZooKeeper under the
 * connector's uuid. A second test checks that, with death-pill mode left off, the supervisor is
 * the variant without death pill and no death-pill bean is created.
 */
package com.dorsadex.connector.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.connector.trigger.api.IPipelineProcessor;
import com.dorsadex.connector.trigger.api.PipelineContext;
import com.dorsadex.connector.trigger.control.TriggerDeathPillActionClientCallback;
import com.dorsadex.example.EchoPipelineProcessor;
import com.dorsadex.spa.core.execution.control.deathpill.DeathPillProcessor;
import com.dorsadex.testing.TriggerTestSupport;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.curator.framework.recipes.shared.SharedCount;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

class TriggerApplicationTest extends TriggerTestSupport {

    @Autowired
    private ApplicationContext context;

    @Test
    void startsTheProcessorOfEachActivePipelineAndRegistersTheReplyToQueues() throws Exception {
        Pair<PipelineContext, IPipelineProcessor> echo = pipelines(supervisor).get("echo-pipeline");
        assertInstanceOf(EchoPipelineProcessor.class, echo.getRight());
        // The processor must hold the very context the supervisor stored, read from its private
        // pipelineContext field by reflection; an equal copy would fail assertSame.
        assertSame(echo.getLeft(), ReflectionTestUtils.getField(echo.getRight(), "pipelineContext"));
        // putPipeline writes bpUuid as "bp-" plus the pipeline uuid, so "echo-pipeline" gives
        // "bp-echo-pipeline".
        assertEquals("bp-echo-pipeline", echo.getLeft().getPipeline().getBpUuid());

        for (String replyTo : new String[] {"connector.trigger-test.record.reply-to", "connector.trigger-test.status.reply-to"}) {
            try (var channel = RABBITMQ.createChannel()) {
                // queueDeclarePassive throws an IOException if the queue does not exist, which
                // fails the test; the channel is closed after each check.
                channel.queueDeclarePassive(replyTo);
            }
            // Each queue's node holds the owning connector's uuid as UTF-8 text.
            byte[] registered = CURATOR.getData().forPath("/dorsadex/queues/" + replyTo);
            assertEquals(CONNECTOR, new String(registered, StandardCharsets.UTF_8));
        }
    }

    @Test
    void withoutDeathPillModeNothingWatchesTheCount() {
        assertEquals("TriggerSupervisorWithoutDeathPill", supervisor.getClass().getSimpleName());
        // TriggerTestSupport does not pass death-pill.enabled, unlike StopAndDeathPillTest, so
        // none of these beans may exist.
        assertTrue(context.getBeansOfType(TriggerDeathPillActionClientCallback.class).isEmpty());
        assertTrue(context.getBeansOfType(DeathPillProcessor.class).isEmpty());
        assertTrue(context.getBeansOfType(SharedCount.class).isEmpty());
    }
}
