/*
 * Unchecked root of the library's exceptions, so callers need not declare it; its four
 * constructors mirror RuntimeException's, taking nothing, a message, a cause, or both.
 */
package net.zalnoren.common.exception;

/**
 * Base class of the unchecked exceptions of the library.
 */
public class ZalnoRenRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ZalnoRenRuntimeException() {
        super();
    }

    public ZalnoRenRuntimeException(String message) {
        super(message);
    }

    public ZalnoRenRuntimeException(Throwable cause) {
        super(cause);
    }

    public ZalnoRenRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
