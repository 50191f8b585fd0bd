/*
 * Persistent FIFO of LogData in which each entry is serialized into its own file in the queue
 * directory, while a LinkedList of file names holds the order in memory. enqueue writes the file
 * and appends its name. dequeue takes the first name, reads the file back and returns it with its
 * data, leaving the file on disk; files it can't read are moved into the error directory. Names
 * handed out are kept in dequeuedFilenames, so a rescan of the directory doesn't queue them twice.
 * Rescans run at construction and, optionally, from ReloadThread while the list is empty. The name
 * list is the lock for itself and for dequeuedFilenames, and the monitor notified when names are
 * added.
 */
package net.zalnoren.common.queue;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import net.zalnoren.common.exception.ZalnoRenException;
import net.zalnoren.common.io.FileUtils;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileQueue {
    /**
     * FileQueue.class is cached in the static fileQueueClass the first time it is needed.
     */
    private static final Logger logger = LoggerFactory.getLogger(FileQueue.fileQueueClass == null
            ? (FileQueue.fileQueueClass = FileQueue.class)
            : FileQueue.fileQueueClass);
    private File queueDirectory;
    private File errorDirectory;
    /**
     * Created in setQueueDirectory, which the constructor calls first, so it is never null once
     * construction succeeds.
     */
    private LinkedList filenameQueue;
    private Set dequeuedFilenames = new HashSet(); // handed out by dequeue, on disk while they are processed
    /**
     * Milliseconds between rescans. The default 0 means start launches no reload thread, and the
     * setter accepts only values of 10000 or more.
     */
    private long reloadQueueInterval = 0L;
    private FileQueue.ReloadThread reloadThread;
    static Class fileQueueClass;

    public FileQueue(String queueDirectory, String errorDirectory) {
        this.setQueueDirectory(queueDirectory);
        this.setErrorDirectory(errorDirectory);
    }

    public void start() {
        // Without a reload thread, names enter the list only through the initial scan and enqueue.
        if (this.reloadQueueInterval > 0L) {
            this.reloadThread = new ReloadThread();
            this.reloadThread.start();
        }

    }

    public void stop() {
        if (this.reloadThread != null) {
            // stopped is set before the interrupt, so the reload loop, woken from its sleep, sees
            // it and ends.
            this.reloadThread.stopped = true;
            this.reloadThread.interrupt(); // ends its sleep

            try {
                // Waits at most 3 seconds; the reload thread may still be running when this
                // returns.
                this.reloadThread.join(3000L);
            } catch (InterruptedException e) {
                this.reloadThread.stop();
            }
        }

    }

    public void setQueueDirectory(String path) {
        boolean previousFlag = ProcessingThread.flag;
        Validate.notEmpty(path, decodeString(""));
        File f = new File(path);
        // Accepts a path that doesn't exist yet, which mkdirs then creates, or an existing
        // directory; an existing plain file is rejected. Validate.notEmpty has already thrown
        // IllegalArgumentException for a null or empty path.
        if (path != null && (!f.exists() || f.isDirectory())) {
            this.queueDirectory = f;
            f.mkdirs();
            // A fresh list filled from files already in the directory, such as ones left by an
            // earlier run, so they are queued again.
            this.filenameQueue = new LinkedList();
            this.loadQueueFilenames();
            if (ZalnoRenException.a) {
                ProcessingThread.flag = !previousFlag;
            }

        } else {
            throw new IllegalArgumentException(decodeString("") + path + "");
        }
    }

    private void loadQueueFilenames() {
        // Only regular files are listed, so subdirectories are skipped; File.list returns null if
        // the directory can't be read.
        String[] queuedFiles = this.queueDirectory.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return new File(dir, name).isFile();
            }
        });
        synchronized (this.filenameQueue) { // a dequeued file that has left the folder is done with
            // A null listing counts as an empty folder and clears the whole set.
            this.dequeuedFilenames.retainAll(queuedFiles == null ? Collections.EMPTY_LIST : Arrays.asList(queuedFiles));
        }
        if (queuedFiles != null && queuedFiles.length != 0) {
            // Sorting by name fixes the order of a rescan; it matches creation order only as far
            // as the names from FileUtils.createUniqueFile sort that way.
            Arrays.sort(queuedFiles);
            synchronized (this.filenameQueue) {
                for (int i = 0; i < queuedFiles.length; ++i) {
                    // Skipping names still in dequeuedFilenames keeps a file that is being
                    // processed from being handed out again. Names already in the list aren't
                    // checked, which is why ReloadThread calls this only while the list is empty.
                    if (!this.dequeuedFilenames.contains(queuedFiles[i]))
                        this.filenameQueue.add(queuedFiles[i]);
                    if (ProcessingThread.flag) {
                        break;
                    }
                }

                logger.debug(decodeString("") + this.queueDirectory.getAbsolutePath()
                        + decodeString(""));
                // Called once per batch, it wakes at most one thread waiting on the list.
                this.filenameQueue.notify();
            }
        }

    }

    public String getQueueDirectory() {
        return this.queueDirectory.getAbsolutePath();
    }

    public void setErrorDirectory(String path) {
        Validate.notEmpty(path, decodeString(""));
        File f = new File(path);
        if (path != null && (!f.exists() || f.isDirectory())) {
            this.errorDirectory = f;
            f.mkdirs();
        } else {
            throw new IllegalArgumentException(decodeString("") + path + "");
        }
    }

    public String getErrorDirectory() {
        return this.errorDirectory.getAbsolutePath();
    }

    protected LinkedList getFilenameQueue() {
        return this.filenameQueue;
    }

    public long getReloadQueueInterval() {
        return this.reloadQueueInterval;
    }

    public void setReloadQueueInterval(long reloadQueueInterval) {
        // The interval is in milliseconds and anything under 10 seconds is refused: 5000 throws
        // IllegalArgumentException, 10000 is stored.
        if (reloadQueueInterval < 10000L) {
            throw new IllegalArgumentException(decodeString(""));
        } else {
            this.reloadQueueInterval = reloadQueueInterval;
        }
    }

    public void enqueue(LogData logData) {
        Validate.notNull(logData, decodeString(""));

        File f = null;
        // written under the queue's lock, so that a reload can't queue the file before its name is added
        synchronized (this.filenameQueue) {
            try {
                // If the file can't be created, f stays null and nothing is deleted below.
                f = FileUtils.createUniqueFile(this.queueDirectory, null);
                byte[] data = FileUtils.serialize(logData);
                FileUtils.write(data, f);
                logger.info(decodeString("") + logData + decodeString("") + f);
                this.filenameQueue.add(f.getName());
                this.filenameQueue.notify();
            } catch (IOException e) {
                // A failed write is logged and the partial file removed. The entry is not queued,
                // and since nothing is thrown the caller isn't told.
                logger.error(decodeString("") + logData, e);
                if (f != null && !f.delete()) {
                    logger.error(decodeString("") + f + "");
                }
            }
        }

    }

    public LogFileData dequeue() {
        while (true) {
            String filename;
            synchronized (this.filenameQueue) {
                // Returns null instead of waiting when nothing is queued.
                if (this.filenameQueue.isEmpty()) {
                    return null;
                }

                filename = (String) this.filenameQueue.removeFirst();
                // Added under the same lock as the removal, so a concurrent rescan sees the name
                // either still in the list or already in the set, never in neither.
                this.dequeuedFilenames.add(filename);
            }

            // The file is read outside the lock, so enqueue and other dequeue calls aren't held up
            // by disk reads.
            File file = new File(this.queueDirectory, filename);

            try {
                byte[] data = FileUtils.read(file);
                // LogFileData throws FileNotFoundException if the file has gone; that lands in the
                // catch below, like a read or cast failure.
                return new LogFileData(file, (LogData) FileUtils.deserialize(data));
            } catch (Exception e) {
                logger.error(decodeString("") + file.getAbsolutePath()
                        + "", e);
                // The unreadable file keeps its name in the error directory, and the loop moves on
                // to the next name. Its name stays in dequeuedFilenames until a rescan finds the
                // file gone. If the rename fails, the file stays in the queue directory but isn't
                // queued again while its name is in the set.
                File errorFile = file == null ? null : new File(this.errorDirectory, file.getName());
                if (file != null && !file.renameTo(errorFile)) {
                    logger.error(decodeString("") + file
                            + "");
                }
            }
        }
    }

    /**
     * Writes straight into the error directory without the list's lock, since no rescan reads that
     * folder. Returns the new file, or null when writing fails.
     */
    public File saveToErrorQueue(LogData logData) {
        Validate.notNull(logData, decodeString(""));

        File f = null;
        try {
            f = FileUtils.createUniqueFile(this.errorDirectory, null);
            byte[] data = FileUtils.serialize(logData);
            FileUtils.write(data, f);
            logger.info(decodeString("") + logData + decodeString("") + f);
            return f;
        } catch (IOException e) {
            logger.error(decodeString("") + logData, e);
            if (f != null && !f.delete()) {
                logger.error(decodeString("") + f + "");
            }

            return null;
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
                    key = 58;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 78;
            }
            // Decoding and encoding are the same operation here, as XOR with an equal key cancels
            // out.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

    class ReloadThread extends Thread {
        /**
         * volatile, so the write made by stop on another thread is seen by this loop.
         */
        volatile boolean stopped = false;

        public void run() {
            if (FileQueue.this.reloadQueueInterval < 10000L) {
                FileQueue.logger.info(decodeString(""));
            } else {
                FileQueue.logger.info(decodeString(""));

                while (this.isRunning()) {
                    synchronized (FileQueue.this.filenameQueue) {
                        // The emptiness check and the rescan happen in one hold of the lock, so no
                        // enqueue or dequeue runs between them; loadQueueFilenames locks the same
                        // list again, which Java's reentrant monitors allow.
                        if (FileQueue.this.filenameQueue.isEmpty()) {
                            FileQueue.this.loadQueueFilenames();
                        }
                    }

                    try {
                        // A full interval passes between checks, so a file dropped into the folder
                        // is picked up on a later pass, not at once.
                        sleep(FileQueue.this.reloadQueueInterval);
                        continue;
                    } catch (InterruptedException e) {
                        if (!ProcessingThread.flag) {
                            continue;
                        }
                    }

                    return;
                }

            }
        }

        private boolean isRunning() {
            return !this.stopped;
        }

        // Each character is XORed with a rolling five-value key.
        private String decodeString(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 71;
                        break;
                    case 2:
                        key = 65;
                        break;
                    case 3:
                        key = 46;
                        break;
                    default:
                        key = 12;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars);
        }
    }
}
