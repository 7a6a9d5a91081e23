/*
 * Ends the JVM when Spring Boot startup fails, logging the failure and exiting with a code derived
 * as below.
 */
package com.dorsadex.connector.trigger.listener;

import com.google.common.annotations.VisibleForTesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationListener;

public class ApplicationFailedListener implements ApplicationListener<ApplicationFailedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationFailedListener.class);

    @Override
    public void onApplicationEvent(ApplicationFailedEvent applicationFailedEvent) {
    	int exitCode = getExitCode(applicationFailedEvent);

    	// Terminates the process with the computed code, so nothing after this call runs.
    	System.exit(exitCode);
    }

    @VisibleForTesting
    int getExitCode(ApplicationFailedEvent applicationFailedEvent)
	{
		Throwable exception = applicationFailedEvent.getException();
		String errMsg = "ApplicationFailedEvent was triggered \u2013 the application will be restarted." +
				" Please analyze the error message for more details. " + exception.getMessage();
		logger.error(errMsg, exception);
		// 103 is used as is when the event has no application context to close.
		int exitCode = 103;
		if (applicationFailedEvent.getApplicationContext() != null) {
			// Closes the context and returns the code from the given generator combined with any
			// ExitCodeGenerator beans, so the result can differ from 103.
			exitCode = SpringApplication.exit(applicationFailedEvent.getApplicationContext(), () -> 103);
		}
		return exitCode;
	}
}
