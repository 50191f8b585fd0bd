package net.zalnoren.common.utils;

import net.zalnoren.common.exception.InvalidCapitalLetterException;
import net.zalnoren.common.exception.InvalidCharacterException;
import net.zalnoren.common.exception.MaximumNumberExceedException;
import net.zalnoren.common.lang.Parameters;

/**
 * DotNetNaming does naming validation and generation for .Net systems.
 * It follows the EDI naming convention.
 *
 */
public class DotNetNaming {

    public static final int MAX_CHARS = 10;

    /**
     * Get a .Net compatible name for the given name.
     *
     * @param name Name to lookup a .Net name.
     * @return The name with the .Net prefix added if it does not already start with it.
     */
    public static String toDotNetName(String name) {
        if (name.toLowerCase().startsWith(decode(""))) {
            return name;
        } else {
            return decode("") + name;
        }
    }

    /**
     * Get a plain name from a given .Net name
     *
     * @param name Name to lookup.
     * @return Name without the .Net prefix, i.e. the part after the last dot.
     */
    public static String fromDotNetName(String name) {
        if (!name.toLowerCase().startsWith(decode(""))) {
            return name;
        } else {
            int pos = name.lastIndexOf('.');
            return name.substring(pos + 1);
        }
    }

    /**
     * Create a Client ID naming which is compatible to the .Net naming convention.
     *
     * @param name Name to convert.
     * @return String with every invalid character replaced by an 'x'.
     */
    public static String createClientID(String name) {
        Parameters.checkEmptyString(name, decode(""));

        String dotnetName = toDotNetName(name);
        char [] chars = dotnetName.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (!Character.isLetterOrDigit(chars[i])) {
                chars[i] = 'x';
            }
        }
        return new String(chars);
    }

    /**
     * Validates the given String corresponding to all specified EDI-Naming conventions.
     *
     * @param eventName Name to verfiy.
     * @throws InvalidCapitalLetterException Thrown if the name contains an uppercase letter.
     * @throws InvalidCharacterException     Thrown if the name contains a character other than a lowercase letter or a digit.
     * @throws MaximumNumberExceedException  Thrown if its length exceeds 10.
     */
    public static void validateEDI(String eventName)
            throws InvalidCapitalLetterException, InvalidCharacterException, MaximumNumberExceedException {
        String name = fromDotNetName(eventName);

        checkLength(name.length());
        checkCharacters(name);
    }

    /**
     * Checks that the given String contains nothing but lowercase letters and digits.
     *
     * @param name Name to check.
     * @throws InvalidCapitalLetterException Thrown if the given String contains an uppercase letter.
     * @throws InvalidCharacterException Thrown if the given String contains any other invalid character.
     */
    private static void checkCharacters(String name) throws InvalidCapitalLetterException, InvalidCharacterException {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            if ((c < '0' || c > '9') && (c < 'a' || c > 'z')) {
                if (c >= 'A' && c <= 'Z') {
                    throw new InvalidCapitalLetterException(decode(""));
                } else {
                    throw new InvalidCharacterException(decode(""));
                }
            }
        }
    }

    /**
     * Checks if the given length exceeds MAX_CHARS or not.
     *
     * @param length Length of the name to check.
     * @throws MaximumNumberExceedException Thrown if the length exceeds the max length.
     */
    private static void checkLength(int length) throws MaximumNumberExceedException {
        if (MAX_CHARS < length) {
            throw new MaximumNumberExceedException(decode(""));
        }
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
