package net.zalnoren.common.logging.log4j;

import net.zalnoren.common.exception.ZalnoRenRuntimeException;

/**
 * An <code>LoggingException</code> is a runtime exception that results from invalid usage of
 * logging utilities.
 * 
 */
public class LoggingException extends ZalnoRenRuntimeException {
    private static final long serialVersionUID = 8403664191391309433L;

    public LoggingException() {
        super();
    }

    public LoggingException(String msg) {
        super(msg);
    }

    public LoggingException(Throwable t) {
        super(t);
    }
    
    public LoggingException(String msg, Throwable t) {
        super(msg, t);
    }
}
