/*
 * Extends the Commons Lang date formatter, adding only two shared pattern constants and no
 * behavior.
 */
package net.zalnoren.common.lang.time;

public class DateFormatUtils extends org.apache.commons.lang.time.DateFormatUtils {
    public static final String DEFAULT_DATE_TIME_FORMAT = "";
    public static final String DEFAULT_DATE_TIME_FORMAT_COMPACT = "";

    public DateFormatUtils() {
    }
}
