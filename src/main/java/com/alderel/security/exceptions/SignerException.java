package com.alderel.security.exceptions;

/**
 * Thrown when a key cannot be decoded, or when a signature or MAC cannot be
 * set up or computed with the configured algorithm and key.
 */
public final class SignerException extends RuntimeException {

    public SignerException(final String message) {
        super(message);
    }

    /**
     * Keeps the cause so the original security exception stays in the stack trace.
     */
    public SignerException(final String message,
                           final Throwable cause) {
        super(message, cause);
    }

}
