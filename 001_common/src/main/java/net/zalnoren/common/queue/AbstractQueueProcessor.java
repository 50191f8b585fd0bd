/*
 * Base for queue processors that hand LogData to a FileQueue and tie their lifetime to the Spring
 * context. enqueue and start pass straight through to the queue. Stopping is left to the
 * subclass's stop(), which onApplicationEvent calls when the context closes. The queue must be
 * set, by the constructor or setFileQueue, before enqueue or start, or those calls hit a null
 * field.
 */
package net.zalnoren.common.queue;

import net.zalnoren.common.lang.Parameters;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.web.context.support.WebApplicationObjectSupport;

public abstract class AbstractQueueProcessor extends WebApplicationObjectSupport implements QueueProcessor, ApplicationListener {
    /**
     * Used by every operation here; after the no-argument constructor it stays null until
     * setFileQueue runs.
     */
    private FileQueue fileQueue;
    static Class fileQueueClass;

    public AbstractQueueProcessor() {
    }

    public AbstractQueueProcessor(FileQueue fileQueue) {
        this.setFileQueue(fileQueue);
    }

    public void setFileQueue(FileQueue fileQueue) {
        // FileQueue.class is cached in the static field on first use and passed with the queue to
        // Parameters.checkNullPointer before the field is assigned.
        Parameters.checkNullPointer(fileQueue, fileQueueClass == null ? (fileQueueClass = FileQueue.class)
                : fileQueueClass, decodeString(""));
        this.fileQueue = fileQueue;
    }

    public FileQueue getFileQueue() {
        return this.fileQueue;
    }

    public void enqueue(LogData logData) {
        this.fileQueue.enqueue(logData);
    }

    public void start() {
        this.fileQueue.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
     */
    public void onApplicationEvent(ApplicationEvent event) {
        // Other events, such as a context refresh, are ignored, so only closing the context stops
        // processing.
        if (event instanceof ContextClosedEvent) {
            this.stop();
        }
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
                    key = 114;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 22;
            }
            // XOR with the same key undoes itself, so running the routine twice gives back the
            // input; the output always has the input's length.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
