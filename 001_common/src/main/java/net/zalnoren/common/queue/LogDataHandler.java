/*
 * Writes one LogData entry, returning an int status code or throwing.
 */
package net.zalnoren.common.queue;

public interface LogDataHandler {
    int SUCCEEDED = 0;
    int FAILED = 1;
    int NO_RECORD_ERROR = 5;

    int log(LogData logData) throws Exception;
}
