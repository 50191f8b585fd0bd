package net.zalnoren.common.exception;

/**
 * Thrown when a looked-up item does not exist.
 */
public class NotFoundException extends ZalnoRenException {
    private static final long serialVersionUID = 1L;

    /**
     * Message-only; there is no constructor taking a cause.
     */
    public NotFoundException(String message) {
        super(message);
    }
}
