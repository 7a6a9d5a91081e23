/*
 * Checked failure for sending a trigger record, carrying its cause.
 */
package com.dorsadex.connector.trigger.exception;

public class TriggerRecordSendingException extends Exception {

    public TriggerRecordSendingException(String message, Throwable cause) {
        super(message, cause);
    }
}
