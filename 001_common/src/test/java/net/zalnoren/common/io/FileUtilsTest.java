/*
 * Checks the FileUtils helpers on files in a per-test temporary directory. They cover byte and
 * char writing, appending and reading, Java serialization to byte arrays and files, and naming,
 * moving and archiving files. Failure cases are pinned down too. Null arguments raise
 * NullPointerException. Missing files, and directories read as files, raise FileNotFoundException.
 * Objects that don't implement Serializable raise NotSerializableException even when nested in a
 * list.
 */
package net.zalnoren.common.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @TempDir
    File dir;

    @Test
    void writesAppendsAndReadsBytesAndChars() throws Exception {
        File bytes = new File(dir, "bytes.bin");
        FileUtils.write(new byte[] {1, 2}, bytes);
        FileUtils.append(new byte[] {3}, bytes);
        assertArrayEquals(new byte[] {1, 2, 3}, FileUtils.read(bytes));

        File chars = new File(dir, "chars.txt");
        FileUtils.write("hello".toCharArray(), chars);
        FileUtils.append(" world".toCharArray(), chars);
        assertArrayEquals("hello world".toCharArray(), FileUtils.readChars(chars));
        assertEquals("hello world", FileUtils.readString(chars));

        // Writing zero bytes must still create a file, read back as an empty array.
        File empty = new File(dir, "empty");
        FileUtils.write(new byte[0], empty);
        assertEquals(0, FileUtils.read(empty).length);
    }

    @Test
    void rejectsNullAndMissingFiles() {
        assertThrows(NullPointerException.class, () -> FileUtils.read(null));
        assertThrows(NullPointerException.class, () -> FileUtils.write((byte[]) null, new File(dir, "x")));
        assertThrows(FileNotFoundException.class, () -> FileUtils.read(new File(dir, "missing")));
        assertThrows(FileNotFoundException.class, () -> FileUtils.readString(dir));
        assertThrows(FileNotFoundException.class, () -> FileUtils.deserialize(new File(dir, "missing")));
    }

    @Test
    void serializesToBytesAndFiles() throws Exception {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b"));
        assertEquals(list, FileUtils.deserialize(FileUtils.serialize(list)));

        File file = new File(dir, "list.ser");
        FileUtils.serialize(list, file);
        assertEquals(list, FileUtils.deserialize(file));

        assertThrows(NotSerializableException.class, () -> FileUtils.serialize(new Object()));
        // The ArrayList itself is serializable, so the failure comes from the plain Object inside
        // it.
        ArrayList<Object> holder = new ArrayList<>();
        holder.add(new Object());
        assertThrows(NotSerializableException.class, () -> FileUtils.serialize(holder, new File(dir, "bad")));
    }

    @Test
    void createsUniqueFilesAndMovesAndArchives() throws Exception {
        File first = FileUtils.createUniqueFile(dir, "data.txt");
        assertEquals(new File(dir, "data.txt"), first);
        FileUtils.write("1".getBytes(), first);
        // The first name is now taken by an existing file, so a second name must be chosen,
        // keeping stem and extension, without creating that file.
        File second = FileUtils.createUniqueFile(dir, "data.txt");
        assertNotEquals(first, second);
        assertFalse(second.exists());
        assertTrue(second.getName().startsWith("data") && second.getName().endsWith(".txt"));
        // A parent directory that doesn't exist gives FileNotFoundException rather than being
        // created.
        assertThrows(FileNotFoundException.class, () -> FileUtils.createUniqueFile(new File(dir, "none"), "a"));

        File target = new File(dir, "moved");
        // The target does not exist yet, and the file is expected to end up inside it under its
        // own name.
        FileUtils.moveFile(first, target);
        assertFalse(first.exists());
        assertEquals("1", FileUtils.readString(new File(target, "data.txt")));

        File other = new File(dir, "data.txt");
        FileUtils.write("2".getBytes(), other);
        // Archiving must place the second data.txt beside the first in the target without
        // overwriting it, hence two entries.
        FileUtils.archiveFile(target, other);
        assertFalse(other.exists());
        assertEquals(2, target.list().length);
    }

    @Test
    void givesUniqueFilenames() {
        Map<String, String> taken = new HashMap<>();
        // The map records names already given out; the first request returns the name unchanged
        // and adds it, so the repeat gets another name with the same stem.
        assertEquals("report.txt", FileUtils.getUniqueFilename(taken, "report.txt", "text/plain", "default"));
        String next = FileUtils.getUniqueFilename(taken, "report.txt", "text/plain", "default");
        assertNotEquals("report.txt", next);
        assertTrue(next.startsWith("report"), next);
        assertEquals(2, taken.size());
        // An empty content type is rejected.
        assertThrows(IllegalArgumentException.class, () -> FileUtils.getUniqueFilename(taken, "a", "", "b"));
    }
}
