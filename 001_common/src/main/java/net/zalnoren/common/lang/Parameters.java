/*
 * Argument guard helpers. Each check returns normally when its condition holds and otherwise
 * throws the matching standard exception, with a message that names the parameter. Where a check
 * calls checkNullPointer first, a null argument fails with a NullPointerException before any other
 * test. Messages show the declared type through typeName, which turns array classes into an
 * element name followed by a suffix for the dimensions. Two static fields cache the Class objects
 * used as declared types in the null checks.
 */
package net.zalnoren.common.lang;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Array;

public class Parameters {

    /**
     * type is used only to build the message and is never compared against arg.
     */
    public static void checkNullPointer(Object arg, Class type, String name) {
        if (arg == null) {
            throw new NullPointerException(decode("") + typeName(type) + " " + name);
        } else {
            return;
        }
    }

    public static void checkEmptyString(String arg, String name) {
        // Text made only of whitespace counts as empty, because it is trimmed before the length
        // test.
        if (arg == null || arg.trim().length() == 0) {
            throw new IllegalArgumentException(decode("") + name);
        } else {
            return;
        }
    }

    /**
     * Delegates with a minimum of one, which selects the shorter message below.
     */
    public static void checkZeroLengthArray(Object arg, Class type, String name) {
        checkMinimumArrayLength(arg, type, name, 1);
    }

    public static void checkMinimumArrayLength(Object arg, Class type, String name, int minimum) {
        checkNullPointer(arg, type, name);
        boolean fail = false;
        // Array.getLength throws IllegalArgumentException for an object that is not an array; that
        // exception is swallowed, so such an object passes without a length check.
        try {
            fail = Array.getLength(arg) < minimum;
        } catch (IllegalArgumentException e) {
            // not an array: no length check applies
        }
        if (fail) {
            // A minimum of 1 uses the message without a count; any other minimum puts the number
            // in the message, for example 3 against a two-element array.
            if (minimum == 1)
                throw new IllegalArgumentException(decode("") + typeName(type) + " " + name);
            else
                throw new IllegalArgumentException(decode("") + minimum + decode("") + typeName(type) + " " + name);
        } else {
            return;
        }
    }

    public static void checkIndexOutOfBounds(int arg, int min, int max, String name) {
        // Both bounds are inclusive: with min 0 and max 9, an index of 9 passes and 10 throws.
        if (arg < min || arg > max) {
            throw new IndexOutOfBoundsException(decode("") + min + decode("") + max
                    + decode("") + name + decode("") + arg + "");
        } else {
            return;
        }
    }

    public static void checkArrayIndexOutOfBounds(int arg, Object array, String name) {
        // There is no null guard here: a null array makes Array.getLength throw
        // NullPointerException, and an object that is not an array makes it throw
        // IllegalArgumentException.
        int bounds = Array.getLength(array);
        // Valid indexes run from 0 to length - 1, and that upper bound is what the message shows;
        // an empty array rejects every index.
        if (arg < 0 || arg >= bounds) {
            throw new ArrayIndexOutOfBoundsException(decode("") + (bounds - 1)
                    + decode("") + name + decode("") + arg + "");
        } else {
            return;
        }
    }

    public static void checkNonPositiveValue(long arg, String name) {
        // Zero fails here, unlike in checkNegativeValue, where zero passes.
        if (arg < 1L) {
            throw new IllegalArgumentException(decode("") + name + decode("") + arg + "");
        } else {
            return;
        }
    }

    public static void checkNegativeValue(long arg, String name) {
        if (arg < 0L) {
            throw new IllegalArgumentException(decode("") + name + decode("") + arg + "");
        } else {
            return;
        }
    }

    public static void checkNotSerializable(Object arg, Class type, String name)
        throws NotSerializableException {
        checkNullPointer(arg, type, name);
        // Only the runtime class of arg is tested; the declared type only feeds the message.
        if (!(arg instanceof Serializable)) {
            throw new NotSerializableException(decode("") + typeName(type) + " " + name);
        } else {
            return;
        }
    }

    public static void checkNotInstanceOf(Object arg, Class type, String name) {
        // The null check uses Object.class as its declared type, cached in instanceArgType the
        // first time it is needed.
        checkNullPointer(arg, instanceArgType != null ? instanceArgType : (instanceArgType = Object.class), name);
        // isInstance also accepts subclasses and implementing classes, so arg passes whenever it
        // is assignable to type.
        if (!type.isInstance(arg)) {
            throw new IllegalArgumentException(decode("") + typeName(type)
                    + decode("") + typeName(arg.getClass()) + " " + name);
        } else {
            return;
        }
    }

    public static void checkDirectory(File arg, String name)
        throws FileNotFoundException {
        checkNullPointer(arg, directoryArgType != null ? directoryArgType : (directoryArgType = File.class), name);
        // Fails both when the path is missing and when it names a regular file; the message
        // carries the absolute path.
        if (!arg.exists() || !arg.isDirectory()) {
            throw new FileNotFoundException(decode("") + arg.getAbsoluteFile());
        } else {
            return;
        }
    }

    /**
     * Non-array classes return getName unchanged. For arrays, getName gives a string such as
     * "[[Ljava.lang.String;", so String[][] has i = 2, becomes "String" after the last dot with
     * the trailing ';' dropped, and then gets arraySuffixes[2].
     */
    private static String typeName(Class type) {
        boolean bool = StringUtils.flag;
        String name = type.getName();
        if (!type.isArray()) {
            return name;
        }
        int i = 0;
        // While StringUtils.flag is false, this counts every leading '[' and leaves i equal to the
        // number of dimensions.
        do {
            if (name.charAt(i) != '[') {
                break;
            }
            i++;
            if (bool) {
                break;
            }
        } while (true);
        int lastdot = name.lastIndexOf('.');
        if (lastdot != -1) {
            name = name.substring(lastdot + 1, name.length() - 1);
            // arraySuffixes covers up to three dimensions; deeper arrays instead get one suffix
            // appended per dimension in the loop below.
            if (i < arraySuffixes.length) {
                name = name + arraySuffixes[i];
                if (!bool) {
                    return name;
                }
            }
            int j = 0;
            do {
                if (j >= i) {
                    break;
                }
                name = name + decode("");
                j++;
                if (bool) {
                    break;
                }
            } while (true);
            return name;
        }
        // Primitive element types have a one-letter code in Class.getName, from B for byte to Z
        // for boolean, and each code is replaced by a fixed name; any other letter leaves the name
        // as it is.
        switch (name.charAt(i)) {
            case 'B':
                name = decode("");
                if (!bool) break;
                /* fall through */

            case 'C':
                name = decode("");
                if (!bool) break;
                /* fall through */

            case 'D':
                name = decode("");
                if (!bool) break;
                /* fall through */

            case 'F':
                name = decode("");
                if (!bool) break;
                /* fall through */

            case 'I':
                name = decode("");
                if (!bool) break;
                /* fall through */

            case 'J':
                name = decode("");
                if (!bool) break;
                /* fall through */

            case 'S':
                name = decode("");
                if (!bool) break;
                /* fall through */

            case 'Z':
                name = decode("");
                break;

            default:
                break;
        }
        if (i < arraySuffixes.length) {
            name = name + arraySuffixes[i];
            if (!bool) {
                return name;
            }
        }
        int j = 0;
        do {
            if (j >= i) {
                break;
            }
            name = name + decode("");
            j++;
            if (bool) {
                break;
            }
        } while (true);
        return name;
    }

    /**
     * Wraps a ClassNotFoundException in NoClassDefFoundError, with the original as its cause, so
     * the unchecked error still carries the lookup failure.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Indexed by the number of array dimensions counted in typeName.
     */
    private static final String arraySuffixes[] = {
        "", decode(""), decode(""), decode("")
    };
    /**
     * Set lazily, to Object.class by checkNotInstanceOf and to File.class by checkDirectory, for
     * use in their null checks.
     */
    static Class instanceArgType;
    static Class directoryArgType;

    // XORs each character with a repeating five-value key; an empty string is returned as it is
    private static String decode(String str) {
        char ca[] = str.toCharArray();
        int i = 0;
        if (ca.length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 6;
                    break;
            }
            ca[i] = (char) (ca[i] ^ key);
            i++;
        } while (i < ca.length);
        return new String(ca);
    }
}
