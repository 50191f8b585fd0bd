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

    private static final int BUFFER_SIZE = 4096;
    private static final Log LOG;

    static {
        LOG = LogFactory.getLog((FileUtils.fileUtilsClass != null ? FileUtils.fileUtilsClass : (FileUtils.fileUtilsClass = FileUtils.class)));
    }

    public FileUtils() {
    }

    public static void moveToCurrentErrorFolder(File file) throws IOException {
        moveFile(file, new File(file.getParent().concat(File.separator).concat("")));
    }

    public static char[] readChars(File file) throws FileNotFoundException, IOException {  
    	Parameters.checkNullPointer(file, (fileClass != null ? fileClass : (fileClass = File.class) ), "");
		if (!file.exists() || file.isDirectory()) {
			throw new FileNotFoundException(unscramble("") + file.getAbsolutePath());
		}
		int i = (int) file.length();
		if(i==0){
			return new char[0];
		}
		java.io.FileReader filereader = null;
		java.io.CharArrayWriter chararraywriter = new java.io.CharArrayWriter(i);
		try {
			filereader = new java.io.FileReader(file);
			char ac[] = new char[i >= BUFFER_SIZE ? BUFFER_SIZE : i]; 
			int l;
			try {
				while ((l = filereader.read(ac, 0, ac.length)) != -1) {
					chararraywriter.write(ac, 0, l);
				}
			} finally {
				chararraywriter.close();
			}
		} finally {
			if (filereader != null) {
				try {
					filereader.close();
				} catch (IOException ioexception) {
				}
			}
		}
		return chararraywriter.toCharArray();
    }

    public static byte[] read(File file) throws FileNotFoundException, IOException {    	
        Parameters.checkNullPointer(file, (fileClass != null ? fileClass : (fileClass = File.class) ), (""));
        if (!file.exists() || file.isDirectory()) {
			throw new FileNotFoundException(unscramble("") + file.getAbsolutePath()); 
        }
        int j = (int) file.length();
        if(j==0){
			return new byte[0];
		}
        java.io.FileInputStream fileinputstream = null;
        java.io.ByteArrayOutputStream bytearrayoutputstream = new java.io.ByteArrayOutputStream(j);
        try {
            fileinputstream = new java.io.FileInputStream(file);
            byte abyte0[] = new byte[j >= BUFFER_SIZE ? BUFFER_SIZE : j];
            try {
                int i;
                while ((i = fileinputstream.read(abyte0, 0, abyte0.length)) != -1) {
                    bytearrayoutputstream.write(abyte0, 0, i);
                }
            } finally {
                bytearrayoutputstream.close();
            }
        } finally {
            if (fileinputstream != null) {
                try {
                    fileinputstream.close();
                } catch (Exception exception) {
                }
            }
        }
        return bytearrayoutputstream.toByteArray();
    }

    public static void append(byte[] abyte0, File file) throws IOException {
        writeBytes(abyte0, file, true);
    }

    public static synchronized String getUniqueFilename(Map map, String s, String s1, String s2) {
        Validate.notNull(map, unscramble("")); 
        Validate.notEmpty(s1, unscramble("")); 
        if (net.zalnoren.common.lang.StringUtils.isNotBlank(s) && !map.containsKey(s)) {
            map.put(s, s);
            return s;
        }
        if (net.zalnoren.common.lang.StringUtils.isEmpty(s2)) {
            s2 = DEFAULT_FILENAME;
        }
        if (net.zalnoren.common.lang.StringUtils.isBlank(s)) {
            s = s2;
        }
        String baseName = FilenameUtils.getBaseName(s);
        String extension = FilenameUtils.getExtension(s);
        if (net.zalnoren.common.lang.StringUtils.isBlank(extension)) {
            extension = net.zalnoren.common.lang.StringUtils.substringAfterLast(s1, "");
        }
        DEFAULT_COUNTER.increment();
        s = baseName + DEFAULT_COUNTER.toString();
        s = s + "" + extension;
        return getUniqueFilename(map, s, s1, s2);
    }

    public static void archiveFile(File file, File file1) throws IOException {
        moveFile(file1, file);
        if (LOG.isDebugEnabled()) {
            LOG.debug(file1 + unscramble("") + file);
        }
    }

    private static void writeBytes(byte[] abyte0, File file, boolean flag) throws IOException {
        Parameters.checkNullPointer(abyte0, (byteArrayClass != null ? byteArrayClass : (byteArrayClass = byte[].class) ), (unscramble("")));
        Parameters.checkNullPointer(file, (fileClass != null ? fileClass : (fileClass = File.class) ), (""));
        java.io.FileOutputStream fileoutputstream = new java.io.FileOutputStream(file.getAbsolutePath(), flag);
        try {
            fileoutputstream.write(abyte0);
        } finally {
            fileoutputstream.close();
        }
    }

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

    public static Object deserialize(byte[] abyte0) throws IOException, ClassNotFoundException {
        Parameters.checkNullPointer(abyte0, (byteArrayClass != null ? byteArrayClass : (byteArrayClass = byte[].class) ), (unscramble("")));
        java.io.ByteArrayInputStream bytearrayinputstream = new java.io.ByteArrayInputStream(abyte0);
        Object obj = readObject(bytearrayinputstream);
        bytearrayinputstream.close();
        return obj;
    }

    public static synchronized File createUniqueFile(File file, String s) throws FileNotFoundException {
        Parameters.checkNullPointer(file, (fileClass != null ? fileClass : (fileClass = File.class) ), (unscramble("")));
        if (!file.exists()) {
        	throw new FileNotFoundException(unscramble("") + file.getAbsolutePath()); 
        }
        java.io.File file1 = null;
        if (s == null || s.trim().equals(EMPTY_TEXT)) {
            // Name the file after the current time, waiting for a new millisecond if needed
            while (true) {
                long l = System.currentTimeMillis();
                if (l != lastTimeMillis) {
                    lastTimeMillis = l;
                    file1 = new File(file,DateFormatUtils.format(l,unscramble("")));
                    if (!file1.exists()) {
                        break;
                    }
                }
            }
        } else {
            file1 = new File(file, s);
            if (!file1.exists()) {
                return file1;
            }
            int i = s.lastIndexOf('.');
            String s1 = i == -1 || i == s.length() - 1 ? s : s.substring(0, i);
            String s2 = i == -1 || i == s.length() - 1 ? EMPTY_TEXT : s.substring(i);
            int j = 2;
            do {
                file1 = new File(file, s1 + EMPTY_TEXT + j++ + "" + s2);
            } while (file1.exists());
        }
        return file1;
    }

    private static void writeChars(char[] ac, File file, boolean flag) throws IOException {
        Parameters.checkNullPointer(ac, (charArrayClass != null ? charArrayClass : (charArrayClass = char[].class) ), (unscramble("")));
        Parameters.checkNullPointer(file, (fileClass != null ? fileClass : (fileClass = File.class) ), (""));
        java.io.FileWriter filewriter = new java.io.FileWriter(file.getAbsolutePath(), flag);
        try {
            filewriter.write(ac);
        } finally {
            filewriter.close();
        }
    }

    public static void append(char ac[], File file) throws IOException {
        writeChars(ac, file, true);
    }

    public static void moveFile(File file, File file1) throws IOException {
        moveFile(file, file1, file.getName());
    }

    public static void moveFile(File file, File file1, String s) throws IOException {
        Validate.notNull(file, unscramble("")); 
        Validate.notNull(file1, unscramble("")); 
        Validate.notNull(s, unscramble("")); 
        if (!file1.exists()) {
            file1.mkdir();
        } else if (!file1.isDirectory()) {
            throw new IOException(unscramble("") + file1.getAbsolutePath()); 
        }
        java.io.File file2 = createUniqueFile(file1, s);
        if (!file.renameTo(file2)) {
            throw new IOException(unscramble("") + file.getAbsolutePath() + unscramble("") + file2.getAbsolutePath()); 
        }
    }

    public static byte[] serialize(Object obj) throws IOException, NotSerializableException {
        java.io.ByteArrayOutputStream bytearrayoutputstream = new java.io.ByteArrayOutputStream();
        writeObject(obj, bytearrayoutputstream);
        bytearrayoutputstream.close();
        return bytearrayoutputstream.toByteArray();
    }

    private static void writeObject(Object obj, OutputStream outputstream) throws IOException, NotSerializableException {
        if (!(obj instanceof Serializable)) {
            throw new NotSerializableException(unscramble("") + obj.getClass().getName() + unscramble(""));
        }
        ObjectOutput objectoutput = new ObjectOutputStream(outputstream);
        try {
            objectoutput.writeObject(obj);
        } catch (NotSerializableException notserializableexception) {
            throw new NotSerializableException(obj.getClass().getName() + unscramble("") + notserializableexception.getMessage());
        }
    }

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
        return (new ObjectInputStream(inputstream)).readObject();
    }

    public static void write(byte abyte0[], File file) throws IOException {
        writeBytes(abyte0, file, false);
    }

    public static void write(char ac[], File file) throws IOException {
        writeChars(ac, file, false);
    }

    public static String readString(File file) throws FileNotFoundException, IOException {
        return new String(readChars(file));
    }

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
    public static final LoopingCounter DEFAULT_COUNTER = new LoopingCounter();
    private static long lastTimeMillis;
    static Class fileUtilsClass;
    static Class byteArrayClass;
    static Class charArrayClass;
    static Class fileClass;
    public static boolean flag;
}
