package net.zalnoren.common.logging.log4j;

import javax.jms.ObjectMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>
 * 
 * The JmsSender performs the dequeueing of the LoggingEvents held in the file system and dispatches it to the JMS Topic.<br>
 * 
 * <br>
 * <code>
 * // create the log message
 * ObjectMessage objectMessage = getSession().createObjectMessage();<br>
 * // transfer the event to the message
 * objectMessage.setObject(event);<br>
 * // get this to be published
 * getPublisher().publish(objectMessage);<br>
 * </code>
 * 
 * </p>
 */
public class JmsSender implements Runnable {
	private static final Logger logger = Logger.getLogger(JmsSender.class);

	/** Poll the queue directory every 10 seconds */
	public static final int DEFAULT_POLLING_PERIOD = 10 * 1000;
	/** In case of an error, we wait for 5 minutes before trying again */
	public static final int DEFAULT_ERROR_RETRY_PERIOD = 5 * 60 * 1000;

	private IJmsConnector jmsConnector;
	private boolean locationInfo;
	private LoggingEventQueue queue;
	private volatile boolean running;
	private int pollingPeriod = DEFAULT_POLLING_PERIOD;
	private int errorRetryPeriod = DEFAULT_ERROR_RETRY_PERIOD;

	/**
	 * A convenience constructor using the default polling and error retry periods.
	 */
	public JmsSender(IJmsConnector jmsConnector, LoggingEventQueue queue, boolean locationInfo) {
		this(jmsConnector, queue, locationInfo, DEFAULT_POLLING_PERIOD, DEFAULT_ERROR_RETRY_PERIOD);
	}

	/**
	 * Creates a sender that publishes the events of the given queue through the given IJmsConnector.
	 * 
	 * @param jmsConnector
	 * @param queue
	 * @param locationInfo
	 * @param pollingPeriod
	 * @param errorRetryPeriod
	 */
	public JmsSender(IJmsConnector jmsConnector, LoggingEventQueue queue, boolean locationInfo, int pollingPeriod,
			int errorRetryPeriod) {
		super();

		this.running = false;

		/** assert that these are not nulls */
		Validate.notNull(jmsConnector, decode(""));
		Validate.notNull(queue, decode(""));

		this.jmsConnector = jmsConnector;
		this.queue = queue;
		this.locationInfo = locationInfo;

		setPollingPeriod(pollingPeriod);
		setErrorRetryPeriod(errorRetryPeriod);

		/** Add a shutdown hook to JVM, if the JVM is shutdown, we attempt to clear the queue before stopping */
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				LogLog.debug(decode(""));
				/** we attempt to process the queue once more. */
				process();

			}

			/**
			 * Restores a message text that is stored in encoded form.
			 */
			private String decode(String encoded) {
				char[] chars = encoded.toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int key;
					switch (i % 5) {
					case 0:
						key = 77;
						break;
					case 1:
						key = 80;
						break;
					case 2:
						key = 125;
						break;
					case 3:
						key = 9;
						break;
					default:
						key = 121;
						break;
					}
					chars[i] = (char) (chars[i] ^ key);
				}
				return new String(chars);
			}
		});
	}

	/**
	 * Gets the JMS Connector
	 * 
	 * @return
	 */
	public IJmsConnector getJmsConnector() {
		return jmsConnector;
	}

	/**
	 * Sets the JMS Connector
	 * 
	 * @param jmsConnector
	 */
	public void setJmsConnector(IJmsConnector jmsConnector) {
		this.jmsConnector = jmsConnector;
	}

	/**
	 * Gets the topic session of the JMS connector.
	 * 
	 * @return the topic session of the connector
	 * @throws IllegalStateException if the connector has no session
	 */
	protected TopicSession getSession() {
		TopicSession session = getJmsConnector().getTopicSession();
		if (session == null)
			throw new IllegalStateException(decode(""));

		return session;
	}

	/**
	 * Gets the topic publisher of the JMS connector.
	 * 
	 * @return the topic publisher of the connector
	 * @throws IllegalStateException if the connector has no publisher
	 */
	protected TopicPublisher getPublisher() {
		TopicPublisher publisher = getJmsConnector().getTopicPublisher();
		if (publisher == null)
			throw new IllegalStateException(decode(""));
		return publisher;
	}

	/**
	 * Sets whether or not to include class information.
	 * @param getLocationInfo
	 */
	protected void setGetLocationInfo(boolean getLocationInfo) {
		this.locationInfo = getLocationInfo;
	}

	/**
	 * Gets whether or not class information will be included
	 * @return true if included.
	 */
	protected boolean isGetLocationInfo() {
		return locationInfo;
	}

	protected void setQueue(LoggingEventQueue queue) {
		this.queue = queue;
	}

	protected LoggingEventQueue getQueue() {
		return queue;
	}

	/**
	 * Sets the polling period
	 * 
	 * @param pollingPeriod
	 */
	public void setPollingPeriod(int pollingPeriod) {
		this.pollingPeriod = pollingPeriod;
		if (pollingPeriod <= 0)
			this.pollingPeriod = DEFAULT_POLLING_PERIOD;

	}

	/**
	 * Gets the polling period
	 * 
	 * @return
	 */
	public int getPollingPeriod() {
		return pollingPeriod;
	}

	/**
	 * Gets the error retry period
	 * 
	 * @return
	 */
	public int getErrorRetryPeriod() {
		return errorRetryPeriod;
	}

	/**
	 * Sets the error retry period
	 * 
	 * @param errorRetryPeriod
	 */
	public void setErrorRetryPeriod(int errorRetryPeriod) {
		this.errorRetryPeriod = errorRetryPeriod;
		if (errorRetryPeriod <= 0)
			this.errorRetryPeriod = DEFAULT_ERROR_RETRY_PERIOD;
	}

	/**
	 * Starts the execution thread
	 */
	public void start() {
		this.running = true;
	}

	/**
	 * Stops the execution thread
	 */
	public void stop() {

		this.running = false;
	}

	/*
	 * Polls the queue and publishes its events
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		while (this.running) {

			boolean success = process();

			try {
				if (success)
					Thread.sleep(getPollingPeriod());
				else {
					/** We only pause if the immediately preceding process was not successful, e.g. no connection */
					logger.info(decode("") + getErrorRetryPeriod());

					Thread.sleep(getErrorRetryPeriod());

					// force the reconstruction of the connection
					logger.info(decode(""));
					jmsConnector.closeConnector();
					jmsConnector.initJmsProperties();

					/** once this is restored, the processing is run once more */
				}
			} catch (InterruptedException e) {
				/** simply write to the logs. */
				logger.info(decode(""), e);
			}
		}
	}

	protected synchronized boolean process() {
		try {
			while (!queue.isEmpty()) {
				LoggingEvent event = queue.peek();

				if (event == null)
					break;
				// create the log message
				ObjectMessage objectMessage = getSession().createObjectMessage();

				if (locationInfo) event.getLocationInformation();

				// transfer the event to the message
				objectMessage.setObject(event);
				// get this to be published
				getPublisher().publish(objectMessage);
				
				// remove it from the queue
				// only if we have success
				queue.poll();
			} // end while
		} catch (Exception e) {
			logger.error(decode(""), e);
			// the caller closes the connection and reopens it
			return false;
		}

		return true;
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
				key = 32;
				break;
			case 1:
				key = 22;
				break;
			case 2:
				key = 28;
				break;
			case 3:
				key = 30;
				break;
			default:
				key = 26;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
