// Stand-in for the platform core: a message's payload is over its hard limit.
package com.dorsadex.spa.core.execution.api.exception;

public class PayloadSizeLimitException extends RuntimeException {

    public PayloadSizeLimitException(String message) {
        super(message);
    }
}
