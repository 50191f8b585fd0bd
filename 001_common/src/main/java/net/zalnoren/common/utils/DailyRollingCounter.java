/*
 * Keeps a counter that cycles between a minimum and a maximum and restarts at the minimum whenever
 * the calendar day changes. The current day and count are saved in a properties file, so they
 * survive a restart. The constructor loads that file, decides whether the stored day is still
 * today, and registers a shutdown hook that writes the state back. getNextCount and persist then
 * share the calendar, the properties and the LoopingCounter fields. The day check runs before
 * every increment, so the first count handed out on a new day comes from a freshly reset counter.
 */
package net.zalnoren.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DailyRollingCounter {
    private static final Logger logger = LoggerFactory.getLogger(DailyRollingCounter.class);
    
    public static final String DAILY_COUNTER_RPOPERTIES = "dailyCounter.properties";

    /**
     * Directory used when none is given, read once from a JVM system property at class load; if
     * the property is unset this is null and the file name is resolved against the working
     * directory.
     */
    public static final String DEFAULT_PROPERTIES_FILE_DIR = System.getProperty(decode(""));
    
    public static final String DATE_KEY = "date";

    public static final String COUNT_KEY = "count";

    private final int minCount;

    private final int maxCount;

    private LoopingCounter counter;

    private File file;

    private Properties properties = new Properties();

    /**
     * Day the stored count belongs to; it starts as the current time and is replaced by the stored
     * date on load, or by the new day inside dayChanged.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Used to parse the stored date and to format it; after construction it is only used through
     * the synchronized getCounterDate.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(decode(""));

    public DailyRollingCounter(final int minCount, final int maxCount) throws IOException {
        this(minCount, maxCount, DEFAULT_PROPERTIES_FILE_DIR);
    }

    public DailyRollingCounter(final int minCount, final int maxCount, final String dir) throws IOException {
        this.minCount = minCount;
        this.maxCount = maxCount;

        file = new File(dir, DAILY_COUNTER_RPOPERTIES);
        // A missing file is not an error: the properties stay empty and the counter starts at
        // minCount.
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            try {
                properties.load(fis);
            } finally {
                fis.close();
            }
        }

        String strDate = properties.getProperty(DATE_KEY);
        try {
            if (strDate != null) {
                Date date = dateFormat.parse(strDate);
                calendar.setTime(date);
            }
        } catch (ParseException e) {
            logger.warn(decode("") + file.getAbsolutePath() + decode(""), e);
        }
        
        int count = minCount;
        // When the stored day is not today, the counter restarts at minCount and the new day is
        // written at once; otherwise the stored count is reused, falling back to minCount when it
        // is missing or not an integer.
        if(dayChanged()) {
            resetCounter();
        } else {
            String str = properties.getProperty(COUNT_KEY);
            if(str!=null) {
                try {
                    count = Integer.parseInt(str);
                } catch (NumberFormatException e) {
                }
            }
            counter = new LoopingCounter(count, minCount, maxCount);
        }
        
        try {
            // Each instance registers its own hook, so its latest state is written on a normal JVM
            // exit; a failure to register, such as during shutdown, is only logged.
            Runtime.getRuntime().addShutdownHook(new ShutdownPersister());
        } catch (Throwable t) {
            logger.error(decode(""), t);
        }
    }
    
    /**
     * Compares year, month and day of now with calendar and ignores the time of day; on a
     * difference it also moves calendar to now, so later calls return false until the next day
     * change.
     */
    private boolean dayChanged() {
        Calendar newDate = Calendar.getInstance();
        if (newDate.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)
            || newDate.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)
            || newDate.get(Calendar.DATE) != calendar.get(Calendar.DATE)) {
            this.calendar = newDate;
            return true;
        }
        return false;
    }
    
    /**
     * Puts the counter back at minCount and saves immediately, which is why getNextCount can throw
     * IOException.
     */
    private void resetCounter() throws IOException {
        counter = new LoopingCounter(minCount, minCount, maxCount);
        persist();
    }
    
    /**
     * Because increment runs before returning, minCount is only returned after a wrap; with 0 and
     * 99 the values after a reset are 1, 2, … 99, 0, 1.
     */
    public synchronized int getNextCount() throws IOException {
        if (dayChanged()) {
            resetCounter();
        }

        return counter.increment();
    }

    public synchronized String getCounterDate() {
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Writes the state once more when the garbage collector finalizes the instance.
     */
    @Override
    protected void finalize() throws Throwable {
        persist();
        super.finalize();
    }

    /**
     * Copies the day and the current count into the properties and overwrites the whole file;
     * closeQuietly keeps a failing close from replacing an earlier exception.
     */
    protected void persist() throws IOException {
        FileOutputStream fos = null;
        try {
            properties.put(DATE_KEY, getCounterDate());
            properties.put(COUNT_KEY, Integer.toString(counter.getCurrentCount()));
            fos = new FileOutputStream(file);
            properties.store(fos, decode(""));
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
        // Each character is XORed with one of five fixed keys chosen by its index modulo 5, so
        // running the method twice gives back its input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
    
    /**
     * Runs persist on the shutdown thread and logs, rather than throws, if writing fails.
     */
    private class ShutdownPersister extends Thread {
        public void run() {
            try {
                persist();
            } catch (IOException e) {
                logger.error(decode(""), e);
            }
        }

        // Decodes an obfuscated string literal.
        private String decode(String s) {
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 41;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 67;
                        break;
                    default:
                        key = 95;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars);
        }
    }
}
