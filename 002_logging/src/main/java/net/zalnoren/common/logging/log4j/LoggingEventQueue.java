package net.zalnoren.common.logging.log4j;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentLinkedQueue;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import net.zalnoren.common.io.FileUtils;

import org.apache.commons.lang.Validate;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A utility class for managing the queue of logging events.
 */
public class LoggingEventQueue {
	
    /** All the logging event files. */
	protected final ConcurrentLinkedQueue fileQueue = new ConcurrentLinkedQueue();
	
	/** The directory that stores all the logging event files. */
	private File queueDirectory;
	
	/** The directory that stores the logging event files that cannot be deserialized. */
	private File errorDirectory;
    
	/**
     * Create an instance.
     *
     * @param errorDir the directory to archive queue files that cannot be deserialized.
     * @param queueDir the directory containing all the queue files.
     *
	 * @throws IOException if failed to access the directory
     */
	public LoggingEventQueue(File queueDir, File errorDir) throws IOException {
        this.setQueueDirectory(queueDir);
        this.setErrorDirectory(errorDir);
        this.initQueue();
	}

    /**
     * @param queueDir The queueDirectory to set.
     * @throws IOException 
     */
    protected void setQueueDirectory(File queueDir) throws IOException {
        Validate.notNull(queueDir, decrypt(""));

        //create the directory if it does not exist
        if (!queueDir.exists()) {
            FileUtils.forceMkdir(queueDir);
        }

        this.queueDirectory = queueDir;
    }

    /**
     * @return Returns the queueDirectory.
     */
    public File getQueueDirectory() {
        return queueDirectory;
    }

    /**
     * @param errorDir The errorDirectory to set.
     * @throws IOException 
     */
    public void setErrorDirectory(File errorDir) throws IOException {
        Validate.notNull(errorDir, decrypt(""));
        
        //create the directory if it does not exist 
        if (!errorDir.exists()) {
            FileUtils.forceMkdir(errorDir);
        }

        this.errorDirectory = errorDir;
    }

    /**
     * @return Returns the errorDirectory.
     */
    public File getErrorDirectory() {
        return errorDirectory;
    }

    /**
     * Initialize the queue.
     */
    protected void initQueue() {
        File[] files = queueDirectory.listFiles(new FilenameFilter() {
           public boolean accept(File dir, String name) {
               File file = new File(dir, name);
               return file.isFile();
           }
        });
        
        if (files == null) {
            return;
        }
        
        if (files.length == 0) {
            return;
        }
        
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            fileQueue.add(files[i]);
        }
    }
	
    /**
     * Enqueue a logging event.
     * 
     * @param event the logging event to enqueue.
     * 
	 * @throws IOException if failed to write the file
     */
    public void enqueue(LoggingEvent event) throws IOException {
        Validate.notNull(event, decrypt(""));
        
    	File file = FileUtils.createUniqueFile(queueDirectory, null);
    	FileUtils.write(FileUtils.serialize(event), file);
    	fileQueue.add(file);
    	LogLog.debug(decrypt("") + event + decrypt("") + file);
    }
    
    /**
     * Poll the head of the queue and remove it. It will return <code>null</code> if the queue is empty.
     * 
     * @return the logging event
     */
    public LoggingEvent poll() {
        File file = (File)fileQueue.poll();
        if (file == null) {
            return null;
        }
        
        return deserializeLoggingEvent(file, true);
    }
    
    /**
     * Peek the head of the queue. It will return <code>null</code> if the queue is empty.
     * 
     * @return the logging event
     */
    public LoggingEvent peek() {
        File file = (File)fileQueue.peek();
        if (file == null) {
            return null;
        }
        
        LoggingEvent loggingEvent = deserializeLoggingEvent(file, false);
        if (loggingEvent == null) {
            fileQueue.poll();
        }
        
        return loggingEvent;
    }
    
    /**
     * Deserialize the file to a logging event. If the file cannot be deserialized, this method will move the
     * file to the {@link #errorDirectory}.
     *  
     * @param file the file that contains the logging event
     * @param deleteFileIfSuccess whether to delete the file after it is deserialized
     * @return the logging event
     */
    protected LoggingEvent deserializeLoggingEvent(File file, boolean deleteFileIfSuccess) {
        LoggingEvent loggingEvent;
        try {
            byte[] bytes = FileUtils.read(file);
            loggingEvent = (LoggingEvent)FileUtils.deserialize(bytes);
            if (deleteFileIfSuccess) {
                file.delete();
            }
        } catch (Exception e) {
            // If failed to deserialize the file, move to error directory.
            LogLog.error(decrypt("") + file.getAbsolutePath() + "", e);
            File errorFile = new File(errorDirectory, file.getName());
            if (!file.renameTo(errorFile)) {
                LogLog.error(decrypt("") + file + "");
            }
            LogLog.warn(decrypt("") + file.getName() + decrypt("") + errorFile);
            loggingEvent = null;
        }
        
        return loggingEvent;
    }
    
    /**
     * Archive the logging event to the error directory.
     * 
     * @param loggingEvent the logging event to archive
     * 
	 * @throws IOException if failed to write the file
     */
    public void archiveToErrorDirectory(LoggingEvent loggingEvent, String fileName) throws IOException {
        Validate.notNull(loggingEvent, decrypt(""));
        
        File file = FileUtils.createUniqueFile(errorDirectory, fileName);
        FileUtils.write(FileUtils.serialize(loggingEvent), file);
        LogLog.warn(decrypt("") + loggingEvent + decrypt("") + file);
    }

    /**
     * @return the queue size
     */
    public int size() {
        return fileQueue.size();
    }
    
    public boolean isEmpty() {
        return fileQueue.isEmpty();
    }

    // Decodes an obfuscated string literal.
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
