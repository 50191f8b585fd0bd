/*
 * String constants naming performance fields: whether data is required, start time, server name,
 * server processing data and its end time.
 */
package net.zalnoren.common.performance;

public interface PerformanceLogConstants {
    String REQUIRE_PERFORMANCE_DATA = "requirePerformanceData";
    String SERVER_PROCESSING_DATA = "serverProcessingData";
    String SERVER_PROCESSING_END_TIME = "serverProcessingEndTime";
    String START_TIME = "startTime";
    String SERVER_NAME = "serverName";
}
