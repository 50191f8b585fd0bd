package net.zalnoren.common.logging.log4j;

import org.apache.log4j.helpers.LogLog;

/**
 * The JmsSenderThread serves as a wrapper of the JmsSender and the thread through which all
 * logging-related events are sent throug JMS.
 * 
 * @see JmsSender
 */
public class JmsSenderThread {
	private Thread thread;
	private JmsSender sender;

	public JmsSenderThread(IJmsConnector jmsConnector, LoggingEventQueue queue,
			boolean locationInfo, int pollingPeriod, int errorRetryPeriod) {
		sender = new JmsSender(jmsConnector, queue, locationInfo, pollingPeriod,
				errorRetryPeriod);
		thread = new Thread(sender);
	}

	public void start() {
		LogLog.debug(decode(""));
		sender.start();
		thread.start();
	}

	public void stop() {
		LogLog.debug(decode(""));
		sender.stop();
	}

	/**
	 * Restores a message text that is stored in encoded form.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 116;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 86;
				break;
			case 3:
				key = 102;
				break;
			default:
				key = 107;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
