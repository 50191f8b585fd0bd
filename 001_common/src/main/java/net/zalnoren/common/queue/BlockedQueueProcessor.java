/*
 * Queue processor that pairs a FileQueue with one BlockedProcessingThread and starts and stops
 * them together. The two-argument constructor also gives the thread the same queue through its
 * setFileQueue. After the no-argument constructor, both the queue and the thread must be set
 * before start, or start fails on a null field.
 */
package net.zalnoren.common.queue;

import net.zalnoren.common.lang.Parameters;

public class BlockedQueueProcessor extends AbstractQueueProcessor {
    private BlockedProcessingThread blockedLoggingThread;
    static Class processingThreadClass;

    public BlockedQueueProcessor() {
    }

    public BlockedQueueProcessor(FileQueue fileQueue, BlockedProcessingThread blockedLoggingThread) {
        super(fileQueue);
        this.setBlockedLoggingThread(blockedLoggingThread);
        // Runs after the setter's null check, so a null thread is reported there rather than
        // failing here.
        this.blockedLoggingThread.setFileQueue(fileQueue);
    }

    public void setBlockedLoggingThread(BlockedProcessingThread blockedLoggingThread) {
        Parameters.checkNullPointer(blockedLoggingThread, processingThreadClass == null
                ? (processingThreadClass = BlockedProcessingThread.class)
                : processingThreadClass, decodeString(""));
        this.blockedLoggingThread = blockedLoggingThread;
    }

    public BlockedProcessingThread getBlockedLoggingThread() {
        return this.blockedLoggingThread;
    }

    public void start() {
        // The queue starts first, launching its reload thread if an interval is set, before the
        // processing thread begins.
        super.start();
        this.blockedLoggingThread.startThread();
    }

    public void stop() {
        // Shutdown runs in reverse order of start: the processing thread stops before the queue's
        // reload thread. onApplicationEvent in the base class calls this when the context closes.
        this.blockedLoggingThread.stopThread();
        this.getFileQueue().stop();
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    // Each character is XORed with a rolling five-value key.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 30;
            }
            // Reversible: applying it to its own output restores the original characters.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
