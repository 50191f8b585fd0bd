/*
 * A Spring-managed bean that writes action records through ActionLogInfo's logger and also passes
 * a separately built record to registered listeners. Listeners are injected with
 * setEventListeners. afterPropertiesSet runs once Spring has set the properties and logs a notice
 * when no listeners were given. Each log call writes first, then builds a second record and fires
 * one event to the listeners in array order.
 */
package net.zalnoren.common.logging;

import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class ActionLogInfoWrapper implements InitializingBean {

	private final Logger logger;

	/**
	 * The array is kept exactly as passed in, so later changes the caller makes to it affect who
	 * is notified.
	 */
	private ActionLogInfoListener[] listeners;

	static Class wrapperClass;

	/**
	 * Names the logger after this class and caches the class in the static wrapperClass on first
	 * construction.
	 */
	public ActionLogInfoWrapper() {
	    Class loggerClass = wrapperClass;
	    if (!ActionLogInfo.flag) {
	        if (loggerClass == null) {
	            loggerClass = ActionLogInfoWrapper.class;
	            wrapperClass = loggerClass;
	        } else {
	            loggerClass = wrapperClass;
	        }
	    } 
		this.logger = Logger.getLogger(loggerClass);
	}
	
	public void setEventListeners(ActionLogInfoListener[] listeners) {
		this.listeners = listeners;
	}

	/**
	 * With the shared flag clear and at least one listener, this returns silently. Otherwise it
	 * only logs an informational message, and startup continues.
	 */
	public void afterPropertiesSet() throws Exception {
	    if (!ActionLogInfo.flag) {
            if (listeners != null) {
                if (listeners.length != 0) {
                    return;
                }
            } 
	    } 
		logger.info(decode(""));
	}

	public void log(String productName,
					String sourceIpAddress,
					String requestor,
					String sessionId,
					String type,
					String target,
					String action,
					Date requestTimestamp,
					String paramInfo
	) {
		// Logging comes first, so if validation throws here, no listener is notified.
		ActionLogInfo.log(productName,
							 sourceIpAddress,
							 requestor,
							 sessionId,
							 type,
							 target,
							 action,
							 requestTimestamp,
							 paramInfo);
		
		// A second record is built for the event, so the arguments are validated again and the
		// local host is resolved again. Listeners get an object distinct from the one logged,
		// built from the same arguments.
		fireActionLogInfoEvent(new ActionLogInfo(productName,
							 sourceIpAddress,
							 requestor,
							 sessionId,
							 type,
							 target,
							 action,
							 requestTimestamp,
							 paramInfo
		));
	}

	public void log(String productName,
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
					String responseInfo
	) {
		// Same order as the request-only form: write first, then notify with a newly built record.
		ActionLogInfo.log(productName,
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
							 responseInfo);
		
		fireActionLogInfoEvent(new ActionLogInfo(productName,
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
							 responseInfo
		));
	}
	
	/**
	 * With the shared flag clear, this returns when there are no listeners. Otherwise one event
	 * object is shared by all listeners, and they are called in array order. An exception from a
	 * listener stops the remaining ones and propagates to the caller of log.
	 */
	protected void fireActionLogInfoEvent(ActionLogInfo actionLogInfo) {
		// nothing to do without registered listeners
	    if (!ActionLogInfo.flag) {
		    if (listeners == null || listeners.length == 0)
                return;
	    } 
		
		ActionLogInfoEvent event = new ActionLogInfoEvent(this, actionLogInfo);

		// Notify each registered listener.
		int index = 0;
	    while (true) {
		    if (index >= listeners.length) break;
			listeners[index].onActionLogInfo(event);
			++index;
		    if (ActionLogInfo.flag) break;
		}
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
                        key = 30;
                        break;
                    case 1:
                        key = 7;
                        break;
                    case 2:
                        key = 49;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 64;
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
