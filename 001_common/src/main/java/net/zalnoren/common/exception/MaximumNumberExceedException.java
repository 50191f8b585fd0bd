package net.zalnoren.common.exception;

/**
 * Thrown when a name is longer than allowed.
 */
public class MaximumNumberExceedException extends ZalnoRenException {
    private static final long serialVersionUID = 1L;

    /**
     * Message-only; there is no constructor taking a cause.
     */
    public MaximumNumberExceedException(String message) {
        super(message);
    }
}
