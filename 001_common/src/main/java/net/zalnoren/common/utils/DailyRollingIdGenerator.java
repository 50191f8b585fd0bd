/*
 * Builds string identifiers from a prefix, the counter's day, the next daily count and a suffix.
 * Rollover and saving are left to DailyRollingCounter.
 */
package net.zalnoren.common.utils;

import java.io.IOException;

import net.zalnoren.common.exception.ProcessingException;

public class DailyRollingIdGenerator implements IdGenerator {
    protected String prefix;
    protected String suffix;
    protected final DailyRollingCounter counter;

    /**
     * Creates a private counter that uses the state file in the default directory and registers
     * its own shutdown hook.
     */
    public DailyRollingIdGenerator(String prefix, String suffix, int minCount, int maxCount) throws IOException {
        this.prefix = prefix;
        this.suffix = suffix;
        this.counter = new DailyRollingCounter(minCount, maxCount);
    }
    
    /**
     * Lets several generators draw from one shared count sequence and state file.
     */
    public DailyRollingIdGenerator(String prefix, String suffix, DailyRollingCounter counter) throws IOException {
        this.prefix = prefix;
        this.suffix = suffix;
        this.counter = counter;
    }

    @Override
    public String getId() throws ProcessingException {
        try {
            // The count is taken before the date so that the date reflects any rollover this call
            // caused.
            int count = counter.getNextCount();
            String date = counter.getCounterDate();
            // The first two characters of the formatted date are dropped, the count is appended
            // without padding, and outer whitespace is trimmed; prefix "ID-", count 7 and suffix "
            // " give "ID-", the shortened date, then "7". A null prefix or suffix appears as
            // "null".
            return (prefix + date.substring(2) + "" + count + suffix).trim();
        } catch (IOException e) {
            // Counter I/O failures, such as a failed write on rollover, surface as
            // ProcessingException.
            throw new ProcessingException(decode(""), e);
        }
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
