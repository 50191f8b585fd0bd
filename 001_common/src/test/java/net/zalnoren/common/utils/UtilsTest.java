/*
 * Tests several helpers from the utils package. The counter wraps in both directions. The
 * timestamp id generator builds prefix, formatted time, two-digit counter and suffix, and the test
 * checks it gives distinct ids under concurrent calls. The .NET naming helpers map, shorten and
 * validate names. XStreamUtils round-trips plain objects; adding an implicit collection to its
 * shared default XStream changes every later call that uses it.
 */
package net.zalnoren.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import net.zalnoren.common.exception.InvalidCapitalLetterException;
import net.zalnoren.common.exception.InvalidCharacterException;
import net.zalnoren.common.exception.MaximumNumberExceedException;

import org.junit.jupiter.api.Test;

class UtilsTest {

    /**
     * Outer and Inner have no setters or no-argument constructor logic, so the round trip shows
     * the converter setting fields directly and building a new Inner.
     */
    static class Inner {
        String text;
        int number;
    }

    static class Outer {
        String name;
        Inner inner;
    }

    static class Bag {
        java.util.Collection items = new java.util.LinkedHashSet(java.util.Arrays.asList("a", "b"));
    }

    @Test
    void loopingCounterWrapsBothWays() {
        // From 0, per the asserts, it counts up within 0..2: 1, 2, then wraps to 0; going down
        // from 0 wraps back to 2.
        LoopingCounter counter = new LoopingCounter(0, 0, 2);
        assertEquals(1, counter.increment());
        assertEquals(2, counter.increment());
        assertEquals(0, counter.increment());
        assertEquals(2, counter.decrement());
        assertEquals("2", counter.toString());
    }

    @Test
    void timestampIdGeneratorUsesCallersFormatPrefixAndSuffix() throws Exception {
        // With prefix "ID-", suffix "-X" and pattern "yyyy", an id is "ID-", the four-digit year,
        // a two-digit counter, then "-X".
        TimestampIdGenerator generator = new TimestampIdGenerator("ID-", "-X", "yyyy");
        String first = generator.getId();
        String second = generator.getId();
        String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
        assertTrue(first.matches("ID-" + year + "\\d{2}-X"), first);
        // "ID-" takes indices 0 to 2 and the year 3 to 6, so 7 to 9 is the counter; after 99 the
        // next value is 00, hence the modulo 100.
        int firstCount = Integer.parseInt(first.substring(7, 9));
        int secondCount = Integer.parseInt(second.substring(7, 9));
        assertEquals((firstCount + 1) % 100, secondCount);

        // the counter's 100 values, taken by four threads at once, give 100 different ids
        for (int round = 0; round < 50; round++) {
            java.util.Set<String> ids = java.util.concurrent.ConcurrentHashMap.newKeySet();
            // The barrier releases all four threads together so their getId calls overlap; 4
            // threads times 25 calls use all 100 counter values once.
            java.util.concurrent.CyclicBarrier barrier = new java.util.concurrent.CyclicBarrier(4);
            Thread[] threads = new Thread[4];
            for (int t = 0; t < threads.length; t++) {
                threads[t] = new Thread(() -> {
                    try {
                        barrier.await();
                        for (int i = 0; i < 25; i++) {
                            ids.add(generator.getId());
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
                threads[t].start();
            }
            for (Thread thread : threads) {
                thread.join();
            }
            assertEquals(100, ids.size());
        }
    }

    @Test
    void dotNetNaming() throws Exception {
        // The hyphen and the space both become 'x'; a blank name is refused.
        assertEquals("myxclientx1", DotNetNaming.createClientID("my-client 1"));
        assertThrows(IllegalArgumentException.class, () -> DotNetNaming.createClientID(" "));
        assertEquals("name", DotNetNaming.fromDotNetName("net.space.name"));
        // Passes without an exception; capitals, an underscore, or eleven letters (a ten-character
        // name passes) each give their own exception.
        DotNetNaming.validateEDI("net.abc123");
        assertThrows(InvalidCapitalLetterException.class, () -> DotNetNaming.validateEDI("aBc"));
        assertThrows(InvalidCharacterException.class, () -> DotNetNaming.validateEDI("a_c"));
        assertThrows(MaximumNumberExceedException.class, () -> DotNetNaming.validateEDI("abcdefghijk"));
    }

    @Test
    void xstreamRoundTripThroughImmutableReflectionConverter() {
        Outer outer = new Outer();
        outer.name = "outer";
        outer.inner = new Inner();
        outer.inner.text = "inner";
        outer.inner.number = 7;
        String xml = XStreamUtils.toXML(outer);
        Outer back = (Outer) XStreamUtils.fromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("outer", back.name);
        assertEquals("inner", back.inner.text);
        assertEquals(7, back.inner.number);
        // The read-back object graph is newly built, not the instances that were written.
        assertNotSame(outer.inner, back.inner);

        // This changes the shared default XStream: "items" is written as repeated item elements
        // with no wrapper, for this call and every later one.
        XStreamUtils.getDefaultXStream().addImplicitCollection(Bag.class, "items", "item", String.class);
        String bag = XStreamUtils.toXML(new Bag());
        assertTrue(bag.contains("<item>a</item>") && bag.contains("<item>b</item>"), bag);
        Bag bagBack = (Bag) XStreamUtils.fromXML(new ByteArrayInputStream(bag.getBytes(StandardCharsets.UTF_8)));
        assertEquals(java.util.Arrays.asList("a", "b"), new java.util.ArrayList(bagBack.items));
    }
}
