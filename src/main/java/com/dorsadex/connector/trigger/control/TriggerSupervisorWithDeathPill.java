/*
 * Supervisor variant used when death pills are enabled: it polls for a death pill on a schedule
 * and checks once more after pipelines stop, both through DeathPillProcessor.processOnTaskEnd.
 */
package com.dorsadex.connector.trigger.control;

import com.dorsadex.connector.trigger.supervisor.TriggerSupervisor;
import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.deathpill.DeathPillProcessor;

import java.lang.reflect.UndeclaredThrowableException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Conditional(DeathPillEnabled.class)
class TriggerSupervisorWithDeathPill extends TriggerSupervisor
{
	@Autowired
	private DeathPillProcessor deathPillProcessor;
	
	/**
	 * First runs five seconds after startup, then waits after each finished run for
	 * trigger.schedule.death-pill-check-fixed-delay, or 10000 ms by default.
	 */
	@Scheduled(fixedDelayString = "${trigger.schedule.death-pill-check-fixed-delay:10000}", initialDelay = 5000)
	private void tryToGetDeathPill() throws Exception
	{
		deathPillProcessor.processOnTaskEnd();
	}

	@Override
	protected void afterPipelinesStopped()
	{
		// Parent shutdown work runs first; the checked exception is wrapped because this override
		// cannot declare it.
		super.afterPipelinesStopped();
		try
		{
			deathPillProcessor.processOnTaskEnd();
		}
		catch (Exception e)
		{
			throw new UndeclaredThrowableException(e);
		}
	}
}
