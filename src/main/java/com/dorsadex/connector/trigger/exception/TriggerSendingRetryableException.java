/*
 * Unchecked signal that sending failed in a way worth retrying, built from a message or a cause.
 */
package com.dorsadex.connector.trigger.exception;

public class TriggerSendingRetryableException extends RuntimeException {

	public TriggerSendingRetryableException(String message) {
		super(message);
	}

	public TriggerSendingRetryableException(Throwable t) {
		super(t);
	}

}
