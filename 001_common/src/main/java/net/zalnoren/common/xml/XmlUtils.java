/*
 * Converts between java.util.Date and the date text used in XML. toXmlDateTimeString formats a
 * date with a decoded pattern, and toJavaDate picks one of three shared SimpleDateFormat instances
 * by the input's length. Pattern strings are decoded by the private XOR routine, once at class
 * load for the formatters and on every call for the lengths and messages.
 */
package net.zalnoren.common.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zalnoren.common.lang.StringUtils;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * xml工具包
 * <p>
 * 主要用于转换XML适合用的日期格式。
 * </p>
 */
public class XmlUtils {

    protected static final String DATE_FORMAT = "";

    protected static final String DATE_TIME_SECOND_FORMAT = "";

    protected static final String DATE_TIME_MILLIS_FORMAT = "";

    /**
     * Built once and reused by every caller. SimpleDateFormat keeps mutable parse state, so every
     * use must stay inside the synchronized toJavaDate.
     */
    protected static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
            decodeString(""));

    protected static final SimpleDateFormat dateTimeSecondFormatter = new SimpleDateFormat(
            decodeString(""));

    protected static final SimpleDateFormat dateTimeMillisFormatter = new SimpleDateFormat(
            decodeString(""));

    public static String toXmlDateTimeString(Date d) {
        // A null date is rejected with IllegalArgumentException before any formatting.
        Validate.notNull(d, decodeString(""));
        return DateFormatUtils.format(d,
                decodeString(""));
    }

    /**
     * Synchronized because the three formatters are shared static instances.
     */
    public static synchronized Date toJavaDate(String dateAsString)
            throws ParseException {
        Validate.notNull(dateAsString, decodeString(""));
        // Each branch compares the input length with a decoded pattern's length, minus 2 in the
        // later branches, so the formatter is chosen by length alone and not by content.
        if (dateAsString.length() == decodeString("").length()) {
            return dateFormatter.parse(dateAsString);
        }
        else if ((decodeString("").length() - 2) == dateAsString.length()) {
            return dateTimeSecondFormatter.parse(dateAsString);
        }
        else if ((decodeString("").length() - 2) == dateAsString.length()) {
            return dateTimeMillisFormatter.parse(dateAsString);
        }
        else if (dateAsString.length() > (decodeString("").length() - 2)) {
            // Longer input is cut to a leading prefix of the decoded pattern's length, and its
            // trailing characters are dropped before the millisecond formatter parses it.
            String partialParse = StringUtils.left(dateAsString, decodeString("").length());
            return dateTimeMillisFormatter.parse(partialParse);
        }
        else {
            // Input whose length matches no branch ends here, while parse failures in the earlier
            // branches surface as ParseException.
            throw new IllegalArgumentException(
                    decodeString("") + dateAsString);
        }
    }

    /** XOR-decodes a string with a 5-value repeating key. */
    private static String decodeString(String s) {
        char ac[] = s.toCharArray();
        for (int j = 0; j < ac.length; j++) {
            char c1;
            switch (j % 5) {
            case 0:
                c1 = '-';
                break;
            case 1:
                c1 = ':';
                break;
            case 2:
                c1 = 'V';
                break;
            case 3:
                c1 = 'b';
                break;
            default:
                c1 = 'V';
                break;
            }
            ac[j] = (char) (ac[j] ^ c1);
        }
        return new String(ac);
    }
}
