/*
 * Stand-in for the column handler interface of the log4j JDBCAppender-plus, which no registry
 * serves: only the method that the library's handlers implement.
 */
package org.apache.log4j.jdbcplus;

import org.apache.log4j.spi.LoggingEvent;

public interface JDBCColumnHandler {
    Object getObject(LoggingEvent loggingEvent, String columnType, String fieldName) throws Exception;
}
