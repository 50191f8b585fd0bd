/*
 * Tests the file-backed queue of logging events. Files written with FileUtils.serialize are loaded
 * when the queue is built. peek leaves a file in place, poll deletes it, and a file that is not an
 * event is moved to the error directory. archiveToErrorDirectory writes an event there under a
 * given name.
 */
package net.zalnoren.common.logging.log4j;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import net.zalnoren.common.io.FileUtils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingEventQueueTest {

    @TempDir
    File dir;

    /** Writes an event file as the library does. */
    static File putEvent(File queueDirectory, String name, String message) throws Exception {
        queueDirectory.mkdirs();
        // Each event goes into its own serialized file named after the name passed in.
        File file = FileUtils.createUniqueFile(queueDirectory, name);
        FileUtils.serialize(new LoggingEvent(LoggingEventQueueTest.class.getName(), Logger.getLogger("queued"),
                Level.WARN, message, null), file);
        return file;
    }

    @Test
    void loadsPeeksPollsAndMovesUnreadableFiles() throws Exception {
        File queueDirectory = new File(dir, "queue");
        File errorDirectory = new File(dir, "error");
        File first = putEvent(queueDirectory, "1", "first");
        putEvent(queueDirectory, "2", "second");
        // This file cannot be read as an event.
        FileUtils.write("not an event".getBytes(), new File(queueDirectory, "3"));
        LoggingEventQueue queue = new LoggingEventQueue(queueDirectory, errorDirectory);

        // All three files count, including the unreadable one.
        assertEquals(3, queue.size());
        assertEquals("first", queue.peek().getMessage());
        assertEquals(3, queue.size());
        assertTrue(first.exists());
        LoggingEvent polled = queue.poll();
        assertEquals("first", polled.getMessage());
        assertEquals(Level.WARN, polled.getLevel());
        assertFalse(first.exists());
        assertEquals("second", queue.poll().getMessage());
        assertNull(queue.peek());
        assertTrue(queue.isEmpty());
        // Once past the two events, the unreadable file is found in the error directory and the
        // queue is empty.
        assertTrue(new File(errorDirectory, "3").isFile());
        assertNull(queue.poll());

        // The event is written to the error directory under the name given.
        queue.archiveToErrorDirectory(polled, "archived");
        assertEquals("first", ((LoggingEvent) FileUtils.deserialize(new File(errorDirectory, "archived"))).getMessage());
    }
}
