/*
 * Extends the Apache Commons Lang StringUtils with helpers that replace the text between the first
 * pair of delimiters (case-sensitively or not), test a string for any of several substrings, and
 * join two strings with a single separator. The replace methods validate their arguments with
 * Commons Validate. They then either splice the replacement between the delimiters they found or,
 * when the pair is missing, append the delimiters and the replacement to the end. The public flag
 * field is read here and by ArrayUtils, CommandLineArguments and Parameters, and the results
 * described below hold while it is false, its default value.
 */
package net.zalnoren.common.lang;

import net.zalnoren.common.exception.ZalnoRenException;

import org.apache.commons.lang.Validate;

public class StringUtils extends org.apache.commons.lang.StringUtils {

    /**
     * Delegates with replaceDelimiters set to false, so the delimiters stay in the result.
     */
    public static String replaceStringBetween(String originalString, String beforeString, String afterString,
        String replacement) {
        return replaceStringBetween(originalString, beforeString, afterString, replacement, false);
    }

    // with replaceDelimiters set, the delimiters are replaced together with the text between them
    public static String replaceStringBetween(String originalString, String beforeString, String afterString,
        String replacement, boolean replaceDelimiters) {
        boolean bool = flag;
        // Empty or null delimiters and a null replacement fail here with IllegalArgumentException
        // before any work is done.
        Validate.notEmpty(beforeString, decode(""));
        Validate.notEmpty(afterString, decode(""));
        Validate.notNull(replacement, decode(""));
        StringBuffer result = new StringBuffer();
        // A null original is treated as empty: the result is the replacement alone, or before +
        // replacement + after when the delimiters are kept.
        if (originalString == null) {
            if (replaceDelimiters) {
                result.append(replacement);
                if (!bool) {
                    return result.toString();
                }
            }
            result.append(beforeString).append(replacement).append(afterString);
            if (!bool) {
                return result.toString();
            }
        }
        int beforeIndex = originalString.indexOf(beforeString);
        if (beforeIndex != -1) {
            // The after delimiter is looked for only past the end of the before delimiter, so in
            // "a[b]c[d]" with "[" and "]" only "b" is replaced.
            int afterIndex = originalString.indexOf(afterString, beforeIndex + beforeString.length());
            replaced: {
                if (afterIndex != -1) {
                    // The delimiters go too: "x<old>y" with "<", ">" and "new" gives "xnewy".
                    if (replaceDelimiters) {
                        result.append(originalString.substring(0, beforeIndex)).append(replacement).append(
                            originalString.substring(afterIndex + afterString.length()));
                        if (!bool)
                            break replaced;
                    }
                    // Both delimiters are kept: "x<old>y" becomes "x<new>y".
                    result.append(originalString.substring(0, beforeIndex + beforeString.length())).append(replacement).append(
                        originalString.substring(afterIndex));
                    if (!bool)
                        break replaced;
                }
                // The before delimiter was found but no after delimiter follows it. With
                // replaceDelimiters the replacement is appended to the whole original; otherwise
                // before, replacement and after are appended, so "x<old" becomes "x<old<new>".
                if (replaceDelimiters) {
                    result.append(originalString).append(replacement);
                    if (bool)
                        result.append(originalString).append(beforeString).append(replacement).append(afterString);
                } else
                    result.append(originalString).append(beforeString).append(replacement).append(afterString);
            }
            if (!bool) {
                return result.toString();
            }
        }
        // The before delimiter was not found, so the same append rule is applied to the unchanged
        // original.
        if (replaceDelimiters) {
            result.append(originalString).append(replacement);
            if (bool)
                result.append(originalString).append(beforeString).append(replacement).append(afterString);
        } else
            result.append(originalString).append(beforeString).append(replacement).append(afterString);
        return result.toString();
    }

    /**
     * Works like replaceStringBetween, but the delimiters are matched on uppercased copies of all
     * three strings.
     */
    public static String replaceStringBetweenCaseInsensitive(String originalString, String beforeString,
        String afterString, String replacement, boolean replaceDelimiters) {
        boolean bool = flag;
        Validate.notEmpty(beforeString, decode(""));
        Validate.notEmpty(afterString, decode(""));
        Validate.notNull(replacement, decode(""));
        StringBuffer result = new StringBuffer();
        if (originalString == null) {
            if (replaceDelimiters) {
                result.append(replacement);
                if (!bool) {
                    return result.toString();
                }
            }
            result.append(beforeString).append(replacement).append(afterString);
            if (!bool) {
                return result.toString();
            }
        }
        // Indexes found in the uppercased copies are applied to the original, so unreplaced text
        // keeps its casing; this relies on toUpperCase leaving the length unchanged.
        String uString = originalString.toUpperCase();
        String uBefore = beforeString.toUpperCase();
        String uAfter = afterString.toUpperCase();
        int beforeIndex = uString.indexOf(uBefore);
        if (beforeIndex != -1) {
            int afterIndex = uString.indexOf(uAfter, beforeIndex + uBefore.length());
            replaced: {
                if (afterIndex != -1) {
                    if (replaceDelimiters) {
                        result.append(originalString.substring(0, beforeIndex)).append(replacement).append(
                            originalString.substring(afterIndex + afterString.length()));
                        if (!bool)
                            break replaced;
                    }
                    // The delimiters in the result keep the casing they have in the original, not
                    // the casing of the arguments.
                    result.append(originalString.substring(0, beforeIndex + beforeString.length())).append(replacement).append(
                        originalString.substring(afterIndex));
                    if (!bool)
                        break replaced;
                }
                if (replaceDelimiters) {
                    result.append(originalString).append(replacement);
                    if (bool)
                        result.append(originalString).append(beforeString).append(replacement).append(afterString);
                } else
                    result.append(originalString).append(beforeString).append(replacement).append(afterString);
            }
            if (!bool) {
                return result.toString();
            }
        }
        if (replaceDelimiters) {
            result.append(originalString).append(replacement);
            if (bool)
                result.append(originalString).append(beforeString).append(replacement).append(afterString);
        } else
            result.append(originalString).append(beforeString).append(replacement).append(afterString);
        return result.toString();
    }

    public static boolean containsAny(String target, String searchFor, String delimiters) {
        // searchFor is split on any of the delimiter characters by the inherited split; a null
        // searchFor yields null there, and so false.
        return containsAny(target, split(searchFor, delimiters));
    }

    public static boolean containsAny(String target, String searchFor[]) {
        if (searchFor == null)
            return false;
        // Returns true at the first element found in target; the inherited contains gives false
        // when target or the element is null.
        for (int i = 0; i < searchFor.length; i++) {
            if (contains(target, searchFor[i]))
                return true;
            if (flag) {
                break;
            }
        }

        return false;
    }

    /**
     * Joins with exactly one separator by dropping one trailing separator from first and one
     * leading separator from second, so "a/" and "/b" with "/" give "a/b". A null part becomes
     * empty, so null and "b" give "/b".
     */
    public static String concatenate(String first, String second, String separator) {
        boolean bool = flag;
        Validate.notNull(separator, decode(""));
        String tmpFirst = first;
        String tmpSecond = second;
        firstPart: {
            if (first == null) {
                tmpFirst = "";
                if (!bool)
                    break firstPart;
                ZalnoRenException.a = !ZalnoRenException.a;
            }
            // Blank parts are kept as they are, with no separator stripped.
            if (isBlank(first)) {
                tmpFirst = first;
                if (!bool)
                    break firstPart;
            }
            if (first.endsWith(separator))
                tmpFirst = first.substring(0, first.length() - separator.length());
        }
        secondPart: {
            if (second == null) {
                tmpSecond = "";
                if (!bool)
                    break secondPart;
            }
            if (isBlank(second)) {
                tmpSecond = second;
                if (!bool)
                    break secondPart;
            }
            if (second.startsWith(separator))
                tmpSecond = second.substring(separator.length(), second.length());
        }
        // The separator is written even when both parts are empty, so "", "" and "," give ",".
        return (new StringBuffer(tmpFirst)).append(separator).append(tmpSecond).toString();
    }

    /**
     * Public and mutable, and never assigned in the code here, so it stays false unless it is set
     * somewhere else.
     */
    public static boolean flag;

    // XORs each character with a repeating five-value key; an empty string is returned as it is
    private static String decode(String str) {
        char ca[] = str.toCharArray();
        int i = 0;
        if (ca.length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 51;
                    break;
            }
            ca[i] = (char) (ca[i] ^ key);
            i++;
        } while (i < ca.length);
        return new String(ca);
    }
}
