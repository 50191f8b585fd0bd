/*
 * Holds the request-side fields shared by log records (product name, installation id, requestor,
 * session id, request timestamp, parameter info) and renders them as one labelled string.
 * Subclasses fill the protected fields in their constructors, and this class only reads them
 * through its getters and toString. Static helpers build a terminal id from a host name and an IP
 * address, which subclasses use as the installation id.
 */
package net.zalnoren.common.logging;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import net.zalnoren.common.queue.LogData;

import org.apache.log4j.Logger;

public abstract class AbstractLogInfo implements LogData {

    /**
     * On first use of the class loggerClass is still null, so it is set to AbstractLogInfo.class
     * and the logger is named after this class; a value already in loggerClass would be used
     * instead.
     */
    private static final Logger LOGGER = Logger.getLogger((AbstractLogInfo.loggerClass==null)?AbstractLogInfo.loggerClass = AbstractLogInfo.class:AbstractLogInfo.loggerClass);

    /**
     * Returned in place of a terminal id when the local host cannot be resolved.
     */
    protected static final String UNKNOWN_HOST = "Unknown Host";
    public final static String FIELD_PRODUCT_NAME = "ProductName";
    public final static String FIELD_INSTALLATION_ID = "InstallationId";
    public final static String FIELD_REQUESTOR = "Requestor";
    public final static String FIELD_SESSION_ID = "SessionId";
    
    public final static String FIELD_REQUEST_TIMESTAMP = "RequestTimestamp";
    public final static String FIELD_PARAM_INFO = "ParamInfo";
    
    protected String productName;
    protected String installationId;
    protected String requestor;
    protected String sessionId;

    protected Date requestTimestamp;
    protected String paramInfo;

    static Class loggerClass;

    public static int instanceCount;

	/**
	 * Resolves the local machine through InetAddress.getLocalHost and formats its host name and
	 * IP. If resolution throws UnknownHostException, a warning is logged and UNKNOWN_HOST is
	 * returned, so callers never see the exception.
	 */
	public static String getFormattedLocalTerminalId() {
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			String hostname = localhost.getHostName();
			String ip = localhost.getHostAddress();
			
			return getFormattedTerminalId(hostname, ip);
		} catch (UnknownHostException e) {
			LOGGER.warn(decode(""));
			return UNKNOWN_HOST;
		}
	}

	public static String getFormattedTerminalId(InetAddress inetAddress) {
		return getFormattedTerminalId(inetAddress.getHostName(), inetAddress.getHostAddress());
	}

	public static String getFormattedTerminalId(String hostname, String ip) {
		return hostname + decode("") + ip + "";
	}

	public String getProductName() {
		return productName;
	}

	public String getInstallationId() {
		return installationId;
	}

	public String getRequestor() {
		return requestor;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Date getRequestTimestamp() {
		return requestTimestamp;
	}

	public String getParamInfo() {
		return paramInfo;
	}

	/**
	 * Each field is preceded by its own label. Null fields print as "null", and the timestamp uses
	 * Date.toString, so the output depends on the default time zone. Subclasses call this first
	 * and then append their own fields.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(decode("")).append(productName);
		
		buffer.append(decode("")).append(installationId);
		
		buffer.append(decode("")).append(requestor);
		
		buffer.append(decode("")).append(sessionId);

		buffer.append(decode("")).append(requestTimestamp);

		buffer.append(decode("")).append(paramInfo);
		
		buffer.append("");
		
		return buffer.toString();
	}

    static final Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError ee = new NoClassDefFoundError();
            throw((NoClassDefFoundError)ee.initCause(e));
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        // Works on a copy of the characters: the character at position i is combined with the key
        // picked by i % 5, so position 7 uses the key for case 2.
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int pending;
        if (length == 1) {
            pending = 0;
        } else {
            pending = 1;
        }
        while (true) {
            if (pending != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                pending = 0;
                continue;
            }
            char[] target = chars;
            int position = index;
            while (true) {
                char c = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 47;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 46;
                        break;
                    default:
                        key = 58;
                        break;
                }
                target[position] = (char) (c ^ key);
                index++;
                if (length != 0) {
                    pending = 1;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }
    
}
