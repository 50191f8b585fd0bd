package net.zalnoren.common.logging.log4j;

import java.io.File;
import java.io.IOException;

import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import net.zalnoren.common.io.FileUtils;
import net.zalnoren.common.lang.StringUtils;

import org.apache.commons.lang.Validate;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.net.JMSAppender;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>
 * This is an extension of the conventional {@link JMSAppender}. It has the following features:
 * <ol>
 * <li>It caches log events on the file system</li>
 * <li>provides reliability if ever there is JMS hand up</li>
 * <li>Supports the delivery of log events to a JMS Topic</li>
 * </ol>
 * </p>
 */
public class FileSystemJmsAppender extends JMSAppender implements IJmsConnector {

	private String queueDirectory;
	private File queueDirectoryFile;
	private String errorDirectory;
	private File errorDirectoryFile;

	/** File system backed queue of the logging events waiting to be published */
	private LoggingEventQueue loggingEventQueue;

	private JmsSenderThread senderThread;
	private String fileSystemPollingPeriod = String.valueOf(JmsSender.DEFAULT_POLLING_PERIOD);
	private String errorRetryPeriod = String.valueOf(JmsSender.DEFAULT_ERROR_RETRY_PERIOD);
	private boolean inOrder = false;

	/**
	 * Creates and instance..
	 */
	public FileSystemJmsAppender() {
		super();
	}

	/**
	 * Sets the directory where the logging events queue will be persisted
	 * 
	 * @param queueDirectory
	 */
	public void setQueueDirectory(String queueDirectory) {
		this.queueDirectoryFile = null;
		this.queueDirectory = queueDirectory;
	}

	/**
	 * Gets the directory where the logging events queue will be persisted.
	 * 
	 * @return the queue directory
	 */
	public String getQueueDirectory() {
		return queueDirectory;
	}

	/**
	 * Gets the directory where the logging events queue will be persisted. If the directory has not been set (i.e.
	 * <code>getQueueDirectory</code> returns a blank value), an {@link IllegalArgumentException} is thrown.
	 * 
	 * @return the queue directory file
	 * @throws IOException
	 */
	public File getQueueDirectoryFile() throws IOException {
		if (queueDirectoryFile == null) {
			Validate.isTrue(StringUtils.isNotBlank(getQueueDirectory()),
					decode(""));
			queueDirectoryFile = new File(getQueueDirectory());
			// create the directory if it does not exist
			if (!queueDirectoryFile.exists()) {
				LogLog.debug(decode("") + getQueueDirectory());
				FileUtils.forceMkdir(queueDirectoryFile);
			}
		}

		return queueDirectoryFile;
	}

	public void setErrorDirectory(String errorDirectory) {
		this.errorDirectoryFile = null;
		this.errorDirectory = errorDirectory;
	}

	/**
	 * Gets the directory where error-ed messages would be set.
	 * 
	 * @return the error directory
	 */
	public String getErrorDirectory() {
		return errorDirectory;
	}

	/**
	 * Get the error directory
	 * 
	 * @return the error directory file
	 * @throws IOException
	 */
	public File getErrorDirectoryFile() throws IOException {
		if (errorDirectoryFile == null) {
			Validate.isTrue(
					StringUtils.isNotBlank(getErrorDirectory()),
					decode(""));
			errorDirectoryFile = new File(getErrorDirectory());
			// create the directory if it does not exist.
			if (!errorDirectoryFile.exists()) {
				LogLog.debug(decode("") + getErrorDirectory());
				FileUtils.forceMkdir(errorDirectoryFile);
			}
		}

		return errorDirectoryFile;
	}

	protected void setLoggingEventQueue(LoggingEventQueue loggingEventQueue) {
		this.loggingEventQueue = loggingEventQueue;
	}

	public LoggingEventQueue getLoggingEventQueue() {
		return loggingEventQueue;
	}

	/**
	 * Sets the amount of time that the appender waits between polling the queue directory.
	 * 
	 * @param fileSystemPollingPeriod
	 */
	public void setFileSystemPollingPeriod(String fileSystemPollingPeriod) {
		this.fileSystemPollingPeriod = fileSystemPollingPeriod;
	}

	/**
	 * Gets the amount of time that the appender waits between polling the queue directory.
	 * 
	 * @return the file system polling period
	 */
	public String getFileSystemPollingPeriod() {
		return fileSystemPollingPeriod;
	}

	/**
	 * Gets the error retry period -<br>
	 * this is the amount of time that the system paused before reconnection to the JMS Topic to publish pending events.
	 * 
	 * @return the error retry period.
	 */
	public String getErrorRetryPeriod() {
		return errorRetryPeriod;
	}

	/**
	 * Sets the error retry period -<br>
	 * This is the amount of time that the system pauses before reconnecting to the JMS Topic to publish pending events.
	 * 
	 * @param errorRetryPeriod
	 */
	public void setErrorRetryPeriod(String errorRetryPeriod) {
		this.errorRetryPeriod = errorRetryPeriod;
	}

	private void setInOrder(boolean inOrder) {
		this.inOrder = inOrder;
	}

	public boolean isInOrder() {
		return inOrder;
	}

	/**
	 * Checks the entry conditions of the underlying {@link JMSAppender}, which {@link #checkEntryConditions()} no
	 * longer does.
	 */
	public boolean checkJmsEntryConditions() {
		return super.checkEntryConditions();
	}

	/**
	 * Check the pre-conditions, specifically whether <code>isInOrder()</code> is true.
	 * 
	 * @return true if the appender is in order
	 */
	public boolean checkEntryConditions() {
		/** Do this lazily in order for the appender to do the retry periodically */
		return isInOrder(); /** this will be true in activation **/
	}

	/**
	 * Gets the topic connection used by this appender. Exposed here so we can have a public handle for the same
	 * connection.
	 * 
	 * @return the topic connection
	 */
	public TopicConnection getTopicConnection() {
		return super.getTopicConnection();
	}

	/**
	 * Gets the topic publisher used by this appender. Exposed here so we can have a public handle for the same publisher.
	 * 
	 * @return the topic publisher
	 */
	public TopicPublisher getTopicPublisher() {
		return super.getTopicPublisher();
	}

	/**
	 * Gets the topic session used by this appender. Exposed here so we can have a public handle for the same session.
	 * 
	 * @return topic session
	 */
	public TopicSession getTopicSession() {
		return super.getTopicSession();
	}

	public void initJmsProperties() {
		super.activateOptions();
	}

	/**
	 * Called after all options have been set. Thi initialises the JMS connection, publisher and sesssion, among the
	 * other classes used in the appender.
	 */
	public void activateOptions() {
		initJmsProperties();

		try {
			/**
			 * The {@link LoggingEventQueue} is used by the {@link #append(LoggingEvent)} to dispatch the
			 * {@link LoggingEvent} received. <br/>
			 * 
			 */
			setLoggingEventQueue(new LoggingEventQueue(getQueueDirectoryFile(), getErrorDirectoryFile()));
			/** We're in order now */
			setInOrder(true);
		} catch (Exception e) {
			String message = decode("");
			LogLog.error(message, e);
			errorHandler.error(message, e, ErrorCode.GENERIC_FAILURE);
			setInOrder(false);
		}

		try {
			LogLog.debug(decode(""));
			/**
			 * there is only one {@link JmsSender} per instance of {@link FileSystemJmsAppender}
			 */
			if (senderThread != null)
				return;

			senderThread = new JmsSenderThread(this, getLoggingEventQueue(), getLocationInfo(), Integer
					.parseInt(getFileSystemPollingPeriod()), Integer.parseInt(getErrorRetryPeriod()));
			senderThread.start();

		} catch (Exception e) {
			String message = decode("");
			LogLog.error(message, e);
			/** pass the error to the user */
			errorHandler.error(message, e, ErrorCode.GENERIC_FAILURE);
		}
	}

	@Override
	public void append(LoggingEvent event) {
		/*
		 * The order:
		 * 1. Check the JMS Entry conditions.
		 * 2. Check if we are in order.
		 * 3. Check if we are missing any information.
		 * 4. append to event if:
		 *    - the above are OK.
		 * 
		 */
		if (!checkJmsEntryConditions()) 
		{
			String message = decode("");
			LogLog.error(message);
			errorHandler.error(message);
		}

		if (!isInOrder()) 
		{
			throw new LoggingException(decode(""));
		}


		try {
			if (getLocationInfo())
				event.getLocationInformation();

			getLoggingEventQueue().enqueue(event);

		} catch (Exception e) {
			/**
			 * If there is a problem with enqueueing, we simply set this as not
			 * being in order anymore. Next append call will force an error.
			 * 
			 */
			setInOrder(false);
			throw new LoggingException(decode(""), e);
		}
	}

	@Override
	public synchronized void close() {
		/** stop the sender thread first */
		if (senderThread != null)
			senderThread.stop();
		super.close();
	}

	public synchronized void closeConnector() {
		try {
			if (getTopicPublisher() != null)
				getTopicPublisher().close();
			if (getTopicSession() != null)
				getTopicSession().close();
			if (getTopicConnection() == null)
				return;

			getTopicConnection().close();

		} catch (Exception e) {
			LogLog.error(decode(""), e);
			try {
				/** closing the connection closes its session and publisher too */
				if (getTopicConnection() != null)
					getTopicConnection().close();
			} catch (Exception ce) {
				LogLog.error(decode(""), ce);
			}
		}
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
				key = 40;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 57;
				break;
			case 3:
				key = 124;
				break;
			default:
				key = 93;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
