package net.zalnoren.common.exception;

/**
 * Thrown when a component can't be set up.
 */
public class InitialisationException extends ZalnoRenException {
    private static final long serialVersionUID = 1L;

    /**
     * There is only this constructor, so a cause must always be passed with the message.
     */
    public InitialisationException(String message, Throwable cause) {
        super(message, cause);
    }
}
