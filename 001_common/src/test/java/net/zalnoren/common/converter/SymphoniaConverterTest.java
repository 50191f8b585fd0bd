/*
 * Checks SymphoniaConverter with a two-rule definition file written to a temporary directory
 * before each test. Mapped words must be translated. Unmatched input must raise
 * ProcessingException naming the failure. Empty input or an unloadable definition must fail
 * argument checks, and a stopped converter must refuse further conversions.
 */
package net.zalnoren.common.converter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.zalnoren.common.exception.ProcessingException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SymphoniaConverterTest {

    @TempDir
    File dir;

    private SymphoniaConverter converter;

    @BeforeEach
    void load() throws Exception {
        File definition = new File(dir, "definition.map");
        Files.write(definition.toPath(), "hello=bonjour\nworld=monde\n".getBytes(StandardCharsets.UTF_8));
        converter = new SymphoniaConverter(definition.getPath());
    }

    @Test
    void convertsThroughTheDefinition() throws Exception {
        // Each word of the input is mapped on its own, so "hello world" becomes "bonjour monde".
        assertEquals("bonjour monde", converter.convert("hello world"));
        ProcessingException error = assertThrows(ProcessingException.class, () -> converter.convert("nothing"));
        assertTrue(error.getMessage().contains("no rule matches the input"), error.getMessage());
        assertThrows(IllegalArgumentException.class, () -> converter.convert(""));
    }

    @Test
    void refusesADefinitionThatCantBeLoaded() {
        // The definition path points at a file that does not exist, and the constructor is
        // expected to reject it.
        assertThrows(IllegalArgumentException.class, () -> new SymphoniaConverter(new File(dir, "none").getPath(), false));
    }

    @Test
    void globalVariables() {
        converter.setGlobalVarValue("name", "value");
        // A blank name or a blank value is expected to be ignored, so "blank" reads back as null
        // rather than a space.
        converter.setGlobalVarValue(" ", "ignored");
        converter.setGlobalVarValue("blank", " ");
        assertEquals("value", converter.getGlobalVarValue("name"));
        assertNull(converter.getGlobalVarValue("blank"));
    }

    @Test
    void stoppedConversionFails() {
        converter.stopConversion();
        assertThrows(ProcessingException.class, () -> converter.convert("hello"));
    }
}
