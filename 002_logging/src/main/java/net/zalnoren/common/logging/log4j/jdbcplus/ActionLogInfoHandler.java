/*
 * Supplies the action-specific column values for the JdbcPlus log table after the base handler has
 * parsed the event's XML message into a log info object and found no common field for the column.
 * The constructor chain has the base class set up XStream security and then call
 * registerClassWithXStream, which aliases ActionLogInfo so the message XML can be read back into
 * that type. getObjectImpl then picks one ActionLogInfo getter by field name.
 */
package net.zalnoren.common.logging.log4j.jdbcplus;

import java.sql.Timestamp;

import net.zalnoren.common.logging.AbstractLogInfo;
import net.zalnoren.common.logging.ActionLogInfo;

import org.apache.commons.lang.ClassUtils;
import org.apache.log4j.spi.LoggingEvent;

/**
 * An <code>ActionLogInfoHandler</code> is a handler to retrieve information from 
 * {@link ActionLogInfo} for columns in the log table. 
 * 
 */
public class ActionLogInfoHandler extends AbstractLogInfoHandler {

    public ActionLogInfoHandler() {
        super();
    }

    /* (non-Javadoc)
     * @see net.zalnoren.common.logging.log4j.jdbcplus.AbstractLogInfoHandler#registerClassWithXStream()
     */
    public void registerClassWithXStream() {
        // Runs from the base constructor, before this class's constructor body; it only touches
        // the inherited xstream field, which the base class has already set by then.
        xstream.alias(decrypt(""), ActionLogInfo.class);
    }

    /* (non-Javadoc)
     * @see net.zalnoren.common.logging.log4j.jdbcplus.AbstractLogInfoHandler#getObjectImpl(net.zalnoren.common.logging.AbstractLogInfo, org.apache.log4j.spi.LoggingEvent, java.lang.String, java.lang.String)
     */
    public Object getObjectImpl(AbstractLogInfo logInfo, LoggingEvent loggingEvent, String columnType, String fieldName) 
    throws Exception {

        // Guards the cast below: a message that decodes to another AbstractLogInfo subclass is
        // rejected, with its short class name in the exception message.
        if (!(logInfo instanceof ActionLogInfo)) {
            throw new IllegalArgumentException(decrypt("") + ClassUtils.getShortClassName(logInfo.getClass()));
        }
        ActionLogInfo actionLogInfo = (ActionLogInfo)logInfo;
        
        // Render the log info.
        if (decrypt("").equalsIgnoreCase(fieldName)) { 
            return actionLogInfo.getSourceIpAddress();
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            return actionLogInfo.getType();
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            return actionLogInfo.getTarget();
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            return actionLogInfo.getAction();
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            return actionLogInfo.getResponseCode();
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            return actionLogInfo.getResponseMessage();
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            // The response time is copied into a java.sql.Timestamp with the same milliseconds for
            // the JDBC column; a null time stays null instead of failing.
            return actionLogInfo.getResponseTimestamp() == null ? null : 
                new Timestamp(actionLogInfo.getResponseTimestamp().getTime());
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            return actionLogInfo.getResponseInfo();
        } else {
            // Any field name matched neither here nor in the base handler ends in this exception,
            // so a new column needs its own branch.
            throw new IllegalArgumentException(decrypt("") + fieldName);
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
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
