/*
 * Checked failure of a RequestResolver, carrying a message and the underlying exception.
 */
package com.sytetix.service.communication.framework;

/**
 * Thrown by a RequestResolver that could not resolve a request; the cause is the failure.
 */
public class ResolveException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResolveException(String message, Exception cause) {
        super(message, cause);
    }
}
