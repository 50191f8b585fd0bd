package net.zalnoren.common.logging.log4j.helpers;

import net.zalnoren.common.logging.log4j.LoggingException;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.LoggingEvent;

/**
 * An <code>ExceptionThrowingErrorHandler</code> throws a {@link LoggingException} if a logging method 
 * failed.
 * 
 */
public class ExceptionThrowingErrorHandler implements ErrorHandler {
    
    public ExceptionThrowingErrorHandler() {
        super();
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.spi.ErrorHandler#setLogger(org.apache.log4j.Logger)
     */
    public void setLogger(Logger logger) {
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.spi.ErrorHandler#error(java.lang.String)
     */
    public void error(String message) {
        throw new LoggingException(message);
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.spi.ErrorHandler#error(java.lang.String, java.lang.Exception, int)
     */
    public void error(String message, Exception e, int errorCode) {
        throw new LoggingException(message, e);
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.spi.ErrorHandler#error(java.lang.String, java.lang.Exception, int, org.apache.log4j.spi.LoggingEvent)
     */
    public void error(String message, Exception e, int errorCode, LoggingEvent event) {
        throw new LoggingException(message, e);
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.spi.ErrorHandler#setAppender(org.apache.log4j.Appender)
     */
    public void setAppender(Appender appender) {
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.spi.ErrorHandler#setBackupAppender(org.apache.log4j.Appender)
     */
    public void setBackupAppender(Appender appender) {
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.spi.ErrorHandler#activateOptions()
     */
    public void activateOptions() {
    }

}
