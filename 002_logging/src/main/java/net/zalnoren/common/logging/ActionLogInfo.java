/*
 * Describes one action as an immutable record built on the shared request fields: who asked for
 * it, from which address, its type, target and action, and optionally its response. Construction
 * checks the required fields and stamps the record with the local terminal id. toString renders
 * the whole record on one line. The static log methods build a record and hand it to a dedicated
 * log4j logger, which renders it through toString.
 */
package net.zalnoren.common.logging;

import java.util.Date;

import net.zalnoren.common.lang.StringUtils;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class ActionLogInfo extends AbstractLogInfo {

    private static final long serialVersionUID = 375574622407564777L;
    
    /**
     * A fixed logger name rather than a class name, so log4j configuration can route these records
     * to their own appender by this name.
     */
    public static final String LOGGER_NAME = "net.zalnoren.common.logging.ActionLogInfoLogger";
	public static final Logger LOG_INFO_LOGGER = Logger.getLogger(LOGGER_NAME);
	
	public final static String FIELD_SOURCE_IP_ADDRESS	= "SourceIpAddress";
	
	public final static String FIELD_TYPE					= "Type";
	public final static String FIELD_TARGET				= "Target";
	public final static String FIELD_ACTION				= "Action";

    // ResponseInfo
	public final static String FIELD_RESPONSE_CODE		= "ResponseCode";
	public final static String FIELD_RESPONSE_MESSAGE	= "ResponseMessage";
	public final static String FIELD_RESPONSE_TIMESTAMP	= "ResponseTimestamp";
	public final static String FIELD_RESPONSE_INFO		= "ResponseInfo";

	public final static String TYPE_REQUEST_PROCESSING	= "";
	public final static String TYPE_RESPONSE_PROCESSING = "";

	/**
	 * These fields are final and set only in the constructor, unlike the protected base fields.
	 */
	private final String sourceIpAddress;
	
	private final String type;
	private final String target;
	private final String action;

	// ResponseInfo
	private final String responseCode;
	private final String responseMessage;
	private final Date responseTimestamp;
	private final String responseInfo;
	
	public static boolean flag;

	/**
	 * Throws IllegalArgumentException through Validate if productName, sourceIpAddress, requestor,
	 * type or action fails StringUtils.isNotBlank, or if requestTimestamp is null. The fields
	 * sessionId, target and paramInfo and every response field may be null.
	 */
	public ActionLogInfo(String productName,
						 String sourceIpAddress,
						 String requestor,
						 String sessionId,
	                     String type,
	                     String target,
	                     String action,
						 Date requestTimestamp,
						 String paramInfo,
						 String responseCode,
						 String responseMessage,
						 Date responseTimestamp,
						 String responseInfo) {
		Validate.isTrue(StringUtils.isNotBlank(productName), decode(""));
		Validate.isTrue(StringUtils.isNotBlank(sourceIpAddress), decode(""));
		Validate.isTrue(StringUtils.isNotBlank(requestor), decode(""));
		Validate.isTrue(StringUtils.isNotBlank(type), decode(""));
		Validate.isTrue(StringUtils.isNotBlank(action), decode(""));
		Validate.notNull(requestTimestamp, decode(""));
		
		this.productName = productName;
		// The installation id is not taken from the caller. It is resolved from the local host
		// each time a record is built, so records built on different machines differ here even
		// when the arguments are identical.
		this.installationId = getFormattedLocalTerminalId();
		
		this.sourceIpAddress = sourceIpAddress;
		this.requestor = requestor;
		this.sessionId = sessionId;

		this.type = type;
		this.target = target;
		this.action = action;

		this.requestTimestamp = requestTimestamp;
		this.paramInfo = paramInfo;

		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.responseTimestamp = responseTimestamp;
		this.responseInfo = responseInfo;

        if (flag) instanceCount++;
	}

	/**
	 * Request-only form: the four response fields are left null.
	 */
	public ActionLogInfo(String productName,
	                     String sourceIpAddress,
	                     String requestor,
	                     String sessionId,
	                     String type,
	                     String target,
	                     String action,
	                     Date requestTimestamp,
	                     String paramInfo) {
		this(productName, sourceIpAddress, requestor, sessionId, type, target, action, requestTimestamp, paramInfo, null, null, null, null);
	}

	/**
	 * Minimal form: sessionId, target, paramInfo and all response fields are null.
	 */
	public ActionLogInfo(String productName,
	                     String sourceIpAddress,
	                     String requestor,
	                     String type,
	                     String action,
	                     Date requestTimestamp) {
		this(productName, sourceIpAddress, requestor, null, type, null, action, requestTimestamp, null, null, null, null, null);
	}
	
	/**
	 * log4j checks the INFO level before rendering, so a disabled logger skips toString, but the
	 * caller has already built and validated the record.
	 */
	public static void log(ActionLogInfo logInfo) {
		LOG_INFO_LOGGER.info(logInfo);  // calls toString()
	}
	
	public static void log(String productName,
						   String sourceIpAddress,
						   String requestor,
						   String sessionId,
						   String type,
						   String target,
						   String action,
						   Date requestTimestamp,
						   String paramInfo,
						   String responseCode,
						   String responseMessage,
						   Date responseTimestamp,
						   String responseInfo) {
		// The record is constructed and validated before the logger is asked, so invalid arguments
		// throw even when INFO logging is disabled. The record is not kept after the call.
		LOG_INFO_LOGGER.info(new ActionLogInfo(productName,
						 sourceIpAddress,
						 requestor,
						 sessionId,
						 type,
						 target,
						 action,
						 requestTimestamp,
						 paramInfo,
						 responseCode,
						 responseMessage,
						 responseTimestamp,
						 responseInfo));
	}
	
	public static void log(String productName,
						   String sourceIpAddress,
						   String requestor,
						   String sessionId,
						   String type,
						   String target,
						   String action,
						   Date requestTimestamp,
						   String paramInfo) {
		// Same as the full form, with the response fields null.
		LOG_INFO_LOGGER.info(new ActionLogInfo(productName,
						 sourceIpAddress,
						 requestor,
						 sessionId,
						 type,
						 target,
						 action,
						 requestTimestamp,
						 paramInfo));
	}

	public static void log(String productName,
	                       String sourceIpAddress,
	                       String requestor,
	                       String type,
	                       String action,
	                       Date requestTimestamp) {
		// Same again, with only the minimal fields set.
		LOG_INFO_LOGGER.info(new ActionLogInfo(productName,
							 sourceIpAddress,
							 requestor,
							 type,
							 action,
							 requestTimestamp));
	}

	public String getSourceIpAddress() {
		return sourceIpAddress;
	}

	public String getType() {
		return type;
	}

	public String getTarget() {
		return target;
	}
	
	public String getAction() {
		return action;
	}
	
	public String getResponseCode() {
		return responseCode;
	}
	
	public String getResponseMessage() {
		return responseMessage;
	}
	
	public Date getResponseTimestamp() {
		return responseTimestamp;
	}

	public String getResponseInfo() {
		return responseInfo;
	}

	/**
	 * Appends the action fields after the base string. Values are printed as they are, so a null
	 * target or response field appears as "null".
	 */
	public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        
        buffer.append(decode("")).append(sourceIpAddress);

        buffer.append(decode("")).append(type);
        buffer.append(decode("")).append(target);
        buffer.append(decode("")).append(action);

	    buffer.append(decode("")).append(responseCode);
	    buffer.append(decode("")).append(responseMessage);
	    buffer.append(decode("")).append(responseTimestamp);

        buffer.append("");

        String value = buffer.toString();

        if (instanceCount != 0) {
            flag = !flag;
        }

        return value;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        // Uses the same position-modulo-5 scheme as the base class helper, with its own five keys.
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
                        key = 31;
                        break;
                    case 1:
                        key = 42;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 105;
                        break;
                    default:
                        key = 103;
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
