package net.zalnoren.common.exception;

/**
 * Thrown when a name holds a character other than a lower-case letter or a digit.
 */
public class InvalidCharacterException extends ZalnoRenException {
    private static final long serialVersionUID = 1L;

    /**
     * Message-only; there is no constructor taking a cause.
     */
    public InvalidCharacterException(String message) {
        super(message);
    }
}
