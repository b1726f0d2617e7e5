package com.alderel.security.exceptions;

/**
 * Thrown when a symmetric key cannot be created, decoded or used, or when
 * the underlying cipher cannot be set up to encrypt or decrypt a message.
 */
public final class CipherException extends RuntimeException {

    public CipherException(final String message) {
        super(message);
    }

    /**
     * Keeps the cause so the original security exception stays in the stack trace.
     */
    public CipherException(final String message,
                           final Throwable cause) {
        super(message, cause);
    }

}
