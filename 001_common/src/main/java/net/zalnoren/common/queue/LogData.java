/*
 * Entries extend Serializable, so FileQueue can write each one into its own file.
 */
package net.zalnoren.common.queue;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public interface LogData extends Serializable {
    DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String NULL_VALUE = null;
}
