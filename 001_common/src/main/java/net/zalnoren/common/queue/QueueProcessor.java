package net.zalnoren.common.queue;

/**
 * Base interface for all non-blocked {@link FileQueue} processors.
 * It is expected the processor uses threaded queued processing
 * of log items.
 *
 */
public interface QueueProcessor {
	/**
	 * Enqueues the {@link LogData} item to be logged at a later time
	 * outside of the client's threads of execution 
	 * @param qData Item to log in an asynchronous manner
	 */
	void enqueue(LogData qData);
	
	/**
	 * Starts the queue processor to log {@link LogData} items
	 * in the queue. A call to {@link #stop()} will stop logging and shutdown any threads.
	 */
	void start();
	
	/**
	 * Stops the queue processor started by the {@link #start()} method.
	 * Note, it may take time for the stop to work as the process is non-blocking.
	 */
	void stop();
}
