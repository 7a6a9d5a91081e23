/*
 * Plain TriggerSupervisor registered as a bean only under the DeathPillDisabled condition, the
 * counterpart of the death pill variant.
 */
package com.dorsadex.connector.trigger.control;

import com.dorsadex.connector.trigger.supervisor.TriggerSupervisor;
import com.dorsadex.spa.core.execution.control.configuration.DeathPillDisabled;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(DeathPillDisabled.class)
class TriggerSupervisorWithoutDeathPill extends TriggerSupervisor
{
}
