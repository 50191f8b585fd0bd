/*
 * Extends the Commons Lang exception helpers with a method that renders a throwable and its whole
 * cause chain as text, one line per throwable, and a private decoder for its label strings. The
 * public static flag is read once per call and, when nonzero, ends the walk after the first
 * throwable and flips a shared field on ZalnoRenException.
 */
package net.zalnoren.common.lang.exception;

import net.zalnoren.common.exception.ZalnoRenException;

import org.apache.commons.lang.ClassUtils;

public class ExceptionUtils extends org.apache.commons.lang.exception.ExceptionUtils {
    /**
     * Public and mutable; any nonzero value makes getAllMessages stop after the first throwable.
     */
    public static int flag = 0;

    public ExceptionUtils() {
    }

    public static String getAllMessages(Throwable exception) {
        int flag = ExceptionUtils.flag;
        StringBuffer buf = new StringBuffer();
        if (exception != null) {
            Throwable element = exception;
            int level = 0;

            // Each line holds the nesting depth, the short class name and the localized message;
            // an exception with one cause yields two lines at levels 0 and 1, and a null input
            // yields an empty string.
            while(element != null) {
                buf.append("[").append(level).append(decipher(""));
                Class clazz = element.getClass();
                buf.append(ClassUtils.getShortClassName(clazz)).append(decipher(""));
                buf.append(element.getLocalizedMessage());
                buf.append("\n");
                element = element.getCause();
                ++level;
                if (flag != 0) {
                    ZalnoRenException.a = !ZalnoRenException.a;
                    break;
                }
            }
        }

        return buf.toString();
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
            // The key is picked by position modulo 5, so index 7 uses the case-2 key; applying the
            // same keys again restores the input, since XOR is its own inverse.
            switch(index % 5) {
            case 0:
                key = 46;
                break;
            case 1:
                key = 64;
                break;
            case 2:
                key = 68;
                break;
            case 3:
                key = 106;
                break;
            default:
                key = 98;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
            checkEnd = true;
        }
    }
}
