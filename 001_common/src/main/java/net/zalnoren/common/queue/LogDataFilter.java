/*
 * Predicate that returns whether a given LogData entry is accepted.
 */
package net.zalnoren.common.queue;

public interface LogDataFilter {
    boolean accept(LogData logData);
}
