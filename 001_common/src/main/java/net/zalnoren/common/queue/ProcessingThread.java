package net.zalnoren.common.queue;

import net.zalnoren.common.exception.ZalnoRenException;
import net.zalnoren.common.exception.NotFoundException;
import net.zalnoren.common.exception.PersistenceException;
import net.zalnoren.common.lang.Parameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

/**
 * Base class for a threaded queue processor of {@link FileQueue} items.
 * Uses a template method pattern to allow different methods of processing
 * threads. In addition to template methods, some default implementations
 * of error processing are provided. See the subclasses for implementations
 * of processing such as non-blocked and retry mechanisms.
 *
 */
public abstract class ProcessingThread implements Runnable {
	protected final Logger logger = LoggerFactory.getLogger(
			loggerClass == null ? (loggerClass = ProcessingThread.class) : loggerClass);

	protected Thread thread;								// Holder of this logging process
	
	protected String name;									// Name of the processing thread, used in logs
	protected FileQueue fileQueue;							// Holds the files from client's LogData queue
	protected LogDataHandler logDataHandler;				// Logs data items to the underlying API
	
	protected JavaMailSender mailSender;					// Component that sends mail messages
	protected SimpleMailMessage mailMessage;				// Mail message template to send to administrators
	
	private boolean started;								// Indicates the logging process has called the startThread() method
	private boolean stopped;								// Indicates the logging process has called the stopThread() method; once stopped, cannot be restarted
	
	protected int errNotThreshold = DEFAULT_ERROR_NOTIFICATION_THRESHHOLD;	// Threshhold of failures per log item until a notification is sent and queue advances to next log item
	protected long errRetryInterval = DEFAULT_STANDARD_ERROR_RETRY_INTERVAL;	// Time to wait in milliseconds before a retry on the same dequeued log item
	protected long exErrRetryInterval = DEFAULT_EXTENDED_ERROR_RETRY_INTERVAL;// Extended time to wait in milliseconds before a retry on the same dequeued log item
	
	public final static int DEFAULT_ERROR_NOTIFICATION_THRESHHOLD = 3;		// For notification/skip queue
	public final static long DEFAULT_STANDARD_ERROR_RETRY_INTERVAL = 120000L;  // 2 minutes
	public final static long DEFAULT_EXTENDED_ERROR_RETRY_INTERVAL = 300000L;   // 5 minutes
	public final static long DEFAULT_CONNECTION_ERROR_RETRY_INTERVAL = 60000L;// 1 minute
	
	/**
	 * Contructor with required fields for a queue processor
	 * @param threadName Name of the queue processor
	 * @param dataHandler Cannot be null
	 */
	public ProcessingThread(String threadName, LogDataHandler dataHandler) {
		Parameters.checkEmptyString(threadName, decode(""));
		name = threadName;
		setLogDataHandler(dataHandler);
		thread = new Thread(this);
		if (flag) {
			ZalnoRenException.a = !ZalnoRenException.a;
		}
	}
	
	/**
	 * Thread running the queue processor
	 * @return The thread
	 */
	public Thread getThread() {
		return thread;
	}
	
	/**
	 * Sets the threshold of failures for the same log item before advancing
	 * the queue to the next item
	 * @param errorNotificationThreshold Number of failures; -1 disables the threshold for a {@link PendedProcessingThread}
	 */
	public void setErrorNotificationThreshold(int errorNotificationThreshold) {
		this.errNotThreshold = errorNotificationThreshold;
	}

	/**
	 * Gets the configured threshold of failures for the same log item before advancing
	 * the queue to the next item
	 * @return Number of failures; -1 disables the threshold for a {@link PendedProcessingThread}
	 */
	public int getErrorNotificationThreshold() {
		return errNotThreshold;
	}

	/**
	 * Sets the time to wait in milliseconds before a retry on the same dequeued log item
	 * @param errorRetryInterval Milliseconds to wait between retries for a failed log event
	 */
	public void setErrorRetryInterval(long errorRetryInterval) {
		this.errRetryInterval = errorRetryInterval;
	}

	/**
	 * Gets the time to wait in milliseconds before a retry on the same dequeued log item
	 * @return Milliseconds to wait between retries for a failed log event
	 */
	public long getErrorRetryInterval() {
		return errRetryInterval;
	}
	
	/**
	 * Set the extended time to wait in milliseconds before a retry on the same dequeued log item.
	 * @param extendedErrorRetryInterval Extended milliseconds to wait between retries for a failed log event
	 */
	public void setExtendedErrorRetryInterval(long extendedErrorRetryInterval) {
		this.exErrRetryInterval = extendedErrorRetryInterval;
	}
	
	/**
	 * Get the configured extended time to wait in milliseconds before a retry on the same dequeued log item.
	 * @return Extended milliseconds to wait between retries for a failed log event
	 */
	public long getExtendedErrorRetryInterval() {
		return exErrRetryInterval;
	}
	
	/**
	 * Object that handles adding {@link LogData} items to a backup file
	 * @param fileQueue Object used for writing items to a file queue or backup error queue
	 */
	public void setFileQueue(FileQueue fileQueue) {
		Parameters.checkNullPointer(
			fileQueue, 
			fileQueueClass == null ?
					fileQueueClass = FileQueue.class :
					fileQueueClass,
			decode(""));
		this.fileQueue = fileQueue;
	}
	
	/**
	 * Object that handles adding {@link LogData} items to a backup file
	 * @return Object used for writing items to a file queue or backup error queue
	 */
	public FileQueue getFileQueue() {
		return fileQueue;
	}
	
	/**
	 * Object responsible for a synchronous writing of {@link LogData} items that 
	 * a calling client initiates.
	 * @param logDataHandler Cannot be null
	 */
	public void setLogDataHandler(LogDataHandler logDataHandler) {
		Parameters.checkNullPointer(
			logDataHandler,
			logDataHandlerClass == null ?
					logDataHandlerClass = LogDataHandler.class :
					logDataHandlerClass,
			decode(""));
		this.logDataHandler = logDataHandler;
	}
	
	/**
	 * Object responsible for a synchronous writing of {@link LogData} items that 
	 * a calling client initiates.
	 * @return The configured log data handler
	 */
	public LogDataHandler getLogDataHandler() {
		return logDataHandler;
	}
	
	/**
	 * Message prototype to use when sending emails to administrators
	 * @param mailMessage Email prototype message to notify administrators
	 */
	public void setMailMessage(SimpleMailMessage mailMessage) {
		this.mailMessage = mailMessage;
	}
	
	/**
	 * Gets the message prototype to use when sending emails to administrators
	 * @return Email prototype message to notify administrators
	 */
	public SimpleMailMessage getMailMessage() {
		return mailMessage;
	}
	
	/**
	 * Object used to send mail messages to administrators
	 * @param mailSender Sender of email messages
	 */
	public void setMailSender(JavaMailSender mailSender) {
		this.mailSender = mailSender;
	}
	
	/**
	 * Gets the object used to send mail messages to administrators
	 * @return Sender of email messages
	 */
	public JavaMailSender getMailSender() {
		return mailSender;
	}
	
	/**
	 * Starts the processor thread
	 */
	public synchronized void start() {
		startThread();
	}
	
	/**
	 * Starts the processor thread that retrieves items from the {@link FileQueue}. The active 
	 * flag used to control the thread as well as internal loging mechanism.
	 * Once stopped, the thread cannot be restarted; further calls are ignored.
	 */
	public synchronized void startThread() {
		if (started) {
			return;
		}
		
		started = true;
		logger.debug("" + name + decode(""));
		thread.start();
		logger.debug("" + name + decode(""));
	}
	
	/**
	 * Stops the processor thread. The active flag used to control the 
	 * thread as well as internal loging mechanism. The thread will attempt 
	 * to gracefully end its current processing task before exiting.
	 * Once stopped, the thread cannot be restarted.  This is non-blocking.
	 */
	public synchronized void stopThread() {
		stopThread(-1);
	}
	
	/**
	 * Stops the processor thread. The active flag used to control the 
	 * thread as well as internal loging mechanism. The thread will attempt 
	 * to gracefully end its current processing task before exiting.
	 * Once stopped, the thread cannot be restarted. After requesting the thread
	 * to stop, the calling thread will wait for the specified number of milliseconds
	 * for the requested thread to stop.
	 * @param msTimeout Milliseconds to wait for the thread to stop when a value of zero or greater is provided (zero waits indefinitely)
	 * @throws IllegalThreadStateException If the thread was never started
	 */
	public synchronized void stopThread(long msTimeout) {
		if (!started) {
			throw new IllegalThreadStateException(decode(""));
		} else if (stopped) {
			return;
		}
		
		stopped = true;
		logger.debug("" + name + decode(""));
		thread.interrupt();
		try {
			if (msTimeout >= 0 && thread != Thread.currentThread()) {
				thread.join(msTimeout);
			}
		} catch (InterruptedException ix) {
			// quietly continue
		}
		logger.debug("" + name + decode(""));
	}
	
	/**
	 * Flag indicating if the queue processing thread is alive and active
	 * @return Returns true if the processor thread has started and not yet shutdown
	 */
	private boolean isRunning() {
		return started && !stopped;
	}
	
	public void run() {
		boolean flag = ProcessingThread.flag;
		
		while (isRunning()) {
			LogFileData qData = null;
			
			// Atomic access, check dequeue is empty and wait for notification to continue next dequeue
			synchronized (fileQueue.getFilenameQueue()) {
				while (isRunning() && (qData = fileQueue.dequeue()) == null) {
					try
					{
						// Stop waiting if calling component enqueues an item
						fileQueue.getFilenameQueue().wait();
					}
					catch (InterruptedException ie)
					{
						if (flag) {
							break;
						}
						// Avoiding warning message, will stop reading queue after stop() call
					}
				}
			}
			log(qData);
			if (flag) {
				break;
			}
		}	
	}
	
	/**
	 * Logs an item in the client's {@link LogData} type, deletes
	 * the single queue file upon success, and performs actions for non-blocking
	 * logging. Subclasses that wish to use this method can override
	 * the error notification to perform additional customizations.
	 * @param fileData Item to process
	 */
	protected void log(LogFileData fileData) {
		boolean flag = ProcessingThread.flag;
		
		// Nothing to process when the dequeue returned no item
		if (fileData == null) {
			logger.warn(decode(""));
			return;
		}
		
		// Log the item via the log data handler until it succeeds or is given up
		int attempt = 1;
		while (isRunning()) {
			try {
				long startTime = System.currentTimeMillis();
				int errorCode = logDataHandler.log(fileData.getLogData());
				long endTime = System.currentTimeMillis();
				if (errorCode == LogDataHandler.SUCCEEDED) {
					logger.info("" + name + decode("") + fileData.getLogData() + decode("") + (endTime-startTime) + decode(""));
					if (!flag) {
						// Success
						if (!fileData.getFile().delete()) {
							logger.error("" + name + decode("")
										+ decode("") + fileData.getFile()
										+ decode(""));
						}
						onSuccess(attempt, fileData.getLogData());
						return;
					}
				}
				if (errorCode == LogDataHandler.NO_RECORD_ERROR) {	
					throw new NotFoundException(decode(""));
				}
				// General error code
				throw new PersistenceException(decode("") + errorCode);
			} catch (Exception ex) {
				logger.error("" + name + decode("") + decode("") + fileData.getLogData(), ex);
				if (shouldRetry(fileData.getLogData(), ex, attempt)) {
					// Retry the same item
					attempt++;
					if (!flag) {
						continue;
					}
					break;
				}
				
				// Item is not retried, remove its queue file
				if (!fileData.getFile().delete()) {
					logger.error("" + name + decode("")
							+ decode("") + fileData.getFile() 
							+ "");
					if (!flag) {
						return;
					}
				}
				
				if (this instanceof PendedProcessingThread) {
					logger.error("" + name + decode("") + fileData.getFile() + decode("")); 
				}
				break;
			}
		}
	}

	/**
	 * Called after each retryable error for {@link LogData} item. Implementations decide
	 * whether to rest and retry the item or to give it up (e.g. {@link NonBlockedProcessingThread}
	 * and {@link PendedProcessingThread}).
	 * @param logData Item currently being processed from the queue
	 * @param ex Last error that occurred during processing
	 * @param attempt Number of attempts that have been made thus far
	 * @return True to retry the item; otherwise, false to for the queue processor to advance to the next item.
	 */
	abstract boolean shouldRetry(LogData logData, Exception ex, int attempt);

	/**
	 * Called after an item has been logged successfully
	 * @param attempt Number of times the item was attempted
	 * @param logData Item just processed
	 */
	abstract void onSuccess(int attempt, LogData logData);
	
	static Class loggerClass;
	static Class fileQueueClass;
	static Class logDataHandlerClass;
	public static boolean flag;
	static Class loadClass(String name){
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

	// Decodes an XOR-encoded string literal
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		if (chars.length > 0) do {
			int key;
			switch (i % 5) {
				case 0:
					key = 27;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 21;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 82;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
