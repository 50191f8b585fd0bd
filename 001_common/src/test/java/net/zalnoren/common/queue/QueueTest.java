/*
 * Checks FileQueue and its processors using queue files of serialized items and a handler scripted
 * to return preset codes. FileQueue must dequeue in name order and move unreadable files to the
 * error directory. Its reload thread must find files added later. The blocked processor must retry
 * while the handler fails, mail at the error threshold and on recovery, and stop on context close.
 * The non-blocked processor must drain both its queues.
 */
package net.zalnoren.common.queue;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import net.zalnoren.common.io.FileUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

class QueueTest {

    @TempDir
    File dir;

    static class Item implements LogData {
        final String text;

        Item(String text) {
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }

    /** Answers each log call with the next code of its list (0 once the list is used up) and records the items. */
    static class Handler implements LogDataHandler {
        /**
         * Codes are consumed one per log call, in order; log is synchronized because processing
         * threads call it while the test reads the records.
         */
        final LinkedList<Integer> codes;
        final List<String> logged = Collections.synchronizedList(new ArrayList<String>());

        Handler(Integer... codes) {
            this.codes = new LinkedList<>(Arrays.asList(codes));
        }

        public synchronized int log(LogData logData) {
            logged.add(logData.toString());
            // A return of 0 counts as success here: files are removed only once their call gets 0.
            return codes.isEmpty() ? 0 : codes.removeFirst();
        }
    }

    /**
     * Each call creates one queue entry, a file with a free name holding a serialized Item.
     */
    private File put(String directory, String name, String text) throws Exception {
        File queue = new File(dir, directory);
        queue.mkdirs();
        File file = FileUtils.createUniqueFile(queue, name);
        FileUtils.serialize(new Item(text), file);
        return file;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about five seconds, then asserts so a timeout
        // fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    @Test
    void fileQueueDequeuesInNameOrderAndMovesUnreadableFiles() throws Exception {
        put("queue", "b", "second");
        put("queue", "a", "first");
        // "a2" sorts between the valid files but holds raw text, so dequeue must move it to the
        // error directory and go on to "b".
        FileUtils.write("not serialized".getBytes(), new File(dir, "queue/a2"));
        FileQueue queue = new FileQueue(path("queue"), path("error"));

        LogFileData first = queue.dequeue();
        assertEquals("first", first.getLogData().toString());
        assertEquals(new File(dir, "queue/a"), first.getFile());
        assertEquals("second", queue.dequeue().getLogData().toString());
        assertTrue(new File(dir, "error/a2").isFile());
        assertNull(queue.dequeue());
        // 9999 is rejected here, while the other tests set 10000.
        assertThrows(IllegalArgumentException.class, () -> queue.setReloadQueueInterval(9999));
        // A regular file is refused as the queue directory.
        assertThrows(IllegalArgumentException.class, () -> new FileQueue(first.getFile().getPath(), path("error")));
    }

    @Test
    void reloadThreadPicksUpFilesThatAppearLaterButNotTheOneInProcess() throws Exception {
        put("queue", "early", "early");
        FileQueue queue = new FileQueue(path("queue"), path("error"));
        queue.setReloadQueueInterval(10000);
        assertEquals("early", queue.dequeue().getLogData().toString());
        put("queue", "late", "late");
        queue.start();
        try {
            waitFor(() -> !queue.getFilenameQueue().isEmpty());
            assertEquals("late", queue.dequeue().getLogData().toString());
            // "early" was dequeued before the reload thread started, so it must not be queued
            // again.
            assertNull(queue.dequeue());
        } finally {
            queue.stop();
        }
    }

    @Test
    void blockedProcessorRetriesAndMailsAtThresholdAndOnRecovery() throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            File fine = put("queue", "1", "fine");
            File failing = put("queue", "2", "failing");
            // "fine" gets 0 at once; "failing" gets 1 and 5 before a final 0, four log calls in
            // all.
            Handler handler = new Handler(0, 1, 5, 0);
            BlockedProcessingThread thread = new BlockedProcessingThread("blocked", handler);
            // With a threshold of 2 the second failure sends the first mail, whose body ends with
            // the count and item; recovery sends the second.
            thread.setErrorNotificationThreshold(2);
            thread.setErrorRetryInterval(5);
            thread.setExtendedErrorRetryInterval(5);
            JavaMailSenderImpl sender = new JavaMailSenderImpl();
            sender.setHost("127.0.0.1");
            sender.setPort(smtp.getSmtp().getPort());
            thread.setMailSender(sender);
            SimpleMailMessage template = new SimpleMailMessage();
            template.setFrom("queue@localhost");
            template.setTo("admin@localhost");
            template.setSubject("queue");
            thread.setMailMessage(template);
            FileQueue queue = new FileQueue(path("queue"), path("error"));
            queue.setReloadQueueInterval(10000);
            BlockedQueueProcessor processor = new BlockedQueueProcessor(queue, thread);

            // Stopping before the thread was started throws IllegalThreadStateException.
            assertThrows(IllegalThreadStateException.class, () -> thread.stopThread());
            processor.start();
            // The failing file goes only after the final success, so both conditions are awaited
            // together.
            waitFor(() -> handler.logged.size() == 4 && !failing.exists());
            assertEquals(Arrays.asList("fine", "failing", "failing", "failing"), handler.logged);
            assertFalse(fine.exists());

            assertTrue(smtp.waitForIncomingEmail(5000, 2));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(2, mails.length);
            assertEquals("queue", mails[0].getSubject());
            assertTrue(GreenMailUtil.getBody(mails[0]).endsWith("2failing"));
            assertTrue(GreenMailUtil.getBody(mails[1]).endsWith("failing"));

            processor.onApplicationEvent(new ContextClosedEvent(new GenericApplicationContext()));
            thread.getThread().join(2000);
            assertFalse(thread.getThread().isAlive());
            // No live thread may be a FileQueue.ReloadThread, so closing the context must end the
            // queue's reload thread too.
            assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof FileQueue.ReloadThread));
        } finally {
            smtp.stop();
        }
    }

    @Test
    void nonBlockedProcessorLogsBothQueues() throws Exception {
        File direct = put("queue", "1", "direct");
        File pended = put("pending", "1", "pended");
        // An empty code list makes every log call return 0, so each item succeeds on its first
        // call.
        Handler handler = new Handler();
        NonBlockedProcessingThread nonBlocked = new NonBlockedProcessingThread("nonBlocked", handler);
        PendedProcessingThread pending = new PendedProcessingThread("pended", handler);
        NonBlockedQueueProcessor processor = new NonBlockedQueueProcessor(new FileQueue(path("queue"), path("error")),
                new FileQueue(path("pending"), path("error")), nonBlocked, pending);
        processor.start();
        waitFor(() -> handler.logged.size() == 2 && !direct.exists() && !pended.exists());
        assertTrue(handler.logged.containsAll(Arrays.asList("direct", "pended")));
        processor.stop();
        nonBlocked.getThread().join(2000);
        pending.getThread().join(2000);
        assertFalse(nonBlocked.getThread().isAlive() || pending.getThread().isAlive());
    }
}
