/*
 * Pairs a queue file with the LogData read from it, as dequeue returns them, and checks at
 * construction that the file exists as a regular file.
 */
package net.zalnoren.common.queue;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.lang.Validate;

public class LogFileData {
    private File file;
    private LogData logData;

    public LogFileData(File file, LogData logData) throws FileNotFoundException {
        // A null file throws IllegalArgumentException; a missing file or a directory throws
        // FileNotFoundException. logData is not checked and may be null.
        Validate.notNull(file, decodeString(""));
        if (file.exists() && file.isFile()) {
            this.file = file;
            this.logData = logData;
        } else {
            throw new FileNotFoundException(decodeString("") + file.getAbsoluteFile());
        }
    }

    public File getFile() {
        return this.file;
    }

    public LogData getLogData() {
        return this.logData;
    }

    // Each character is XORed with a rolling five-value key.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 43;
            }
            // The same keys in the same order reverse the change.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
