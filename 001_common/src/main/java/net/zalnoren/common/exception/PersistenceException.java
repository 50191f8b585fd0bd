package net.zalnoren.common.exception;

/**
 * Thrown when an item can't be stored.
 */
public class PersistenceException extends ZalnoRenException {
    private static final long serialVersionUID = 1L;

    /**
     * Message-only; there is no constructor taking a cause.
     */
    public PersistenceException(String message) {
        super(message);
    }
}
