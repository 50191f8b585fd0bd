/*
 * Checked exception for input that can't be processed, built from a message alone or with the
 * underlying cause chained.
 */
package net.zalnoren.common.exception;

/**
 * Thrown when an input can't be processed.
 */
public class ProcessingException extends ZalnoRenException {
    private static final long serialVersionUID = 1L;

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
