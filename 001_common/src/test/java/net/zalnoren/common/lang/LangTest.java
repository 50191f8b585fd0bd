/*
 * Checks the lang helpers for strings, arrays, parameter checks, command-line flags, exception
 * chains and dates with small literal inputs. Most assertions pin down edge behaviour rather than
 * the plain case. They show what replaceStringBetween does with a missing delimiter or null input,
 * and how concatenate merges separators. They also show which exception each Parameters check
 * throws and at which boundary, and how the date comparisons treat null depending on their boolean
 * flag.
 */
package net.zalnoren.common.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.NotSerializableException;
import java.util.Calendar;
import java.util.Date;

import net.zalnoren.common.lang.exception.ExceptionUtils;
import net.zalnoren.common.lang.time.DateUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LangTest {

    @Test
    void replaceStringBetween() {
        assertEquals("a[y]b", StringUtils.replaceStringBetween("a[x]b", "[", "]", "y"));
        // With true the delimiters are replaced along with the text between them: "a[x]b" becomes
        // "ayb" instead of "a[y]b".
        assertEquals("ayb", StringUtils.replaceStringBetween("a[x]b", "[", "]", "y", true));
        // When no delimiter is found, the delimited replacement is appended to the end; with null
        // input the result is only that replacement.
        assertEquals("abc[y]", StringUtils.replaceStringBetween("abc", "[", "]", "y"));
        // Only the start delimiter is present here, so with true the bare replacement is appended
        // to the unchanged input.
        assertEquals("a[bcy", StringUtils.replaceStringBetween("a[bc", "[", "]", "y", true));
        assertEquals("[y]", StringUtils.replaceStringBetween(null, "[", "]", "y"));
        // Delimiters match regardless of case, and kept delimiters keep the case they had in the
        // input, not in the arguments.
        assertEquals("a<B>y</b>c", StringUtils.replaceStringBetweenCaseInsensitive("a<B>x</b>c", "<b>", "</B>", "y", false));
        assertEquals("ayc", StringUtils.replaceStringBetweenCaseInsensitive("a<B>x</b>c", "<b>", "</B>", "y", true));
        // Equal start and end delimiters work, the end being found after the start, so only the
        // text between the bars is replaced.
        assertEquals("a|y|b", StringUtils.replaceStringBetween("a|x|b", "|", "|", "y"));
        assertEquals("aQyqb", StringUtils.replaceStringBetweenCaseInsensitive("aQxqb", "q", "Q", "y", false));
        assertThrows(IllegalArgumentException.class, () -> StringUtils.replaceStringBetween("a", "", "]", "y"));
    }

    @Test
    void containsAnyConcatenateAndArrayToString() {
        // The second argument is split at the comma, and any one part found in the text is enough.
        assertTrue(StringUtils.containsAny("hello world", "foo,world", ","));
        assertFalse(StringUtils.containsAny("hello world", "foo,bar", ","));
        assertFalse(StringUtils.containsAny("hello", (String[]) null));
        // A separator ending the first part and starting the second is kept once; with null on
        // either side the separator is still added.
        assertEquals("a/b", StringUtils.concatenate("a/", "/b", "/"));
        assertEquals("/b", StringUtils.concatenate(null, "b", "/"));
        assertEquals("a/", StringUtils.concatenate("a", null, "/"));
        // A null element becomes nothing between separators, and a null array gives only the
        // prefix and suffix.
        assertEquals("[a,,c]", ArrayUtils.toString(new String[] {"a", null, "c"}, "[", "]", ","));
        assertEquals("[]", ArrayUtils.toString(null, "[", "]", ","));
    }

    @Test
    void parameterChecks(@TempDir File dir) throws Exception {
        Parameters.checkNullPointer("x", String.class, "arg");
        assertThrows(NullPointerException.class, () -> Parameters.checkNullPointer(null, int[][].class, "arg"));
        assertThrows(IllegalArgumentException.class, () -> Parameters.checkEmptyString(" ", "arg"));
        Parameters.checkZeroLengthArray(new int[1], int[].class, "arg");
        assertThrows(IllegalArgumentException.class, () -> Parameters.checkZeroLengthArray(new String[0], String[].class, "arg"));
        assertThrows(IllegalArgumentException.class, () -> Parameters.checkMinimumArrayLength(new int[1], int[].class, "arg", 2));
        // Both bounds are inclusive: 4 passes for 0 to 4, while 5 fails.
        Parameters.checkIndexOutOfBounds(4, 0, 4, "arg");
        assertThrows(IndexOutOfBoundsException.class, () -> Parameters.checkIndexOutOfBounds(5, 0, 4, "arg"));
        // Array indexes end at length minus one, so 3 is out of range for a length-3 array.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Parameters.checkArrayIndexOutOfBounds(3, new int[3], "arg"));
        // Zero fails the positive check but passes the negative check, which rejects only values
        // below zero.
        assertThrows(IllegalArgumentException.class, () -> Parameters.checkNonPositiveValue(0, "arg"));
        Parameters.checkNegativeValue(0, "arg");
        assertThrows(IllegalArgumentException.class, () -> Parameters.checkNegativeValue(-1, "arg"));
        assertThrows(NotSerializableException.class, () -> Parameters.checkNotSerializable(new Object(), Object.class, "arg"));
        Parameters.checkNotInstanceOf("s", CharSequence.class, "arg");
        assertThrows(IllegalArgumentException.class, () -> Parameters.checkNotInstanceOf("s", Integer.class, "arg"));
        assertThrows(NullPointerException.class, () -> Parameters.checkNotInstanceOf(null, Integer.class, "arg"));
        Parameters.checkDirectory(dir, "arg");
        File file = new File(dir, "file");
        file.createNewFile();
        assertThrows(FileNotFoundException.class, () -> Parameters.checkDirectory(file, "arg"));
        assertThrows(FileNotFoundException.class, () -> Parameters.checkDirectory(new File(dir, "none"), "arg"));
    }

    @Test
    void commandLineFlags() {
        // Only dash-prefixed arguments count as flags, so "x" is left out and size is 2; flag
        // names match regardless of case.
        CommandLineArguments arguments = new CommandLineArguments(new String[] {"-Verbose", "x", "-debug"});
        assertEquals(2, arguments.size());
        assertTrue(arguments.getBooleanArgument("VERBOSE"));
        assertTrue(arguments.getBooleanArgument("debug"));
        assertFalse(arguments.getBooleanArgument("quiet"));
    }

    @Test
    void allMessagesOfACauseChain() {
        String messages = ExceptionUtils.getAllMessages(new RuntimeException("outer", new IllegalStateException("inner")));
        // Messages are numbered from 0, outermost first, each with its class name before the
        // message and a newline after it.
        assertTrue(messages.startsWith("[0"), messages);
        assertTrue(messages.indexOf("RuntimeException") < messages.indexOf("outer"), messages);
        assertTrue(messages.indexOf("[1") < messages.indexOf("IllegalStateException"), messages);
        assertTrue(messages.endsWith("inner\n"), messages);
        assertEquals("", ExceptionUtils.getAllMessages(null));
    }

    @Test
    void sameDayAndInstant() {
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, giving
        // two times twelve hours apart on the same local day.
        Date morning = new Date(2020 - 1900, 0, 1, 8, 0);
        Date evening = new Date(2020 - 1900, 0, 1, 20, 0);
        assertTrue(DateUtils.isSameDay(morning, evening, false));
        assertFalse(DateUtils.isSameInstant(morning, evening, true));
        // The flag decides null handling: with true two nulls are equal and one null gives false,
        // with false a null argument throws IllegalArgumentException.
        assertTrue(DateUtils.isSameDay((Date) null, null, true));
        assertFalse(DateUtils.isSameInstant(morning, null, true));
        assertThrows(IllegalArgumentException.class, () -> DateUtils.isSameDay(morning, null, false));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(morning);
        assertTrue(DateUtils.isSameInstant(calendar, (Calendar) calendar.clone(), true));
        assertFalse(DateUtils.isSameDay(calendar, null, true));
        assertThrows(IllegalArgumentException.class, () -> DateUtils.isSameInstant((Calendar) null, calendar, false));
    }
}
