/*
 * Checked exception for a failed transformation; its one constructor always takes the underlying
 * cause with the message.
 */
package net.zalnoren.common.exception;

/**
 * Thrown when a transformation fails.
 */
public class TransformationException extends ZalnoRenException {
    private static final long serialVersionUID = 1L;

    public TransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
