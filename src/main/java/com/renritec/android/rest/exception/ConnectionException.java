package com.renritec.android.rest.exception;

/**
 * Thrown by NetworkConnection when the server cannot be reached or does not answer with a 2xx
 * status. Unchecked, so the workers need not declare it; WorkerService reports it as a connection
 * failure (error 1).
 */
public class ConnectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
