package net.zalnoren.common.logging.log4j.jdbcplus;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.sql.Timestamp;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.logging.AbstractLogInfo;

import org.apache.log4j.jdbcplus.JDBCColumnHandler;
import org.apache.log4j.spi.LoggingEvent;

/**
 * An <code>AbstractLogInfoHandler</code> is the base class to retrieve information from 
 * {@link AbstractLogInfo} for columns in the log table. It implements the <code>JDBCColumnHandler</code> 
 * interface of the log4j JdbcPlus appender. 
 * 
 */
public abstract class AbstractLogInfoHandler implements JDBCColumnHandler {

    protected XStream xstream = new XStream(new DomDriver());

    protected AbstractLogInfoHandler() {
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypeHierarchy(AbstractLogInfo.class);
        registerClassWithXStream();
    }
    
    /**
     * Register the log info class with xstream.
     */
    public abstract void registerClassWithXStream();
    
	/* (non-Javadoc)
	 * @see org.apache.log4j.jdbcplus.JDBCColumnHandler#getObject(org.apache.log4j.spi.LoggingEvent, java.lang.String, java.lang.String)
	 */
	public Object getObject(LoggingEvent loggingEvent, String columnType, String fieldName) throws Exception {
	    String message = loggingEvent.getRenderedMessage();
	    if (StringUtils.isBlank(message)) {
	    	throw new IllegalArgumentException(decrypt(""));
	    }
	    
        // Retrieve the log info object.
        AbstractLogInfo logInfo = (AbstractLogInfo) xstream.fromXML(message);
        
        // Render the log info.
        if (decrypt("").equalsIgnoreCase(fieldName)) { 
            return logInfo.getProductName();
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            return logInfo.getInstallationId();
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            return logInfo.getRequestor();
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            return logInfo.getSessionId();
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            return logInfo.getRequestTimestamp() == null ? null : 
                new Timestamp(logInfo.getRequestTimestamp().getTime());
        } else if (decrypt("").equalsIgnoreCase(fieldName)) {
            return logInfo.getParamInfo();
        } else {
            return getObjectImpl(logInfo, loggingEvent, columnType, fieldName);
        }
	}
	
	/**
     * Retrieve the information from the log info object.
	 * 
	 * @param logInfo the log info to retrieve the information from
	 * @param columnType the column type
	 * @param fieldName the field name to retrieve
	 * @return the information retrieved from the log info. 
	 * @throws Exception
	 */
	public abstract Object getObjectImpl(AbstractLogInfo logInfo, LoggingEvent loggingEvent, 
	        String columnType, String fieldName) throws Exception; 

    // Decodes an obfuscated string literal.
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
