package net.zalnoren.common.queue;

import net.zalnoren.common.mail.SummaryMailer;

/**
 * A log processing thread that retries sending {@link LogData} items
 * to a configured destination, resting {@link ProcessingThread#errRetryInterval}
 * between errors and subsequent retries for the same {@link LogData} item.<br/>
 * Once {@link ProcessingThread#errNotThreshold} failures are reached (never,
 * if the threshold is -1), the item is added to the summary of the
 * {@link SummaryMailer} (if set and accepted by the email filter) and
 * saved to the error queue.
 */
public class PendedProcessingThread extends ProcessingThread {
	private SummaryMailer summaryMailer;
	
	/**
	 * Optional filter to allow only specific emails to be sent to administrators.
	 */
	private LogDataFilter emailFilter; 
	
	public PendedProcessingThread(String threadName, LogDataHandler dataHandler) {
		super(threadName, dataHandler);
	}

	/**
	 * Called after each retryable error for {@link LogData} item. While fewer failures than the
	 * configured error notification threshold have occurred (or the threshold is -1), the thread is
	 * held for the configured {@link ProcessingThread#getErrorRetryInterval()} and the item is retried.
	 * Otherwise the item is added to the summary mailer (if accepted by the email filter)
	 * and saved to the error queue.
	 * @param logData Item currently being processed from the queue
	 * @param ex Last error that occurred during processing
	 * @param attempt Number of attempts that have been made thus far
	 * @return False if the error notification threshold is reached; otherwise, true to retry the item
	 */
	boolean shouldRetry(LogData logData, Exception ex, int attempt) {
		try {
			if (attempt < errNotThreshold || errNotThreshold == -1) {
				// Rest until next retry
				Thread.sleep(errRetryInterval);
				if (!ProcessingThread.flag) {
					return true;
				}
			}
			
			if (summaryMailer != null && (emailFilter == null || emailFilter.accept(logData))) {
				summaryMailer.addToSummary(
					mailMessage.getSubject() + decode(""), 
					"" + name + decode("") + decode("") + attempt + decode("") + logData);
			}
			fileQueue.saveToErrorQueue(logData);
			return false;
		} catch (InterruptedException ix) {
			// No action
		}
		return true;
	}

	/**
	 * Sets the summary mailer used to track and report errors to administrators
	 * @param summaryMailer Summary mailer for pended logging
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
	 * @return Summary mailer for pended logging
	 */
	public SummaryMailer getSummaryMailer() {
		return summaryMailer;
	}

	/**
	 * Called when a {@link LogData} item is successfully logged.
	 * @param attempt Number of attempts made to log the item
	 * @param logData Item just processed from the queue 
	 */
	void onSuccess(int attempt, LogData logData) {
		// No action
	}

	/**
	 * Filter used to indicate what items in the queue should cause
	 * emails to be sent to administrators. If null, emails are sent
	 * for all items add via the {@link SummaryMailer} instance.
	 * If set, only items accepted by the filter result in emails.
	 * @return Filter for summary emails to the {@link SummaryMailer} instance
	 */
	public LogDataFilter getEmailFilter() {
		return emailFilter;
	}

	/**
	 * Filter used to indicate what items in the queue should cause
	 * emails to be sent to administrators. If null, emails are sent
	 * for all items add via the {@link SummaryMailer} instance.
	 * If set, only items accepted by the filter result in emails.
	 * @param emailFilter Filter for summary emails to the {@link SummaryMailer} instance
	 */
	public void setEmailFilter(LogDataFilter emailFilter) {
		this.emailFilter = emailFilter;
	}

	// Decodes an XOR-encoded string literal
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		if (chars.length > 0) do {
			int key;
			switch (i % 5) {
				case 0:
					key = 76;
					break;
				case 1:
					key = 45;
					break;
				case 2:
					key = 113;
					break;
				case 3:
					key = 55;
					break;
				default:
					key = 114;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
