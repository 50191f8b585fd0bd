/*
 * Checked exception that carries the URI whose connection failed, so callers can report which
 * endpoint was unreachable, with the underlying failure kept as cause when given.
 */
package net.zalnoren.common.exception;

import java.net.URI;

/**
 * Thrown when a URI can't be reached.
 */
public class ConnectivityException extends ZalnoRenException {
    private static final long serialVersionUID = 1L;

    private final URI uri;

    public ConnectivityException(String message, URI uri) {
        super(message);
        this.uri = uri;
    }

    public ConnectivityException(String message, URI uri, Throwable cause) {
        super(message, cause);
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }
}
