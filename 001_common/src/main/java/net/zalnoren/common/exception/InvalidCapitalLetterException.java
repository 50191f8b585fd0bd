package net.zalnoren.common.exception;

/**
 * Thrown when a name holds an upper-case letter.
 */
public class InvalidCapitalLetterException extends ZalnoRenException {
    private static final long serialVersionUID = 1L;

    /**
     * Message-only; there is no constructor taking a cause.
     */
    public InvalidCapitalLetterException(String message) {
        super(message);
    }
}
