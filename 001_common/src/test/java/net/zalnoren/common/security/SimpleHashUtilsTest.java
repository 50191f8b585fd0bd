/*
 * Checks that SimpleHashUtils reverses its own hashing with keys both shorter and longer than the
 * data. The output keeps the input's length and differs from it, and unhash restores it. Null data
 * gives null, while an empty or null key is rejected.
 */
package net.zalnoren.common.security;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SimpleHashUtilsTest {

    @Test
    void hashThenUnhashGivesTheInputBack() {
        byte[] data = "some data to hide".getBytes(StandardCharsets.UTF_8);
        for (String key : new String[] {"k3y", "a key longer than the data it hides"}) {
            SimpleHashUtils utils = new SimpleHashUtils(key.getBytes(StandardCharsets.UTF_8));
            byte[] hashed = utils.hash(data);
            assertEquals(data.length, hashed.length);
            assertFalse(java.util.Arrays.equals(data, hashed));
            assertArrayEquals(data, utils.unhash(hashed));
        }
        SimpleHashUtils utils = new SimpleHashUtils(new byte[] {1});
        assertNull(utils.hash(null));
        assertNull(utils.unhash(null));
        assertThrows(IllegalArgumentException.class, () -> new SimpleHashUtils(new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> new SimpleHashUtils(null));
    }
}
