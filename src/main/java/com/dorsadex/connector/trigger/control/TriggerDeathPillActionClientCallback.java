/*
 * Forwards death pill notifications to a consumer supplied at runtime, and is registered only when
 * the DeathPillEnabled condition holds.
 */
package com.dorsadex.connector.trigger.control;

import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.deathpill.DeathPillActionClientCallback;

import java.util.function.Consumer;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(DeathPillEnabled.class)
public class TriggerDeathPillActionClientCallback implements DeathPillActionClientCallback
{
	private Consumer<Object> deathPillActionConsumer;

	/**
	 * Must be called before either callback fires, because deathPillActionConsumer stays null
	 * until then.
	 */
	public void init(Consumer<Object> deathPillActionConsumer)
	{
		this.deathPillActionConsumer = deathPillActionConsumer;
	}

	/**
	 * Retrieval and application signal the consumer the same way, with a null argument.
	 */
	@Override
	public void onDeathPillRetrieved()
	{
		deathPillActionConsumer.accept(null);
	}

	@Override
	public void onDeathPillApplied()
	{
		deathPillActionConsumer.accept(null);
	}
}
