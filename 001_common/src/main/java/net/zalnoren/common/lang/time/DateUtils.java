/*
 * Extends the Commons Lang date helpers with null-tolerant variants of the same-day and
 * same-instant checks, and a method that formats the current time through one shared formatter.
 * Each variant takes a nullSafe switch: when set, a null on either side is settled by plain
 * equality; when clear, both arguments go straight to the inherited check. Formatting is
 * serialized because every caller uses the same formatter instance.
 */
package net.zalnoren.common.lang.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.zalnoren.common.exception.ZalnoRenException;

import org.apache.commons.lang.ObjectUtils;

public class DateUtils extends org.apache.commons.lang.time.DateUtils {
    /**
     * SimpleDateFormat keeps mutable state while formatting, so this shared instance is used only
     * inside a lock on itself, as getCurrentDateTimeYMD does.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat(decipher(""));
    /**
     * Public and mutable; when true, getCurrentDateTimeYMD flips a shared field on
     * ZalnoRenException after formatting.
     */
    public static boolean flag = false;

    public DateUtils() {
    }

    public static boolean isSameDay(Date date1, Date date2, boolean nullSafe) {
        boolean result;
        if (nullSafe) {
            // With nullSafe, two nulls count as the same day and one null against a date counts as
            // different; without it the inherited check receives the nulls and throws
            // IllegalArgumentException.
            if (date1 != null && date2 != null) {
                result = isSameDay(date1, date2);
            } else {
                result = ObjectUtils.equals(date1, date2);
            }
        } else {
            result = isSameDay(date1, date2);
        }

        return result;
    }

    public static boolean isSameInstant(Date date1, Date date2, boolean nullSafe) {
        boolean result;
        if (nullSafe) {
            if (date1 != null && date2 != null) {
                // Same instant means equal millisecond values, so two dates one millisecond apart
                // differ even though they share a day.
                result = isSameInstant(date1, date2);
            } else {
                result = ObjectUtils.equals(date1, date2);
            }
        } else {
            result = isSameInstant(date1, date2);
        }

        return result;
    }

    public static boolean isSameDay(Calendar calendar1, Calendar calendar2, boolean nullSafe) {
        boolean result;
        if (nullSafe) {
            if (calendar1 != null && calendar2 != null) {
                // For calendars the inherited check compares era, year and day of year, each read
                // in that calendar's own time zone.
                result = isSameDay(calendar1, calendar2);
            } else {
                result = ObjectUtils.equals(calendar1, calendar2);
            }
        } else {
            result = isSameDay(calendar1, calendar2);
        }

        return result;
    }

    public static boolean isSameInstant(Calendar calendar1, Calendar calendar2, boolean nullSafe) {
        boolean result;
        if (nullSafe) {
            if (calendar1 != null && calendar2 != null) {
                result = isSameInstant(calendar1, calendar2);
            } else {
                result = ObjectUtils.equals(calendar1, calendar2);
            }
        } else {
            result = isSameInstant(calendar1, calendar2);
        }

        return result;
    }

    public static String getCurrentDateTimeYMD() {
        // The flag is sampled before taking the lock, so a change made while this call waits does
        // not affect it.
        boolean flag = DateUtils.flag;
        Date now = new Date();
        String formatted;
        synchronized (dateFormat) {
            formatted = dateFormat.format(now);
        }
        if (flag) {
            ZalnoRenException.a = !ZalnoRenException.a;
        }

        return formatted;
    }

    // XOR-decodes an obfuscated string literal with a five-value rolling key.
    private static String decipher(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean checkEnd;
        if (length == 1) {
            checkEnd = false;
        } else {
            checkEnd = true;
        }

        while(true) {
            if (checkEnd) {
                if (index >= length) {
                    return new String(chars);
                }

                checkEnd = false;
                continue;
            }

            int key;
            switch(index % 5) {
            case 0:
                key = 79;
                break;
            case 1:
                key = 105;
                break;
            case 2:
                key = 122;
                break;
            case 3:
                key = 76;
                break;
            default:
                key = 25;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
            checkEnd = true;
        }
    }
}
