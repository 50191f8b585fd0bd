/*
 * Retry and notification hooks for a processing thread. shouldRetry pauses after a failure and
 * asks for another attempt. A mail goes out when the failure count reaches errNotThreshold, and
 * again on success after more failures than that. Both mails copy the configured template, are
 * skipped when no sender or template is set, and a failed send is only logged.
 */
package net.zalnoren.common.queue;

import org.springframework.mail.SimpleMailMessage;

public class BlockedProcessingThread extends ProcessingThread {
    public BlockedProcessingThread(String threadName, LogDataHandler logDataHandler) {
        super(threadName, logDataHandler);
    }

    /**
     * Returns true on every path; the only choices made are whether to mail and how long to pause.
     */
    boolean shouldRetry(LogData currentLogData, Exception e, int failedAttempts) {
        // Equality rather than >= sends the alert only on the attempt where the count first
        // reaches the threshold: with a threshold of 3, attempt 3 mails and attempts 4 and later
        // do not.
        if (failedAttempts == this.errNotThreshold && this.mailSender != null && this.mailMessage != null) {
            // Copying the template keeps its recipients and sender and leaves the shared template
            // unchanged when the subject and text are set.
            SimpleMailMessage msg = new SimpleMailMessage(this.mailMessage);
            msg.setSubject(this.mailMessage.getSubject() + decodeString(""));
            msg.setText("" + this.name + decodeString("") + decodeString("") + failedAttempts
                    + decodeString("") + currentLogData);

            try {
                this.mailSender.send(msg);
            } catch (Exception sendError) {
                this.logger.error(decodeString(""), sendError);
            }
        }

        try {
            // At or past the threshold the thread first waits the longer exErrRetryInterval; below
            // it only errRetryInterval, so with a threshold of 3, failures 1 and 2 get the short
            // pause.
            if (failedAttempts >= this.errNotThreshold) {
                Thread.sleep(this.exErrRetryInterval);
                if (!ProcessingThread.flag) {
                    return true;
                }
            }

            Thread.sleep(this.errRetryInterval);
            return true;
        } catch (InterruptedException interrupted) {
            // An interrupt cuts the pause short but still asks for a retry.
            return true;
        }
    }

    void onSuccess(int failedAttempts, LogData currentLogData) {
        // A recovery mail needs more failures than the threshold: with a threshold of 3, success
        // after 4 failures sends one, after 2 it does not.
        if (failedAttempts <= this.errNotThreshold || this.mailSender == null || this.mailMessage == null) {
            return;
        }

        SimpleMailMessage msg = new SimpleMailMessage(this.mailMessage);
        msg.setSubject(this.mailMessage.getSubject() + decodeString(""));
        msg.setText("" + this.name + decodeString("") + decodeString("") + currentLogData);
        try {
            this.mailSender.send(msg);
        } catch (Exception sendError) {
            this.logger.error(decodeString(""), sendError);
        }

    }

    // Each character is XORed with a rolling five-value key.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 47;
            }
            // Each class carries its own key values, so this routine only reverses strings made
            // with the same five keys.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
