package net.zalnoren.common.queue;

import net.zalnoren.common.mail.SummaryMailer;

/**
 * A log processing thread that attempts non-blocking logging.
 * Once an item has failed {@link ProcessingThread#errNotThreshold} times,
 * it is sent to the pending {@link FileQueue} if one is set; otherwise it is
 * added to the summary of the {@link SummaryMailer} (if one is set) and
 * saved to the error queue for later examination.<br/>
 * <i>Note:</i> Between errors and subsequent retries for the same
 * {@link LogData} item the thread rests for {@link ProcessingThread#errRetryInterval}.
 */
public class NonBlockedProcessingThread extends ProcessingThread {
	private FileQueue pendingFileQueue;
	private SummaryMailer summaryMailer;
	
	public NonBlockedProcessingThread(String threadName, LogDataHandler dataHandler) {
		super(threadName, dataHandler);
	}
	
	/**
	 * Sets the file queue to enqueue non-blocking {@link LogData} items
	 * when non-blocking logging fails
	 * @param pendingFileQueue File queue to backup {@link LogData} items from non-blocking logging
	 */
	public void setPendingFileQueue(FileQueue pendingFileQueue) {
		this.pendingFileQueue = pendingFileQueue;
	}
	
	/**
	 * Gets the file queue to enqueue non-blocking {@link LogData} items
	 * @return File queue to backup {@link LogData} items from non-blocking logging
	 */
	public FileQueue getPendingFileQueue() {
		return pendingFileQueue;
	}
	
	/**
	 * Sets the summary mailer used to track and report errors to administrators
	 * @param summaryMailer Summary mailer for non-blocking logging
	 */
	public void setSummaryMailer(SummaryMailer summaryMailer) {
		this.summaryMailer = summaryMailer;
		if (this.summaryMailer != null) {
			this.summaryMailer.setMailMessage(mailMessage);
			this.summaryMailer.setMailSender(mailSender);
		}
	}
	
	/**
	 * Gets the summary mailer used to track and report errors to administrators
	 * @return Summary mailer for non-blocking logging
	 */
	public SummaryMailer getSummaryMailer() {
		return summaryMailer;
	}

	/**
	 * Called after each retryable error for {@link LogData} item. If the configured
	 * error notification threshold of failures is reached, the item is enqueued to the pending
	 * file queue (if set); otherwise it is added to the summary mailer and saved to the error queue.
	 * Below the threshold, the thread is held for the configured 
	 * {@link ProcessingThread#getErrorRetryInterval()} before returning.
	 * @param logData Item currently being processed from the queue
	 * @param ex Last error that occurred during processing
	 * @param attempt Number of attempts that have been made thus far
	 * @return False if the error notification threshold is reached; otherwise, true to retry the item
	 */
	boolean shouldRetry(LogData logData, Exception ex, int attempt) {
		try {
			if (attempt >= errNotThreshold) {
				if (pendingFileQueue != null) {
					pendingFileQueue.enqueue(logData);
					if (!ProcessingThread.flag) {
						return false;
					}
				}
				if (summaryMailer != null) {
					summaryMailer.addToSummary(
						mailMessage.getSubject() + decode(""), 
						"" + name + decode("") + decode("") + attempt + decode("") + logData);
				}
				fileQueue.saveToErrorQueue(logData);
				return false;
			}
			
			// Rest until next retry
			Thread.sleep(errRetryInterval);
		} catch (InterruptedException ix) {
			// No action
		}
		return true;
	}

	/**
	 * Called after an item has been logged successfully
	 * @param attempt Number of times the item was attempted
	 * @param logData Item just processed
	 */
	void onSuccess(int attempt, LogData logData) {
		// No action
	}

	// Decodes an XOR-encoded string literal
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		if (chars.length > 0) do {
			int key;
			switch (i % 5) {
				case 0:
					key = 103;
					break;
				case 1:
					key = 111;
					break;
				case 2:
					key = 1;
					break;
				case 3:
					key = 107;
					break;
				default:
					key = 122;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
