package net.zalnoren.common.exception;

/**
 * Base class of the checked exceptions of the library.
 */
public class ZalnoRenException extends Exception {
    private static final long serialVersionUID = 1L;

    public static boolean a;

    /**
     * Subclasses are checked exceptions, so callers must declare or catch them.
     */
    public ZalnoRenException(String message) {
        super(message);
    }

    public ZalnoRenException(String message, Throwable cause) {
        super(message, cause);
    }
}
