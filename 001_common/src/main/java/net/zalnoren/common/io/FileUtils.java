/*
 * Static file helpers layered on Apache Commons IO FileUtils: whole-file reads into char or byte
 * arrays, overwrite and append writes, Java serialization to and from files or byte arrays, and
 * collision-avoiding file naming. moveFile validates its arguments, creates the target directory
 * if absent, asks createUniqueFile for a free name and then renames; archiveFile and
 * moveToCurrentErrorFolder both route through it. The two synchronized naming methods share
 * class-level state: getUniqueFilename increments DEFAULT_COUNTER, and createUniqueFile records
 * the last millisecond it used in lastTimeMillis. Null checks pass lazily cached Class objects to
 * Parameters.checkNullPointer.
 */
package net.zalnoren.common.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;

import net.zalnoren.common.lang.Parameters;
import net.zalnoren.common.utils.LoopingCounter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtils extends org.apache.commons.io.FileUtils {

    /**
     * Upper bound on the read chunk size; smaller files get a buffer exactly their own length.
     */
    private static final int BUFFER_SIZE = 4096;
    private static final Log LOG;

    static {
        // The ternary fills the cached fileUtilsClass field on first use, so the logger is keyed
        // on this class.
        LOG = LogFactory.getLog((FileUtils.fileUtilsClass != null ? FileUtils.fileUtilsClass : (FileUtils.fileUtilsClass = FileUtils.class)));
    }

    public FileUtils() {
    }

    /**
     * The target folder path is the file's parent directory plus a separator and a suffix;
     * moveFile creates that folder when it is missing and picks a free name inside it.
     */
    public static void moveToCurrentErrorFolder(File file) throws IOException {
        moveFile(file, new File(file.getParent().concat(File.separator).concat("")));
    }

    public static char[] readChars(File file) throws FileNotFoundException, IOException {  
    	Parameters.checkNullPointer(file, (fileClass != null ? fileClass : (fileClass = File.class) ), "");
		// Missing paths and directories are both reported as FileNotFoundException, with the
		// absolute path appended to the message.
		if (!file.exists() || file.isDirectory()) {
			throw new FileNotFoundException(unscramble("") + file.getAbsolutePath());
		}
		// The size, cast to int, presizes the writer and caps the buffer: a 10000-byte file gets a
		// 4096-char buffer, while a 100-byte file gets a 100-char buffer.
		int length = (int) file.length();
		// An empty file returns a new zero-length array without opening a reader.
		if(length==0){
			return new char[0];
		}
		java.io.FileReader filereader = null;
		java.io.CharArrayWriter chararraywriter = new java.io.CharArrayWriter(length);
		try {
			filereader = new java.io.FileReader(file);
			char buffer[] = new char[length >= BUFFER_SIZE ? BUFFER_SIZE : length]; 
			int count;
			try {
				// Reads until end of stream rather than trusting the length; FileReader decodes
				// with the platform default charset, so the char count can be smaller than the
				// byte length.
				while ((count = filereader.read(buffer, 0, buffer.length)) != -1) {
					chararraywriter.write(buffer, 0, count);
				}
			} finally {
				// Closing a CharArrayWriter keeps its contents, so toCharArray still works after
				// the finally block.
				chararraywriter.close();
			}
		} finally {
			// Close failures are swallowed so they cannot replace the read result or an exception
			// already in flight.
			if (filereader != null) {
				try {
					filereader.close();
				} catch (IOException e) {
				}
			}
		}
		return chararraywriter.toCharArray();
    }

    /**
     * Same checks, empty-file shortcut and chunked loop as readChars, but raw bytes with no
     * decoding, so the result length equals the bytes actually read.
     */
    public static byte[] read(File file) throws FileNotFoundException, IOException {    	
        Parameters.checkNullPointer(file, (fileClass != null ? fileClass : (fileClass = File.class) ), (""));
        if (!file.exists() || file.isDirectory()) {
			throw new FileNotFoundException(unscramble("") + file.getAbsolutePath()); 
        }
        int length = (int) file.length();
        if(length==0){
			return new byte[0];
		}
        java.io.FileInputStream fileinputstream = null;
        java.io.ByteArrayOutputStream bytearrayoutputstream = new java.io.ByteArrayOutputStream(length);
        try {
            fileinputstream = new java.io.FileInputStream(file);
            byte buffer[] = new byte[length >= BUFFER_SIZE ? BUFFER_SIZE : length];
            try {
                int count;
                while ((count = fileinputstream.read(buffer, 0, buffer.length)) != -1) {
                    bytearrayoutputstream.write(buffer, 0, count);
                }
            } finally {
                bytearrayoutputstream.close();
            }
        } finally {
            if (fileinputstream != null) {
                try {
                    fileinputstream.close();
                } catch (Exception e) {
                }
            }
        }
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Append mode keeps the existing content, and FileOutputStream creates the file if it is
     * absent.
     */
    public static void append(byte[] bytes, File file) throws IOException {
        writeBytes(bytes, file, true);
    }

    /**
     * A non-blank name that is not yet a key is recorded in usedFilenames and returned unchanged.
     * Otherwise a candidate is built from the base name, the shared counter and an extension, and
     * the method recurses until a candidate is accepted. Synchronization keeps the map
     * check-and-put and the counter increment from interleaving between callers of this method.
     */
    public static synchronized String getUniqueFilename(Map usedFilenames, String filename, String extensionSource, String defaultFilename) {
        Validate.notNull(usedFilenames, unscramble("")); 
        Validate.notEmpty(extensionSource, unscramble("")); 
        if (net.zalnoren.common.lang.StringUtils.isNotBlank(filename) && !usedFilenames.containsKey(filename)) {
            usedFilenames.put(filename, filename);
            return filename;
        }
        // An empty default falls back to DEFAULT_FILENAME, and a blank filename then starts from
        // that default.
        if (net.zalnoren.common.lang.StringUtils.isEmpty(defaultFilename)) {
            defaultFilename = DEFAULT_FILENAME;
        }
        if (net.zalnoren.common.lang.StringUtils.isBlank(filename)) {
            filename = defaultFilename;
        }
        String baseName = FilenameUtils.getBaseName(filename);
        String extension = FilenameUtils.getExtension(filename);
        // A name without an extension borrows one from the tail of extensionSource, taken by
        // substringAfterLast.
        if (net.zalnoren.common.lang.StringUtils.isBlank(extension)) {
            extension = net.zalnoren.common.lang.StringUtils.substringAfterLast(extensionSource, "");
        }
        // The counter is incremented before every candidate, and its string form sits between the
        // base name and the extension.
        DEFAULT_COUNTER.increment();
        filename = baseName + DEFAULT_COUNTER + "" + extension;
        return getUniqueFilename(usedFilenames, filename, extensionSource, defaultFilename);
    }

    /**
     * The debug line is written only after the move has succeeded, because moveFile throws on any
     * failure.
     */
    public static void archiveFile(File directory, File file) throws IOException {
        moveFile(file, directory);
        if (LOG.isDebugEnabled()) {
            LOG.debug(file + unscramble("") + directory);
        }
    }

    /**
     * Shared by write and append; the flag decides whether the file is truncated or extended, and
     * the stream is closed even if the write throws.
     */
    private static void writeBytes(byte[] bytes, File file, boolean append) throws IOException {
        Parameters.checkNullPointer(bytes, (byteArrayClass != null ? byteArrayClass : (byteArrayClass = byte[].class) ), (unscramble("")));
        Parameters.checkNullPointer(file, (fileClass != null ? fileClass : (fileClass = File.class) ), (""));
        java.io.FileOutputStream fileoutputstream = new java.io.FileOutputStream(file.getAbsolutePath(), append);
        try {
            fileoutputstream.write(bytes);
        } finally {
            fileoutputstream.close();
        }
    }

    /**
     * Same existence check as read; the stream is closed in finally even when deserialization
     * fails.
     */
    public static Object deserialize(File file) throws IOException, ClassNotFoundException { 
        Parameters.checkNullPointer(file, (fileClass != null ? fileClass : (fileClass = File.class) ), (""));
        if (!file.exists() || file.isDirectory()) {
            throw new FileNotFoundException(unscramble("") + file.getAbsolutePath()); 
        }
        java.io.FileInputStream fileinputstream = new java.io.FileInputStream(file);
        try {
            return readObject(fileinputstream);
        } finally {
            fileinputstream.close();
        }
    }

    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        Parameters.checkNullPointer(bytes, (byteArrayClass != null ? byteArrayClass : (byteArrayClass = byte[].class) ), (unscramble("")));
        java.io.ByteArrayInputStream bytearrayinputstream = new java.io.ByteArrayInputStream(bytes);
        Object obj = readObject(bytearrayinputstream);
        bytearrayinputstream.close();
        return obj;
    }

    /**
     * Returns a File that did not exist when it was checked but does not create it. Synchronized
     * so concurrent callers of this method are not handed the same name.
     */
    public static synchronized File createUniqueFile(File directory, String filename) throws FileNotFoundException {
        Parameters.checkNullPointer(directory, (fileClass != null ? fileClass : (fileClass = File.class) ), (unscramble("")));
        if (!directory.exists()) {
        	throw new FileNotFoundException(unscramble("") + directory.getAbsolutePath()); 
        }
        File uniqueFile = null;
        if (filename == null || filename.trim().equals(EMPTY_TEXT)) {
            // Name the file after the current time, waiting for a new millisecond if needed
            while (true) {
                long now = System.currentTimeMillis();
                // Comparing against lastTimeMillis stops two calls in the same millisecond from
                // reusing a timestamp; the loop spins until the clock moves and the formatted name
                // is free.
                if (now != lastTimeMillis) {
                    lastTimeMillis = now;
                    uniqueFile = new File(directory,DateFormatUtils.format(now,unscramble("")));
                    if (!uniqueFile.exists()) {
                        break;
                    }
                }
            }
        } else {
            uniqueFile = new File(directory, filename);
            if (!uniqueFile.exists()) {
                return uniqueFile;
            }
            // A trailing dot or no dot means no extension: data.txt splits into data and .txt,
            // while data. stays whole as the base name.
            int dot = filename.lastIndexOf('.');
            String baseName = dot == -1 || dot == filename.length() - 1 ? filename : filename.substring(0, dot);
            String extension = dot == -1 || dot == filename.length() - 1 ? EMPTY_TEXT : filename.substring(dot);
            // Numbering starts at 2 and rises until a name is free, so with data.txt taken the
            // candidates are built from data, 2 and .txt, then from data, 3 and .txt.
            int number = 2;
            do {
                uniqueFile = new File(directory, baseName + EMPTY_TEXT + number++ + "" + extension);
            } while (uniqueFile.exists());
        }
        return uniqueFile;
    }

    /**
     * Character counterpart of writeBytes; FileWriter encodes with the platform default charset.
     */
    private static void writeChars(char[] chars, File file, boolean append) throws IOException {
        Parameters.checkNullPointer(chars, (charArrayClass != null ? charArrayClass : (charArrayClass = char[].class) ), (unscramble("")));
        Parameters.checkNullPointer(file, (fileClass != null ? fileClass : (fileClass = File.class) ), (""));
        java.io.FileWriter filewriter = new java.io.FileWriter(file.getAbsolutePath(), append);
        try {
            filewriter.write(chars);
        } finally {
            filewriter.close();
        }
    }

    public static void append(char chars[], File file) throws IOException {
        writeChars(chars, file, true);
    }

    /**
     * Keeps the source file's own name as the requested target name.
     */
    public static void moveFile(File file, File directory) throws IOException {
        moveFile(file, directory, file.getName());
    }

    public static void moveFile(File file, File directory, String filename) throws IOException {
        Validate.notNull(file, unscramble("")); 
        Validate.notNull(directory, unscramble("")); 
        Validate.notNull(filename, unscramble("")); 
        // mkdir creates only the last path level; if it does not create the directory,
        // createUniqueFile then throws FileNotFoundException. An existing non-directory at that
        // path is rejected here.
        if (!directory.exists()) {
            directory.mkdir();
        } else if (!directory.isDirectory()) {
            throw new IOException(unscramble("") + directory.getAbsolutePath()); 
        }
        File target = createUniqueFile(directory, filename);
        // renameTo reports failure by returning false, which becomes an IOException naming both
        // source and target.
        if (!file.renameTo(target)) {
            throw new IOException(unscramble("") + file.getAbsolutePath() + unscramble("") + target.getAbsolutePath()); 
        }
    }

    /**
     * Closing a ByteArrayOutputStream leaves its buffer intact, so toByteArray returns all the
     * written bytes.
     */
    public static byte[] serialize(Object obj) throws IOException, NotSerializableException {
        java.io.ByteArrayOutputStream bytearrayoutputstream = new java.io.ByteArrayOutputStream();
        writeObject(obj, bytearrayoutputstream);
        bytearrayoutputstream.close();
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Objects that do not implement Serializable are rejected before any bytes are written. A
     * nested unserializable field is rethrown with the top-level class name prefixed to the
     * original message. A null obj fails the instanceof test, and getClass then throws
     * NullPointerException.
     */
    private static void writeObject(Object obj, OutputStream outputstream) throws IOException, NotSerializableException {
        if (!(obj instanceof Serializable)) {
            throw new NotSerializableException(unscramble("") + obj.getClass().getName() + unscramble(""));
        }
        // The caller owns the underlying stream and closes it.
        ObjectOutput objectoutput = new ObjectOutputStream(outputstream);
        try {
            objectoutput.writeObject(obj);
        } catch (NotSerializableException e) {
            throw new NotSerializableException(obj.getClass().getName() + unscramble("") + e.getMessage());
        }
    }

    /**
     * Creates or truncates the file before writeObject runs, so a rejected object leaves the file
     * empty.
     */
    public static void serialize(Object obj, File file) throws IOException, NotSerializableException {
        Parameters.checkNullPointer(file, (fileClass != null ? fileClass : (fileClass = File.class) ), (""));
        java.io.FileOutputStream fileoutputstream = new java.io.FileOutputStream(file);
        try {
            writeObject(obj, fileoutputstream);
        } finally {
            fileoutputstream.close();
        }
    }

    private static Object readObject(InputStream inputstream) throws ClassNotFoundException, IOException {
        // A new ObjectInputStream reads the stream header first, so the input must begin with a
        // serialization header such as the one writeObject produces.
        return (new ObjectInputStream(inputstream)).readObject();
    }

    public static void write(byte bytes[], File file) throws IOException {
        writeBytes(bytes, file, false);
    }

    public static void write(char chars[], File file) throws IOException {
        writeChars(chars, file, false);
    }

    /**
     * Decoded through readChars, so the platform default charset applies.
     */
    public static String readString(File file) throws FileNotFoundException, IOException {
        return new String(readChars(file));
    }

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError with the original
     * exception as its cause.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }

    // Decodes an obfuscated string by XOR-ing each character with a repeating five-value key.
    private static String unscramble(String s) {
        char[] ac = s.toCharArray();
        int i = 0;
        if (ac.length > 0) do {
            int key;
            // The key position cycles with i modulo 5, so the sixth character reuses the first
            // key.
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 38;
                    break;
            }
            ac[i] = (char) (ac[i] ^ key);
            i++;
        } while (i < ac.length);
        return new String(ac);
    }

    public static final String ERROR_ARCHIVE_FOLDER_NAME = "";
    private static final String EMPTY_TEXT = "";
    public static final String DEFAULT_FILENAME = "";
    /**
     * Shared across all getUniqueFilename calls and all maps, so suffix numbers are not reset per
     * map; it is public, so other code can advance it too.
     */
    public static final LoopingCounter DEFAULT_COUNTER = new LoopingCounter();
    /**
     * The last millisecond used for time-based names; it is read and written only inside the
     * synchronized createUniqueFile.
     */
    private static long lastTimeMillis;
    /**
     * Lazily cached Class objects used for the logger lookup and as the type arguments of the null
     * checks.
     */
    static Class fileUtilsClass;
    static Class byteArrayClass;
    static Class charArrayClass;
    static Class fileClass;
    public static boolean flag;
}
