package net.zalnoren.common.queue;

import net.zalnoren.common.lang.Parameters;

/**
 * A queue that uses non-blocking logging, and sends failed items to a backup {@link FileQueue}.
 * The non-blocking queue processing uses two threads:<ul>
 * <li>{@link NonBlockedProcessingThread}<br/>
 * is used to try an immediate non-blocking log. Failed items are sent to the backup {@link FileQueue}.</li>
 * <li>{@link PendedProcessingThread}<br/>
 * An optional {@link PendedProcessingThread} can be used to read items off of the backup 
 * {@link FileQueue} and retry logging them.</li>
 * </ul>
 */
public class NonBlockedQueueProcessor extends AbstractQueueProcessor {
	private NonBlockedProcessingThread nonBlockedLoggingThread;	// Failed items are enqueued to its pending file queue
	private PendedProcessingThread pendedLoggingThread;			// Processes backup FileQueue

	public NonBlockedQueueProcessor() {
		super();
	}
	
	/**
	 * Constructor for the queue
	 * @param nonBlockLoggingQueue File queue written to from calling classes
	 * @param pendingErrorQueue Queue of items that could not be logged via non-blocking logging
	 * @param nonBlockedLoggingThread Thread used for the non-blocking logging
	 * @param pendedLoggingThread Optional thread to retry non-blocked log items
	 */
	public NonBlockedQueueProcessor(
			FileQueue nonBlockLoggingQueue,
			FileQueue pendingErrorQueue,
			NonBlockedProcessingThread nonBlockedLoggingThread, 
			PendedProcessingThread pendedLoggingThread) {
		super(nonBlockLoggingQueue);
		setNonBlockedLoggingThread(nonBlockedLoggingThread);
		this.nonBlockedLoggingThread.setFileQueue(nonBlockLoggingQueue);
		this.nonBlockedLoggingThread.setPendingFileQueue(pendingErrorQueue);
		
		// Used to process the file queue for non-blocked errors
		if (pendedLoggingThread != null) {
			setPendedLoggingThread(pendedLoggingThread);
			this.pendedLoggingThread.setFileQueue(pendingErrorQueue);
		}
	}

	/**
	 * Sets the non-blocking logging thread that logs an item, but if an error occurs, the 
	 * item is placed in a backup queue for later retries.
	 * @param nonBlockedLoggingThread Thread used for the non-blocking logging
	 */
	public void setNonBlockedLoggingThread(NonBlockedProcessingThread nonBlockedLoggingThread) {
		Parameters.checkNullPointer(
				nonBlockedLoggingThread,
				nonBlockedThreadClass == null ?
						nonBlockedThreadClass = NonBlockedProcessingThread.class :
						nonBlockedThreadClass,
				decode(""));
		this.nonBlockedLoggingThread = nonBlockedLoggingThread;
	}
	
	/**
	 * Gets the non-blocking logging thread that logs an item, but if an error occurs, the 
	 * item is placed in a backup queue for later retries.
	 * @return Thread used for the non-blocking logging
	 */
	public NonBlockedProcessingThread getNonBlockedLoggingThread() {
		return nonBlockedLoggingThread;
	}
	
	/**
	 * Sets the optional thread to retry non-blocked log items.
	 * @param pendedLoggingThread Optional thread to retry non-blocked log items
	 */
	public void setPendedLoggingThread(PendedProcessingThread pendedLoggingThread) {
		this.pendedLoggingThread = pendedLoggingThread;
	}
	
	/**
	 * Gets the optional thread to retry non-blocked log items.
	 * @return Optional thread to retry non-blocked log items
	 */
	public PendedProcessingThread getPendedLoggingThread() {
		return pendedLoggingThread;
	}
	
	/**
	 * Starts the parent processor and {@link ProcessingThread#log(LogFileData) processes} 
	 * log items on separate thread(s): a non-pended and optional pended. These threads can be stopped
	 * via {@link net.zalnoren.common.queue.QueueProcessor#stop()}.
	 */
	public void start() {
		super.start();
		nonBlockedLoggingThread.startThread();
		if (pendedLoggingThread != null) {
			pendedLoggingThread.startThread();
		}
	}
	
	/**
	 * Shuts down the thread(s) that process {@link LogFileData} items in the queue processor,
	 * and the reload thread of the file queue that {@link #start()} started.
	 */
	public void stop() {
		nonBlockedLoggingThread.stopThread();
		if (pendedLoggingThread != null) {
			pendedLoggingThread.stopThread();
		}
		getFileQueue().stop();
	}
	static Class nonBlockedThreadClass;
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
					key = 102;
					break;
				case 1:
					key = 112;
					break;
				case 2:
					key = 100;
					break;
				case 3:
					key = 88;
					break;
				default:
					key = 85;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
