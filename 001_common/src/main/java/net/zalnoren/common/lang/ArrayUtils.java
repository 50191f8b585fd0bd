/*
 * Extends the Apache Commons Lang ArrayUtils with a toString that joins a String array into one
 * string, wrapping it in start and end markers and putting a separator between elements, with
 * every null piece written as an empty string by StringUtils.defaultString.
 */
package net.zalnoren.common.lang;

public class ArrayUtils extends org.apache.commons.lang.ArrayUtils {

    public static String toString(String array[], String start, String end, String separator) {
        boolean bool = StringUtils.flag;
        // A null array gives start followed by end. An empty array skips the loop and gives only
        // end, because start is written inside the loop.
        if (array == null) {
            StringBuffer ret = new StringBuffer();
            ret.append(StringUtils.defaultString(start));
            ret.append(StringUtils.defaultString(end));
            return ret.toString();
        }
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            // The start marker goes in front of the first element only, so while StringUtils.flag
            // is false, {"a","b"} with "[", "]" and "," gives "[a,b]".
            if (i == 0) {
                ret.append(StringUtils.defaultString(start))
                    .append(StringUtils.defaultString(array[i]));
                if (bool) {
                    ret.append(StringUtils.defaultString(separator))
                        .append(StringUtils.defaultString(array[i]));
                }
            } else {
                ret.append(StringUtils.defaultString(separator))
                    .append(StringUtils.defaultString(array[i]));
            }
            if (bool) {
                break;
            }
        }
        ret.append(StringUtils.defaultString(end));
        return ret.toString();
    }
}
