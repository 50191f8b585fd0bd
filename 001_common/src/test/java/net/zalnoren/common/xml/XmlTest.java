/*
 * Tests the XSLT wrapper and the dom4j helpers. XsltTransformer compiles a stylesheet once in its
 * constructor, so stylesheet errors appear there and input errors at transform time; the static
 * methods take both streams per call and return dom4j or DOM results. Dom4jUtils reads an XPath's
 * text, strictly or quietly. The prefix registry for extension functions keeps static state keyed
 * by namespace URI.
 */
package net.zalnoren.common.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import net.zalnoren.common.exception.InitialisationException;
import net.zalnoren.common.exception.NotFoundException;
import net.zalnoren.common.exception.TransformationException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlTest {

    /**
     * Opening tag only; each stylesheet adds its templates and the closing tag.
     */
    private static final String XSL_HEAD = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>";

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void transformerFromAStylesheetFileWithParameterAndInclude(@TempDir File dir) throws Exception {
        File included = new File(dir, "included.xsl");
        Files.write(included.toPath(), (XSL_HEAD + "<xsl:template name='greet'>Hello</xsl:template></xsl:stylesheet>")
                .getBytes(StandardCharsets.UTF_8));
        File stylesheet = new File(dir, "main.xsl");
        // The include names the other file by its absolute path, so it is found from the main
        // stylesheet; the parameter "who" has no default.
        Files.write(stylesheet.toPath(), (XSL_HEAD + "<xsl:include href='" + included.getAbsolutePath() + "'/>"
                + "<xsl:param name='who'/><xsl:template match='/'><out><xsl:call-template name='greet'/>, "
                + "<xsl:value-of select='$who'/>: <xsl:value-of select='/in'/></out></xsl:template></xsl:stylesheet>")
                .getBytes(StandardCharsets.UTF_8));

        XsltTransformer transformer = new XsltTransformer(stylesheet.getAbsolutePath());
        // The map sets $who, so the output joins the included "Hello", the parameter and the input
        // text: "Hello, World: text".
        Document result = transformer.transform(stream("<in>text</in>"), Collections.singletonMap("who", "World"));
        assertEquals("Hello, World: text", result.getRootElement().getText());

        // The unclosed input fails in transform, and a null parameter map is accepted.
        assertThrows(TransformationException.class, () -> transformer.transform(stream("<in>"), (java.util.Map) null));
        // The no-argument transformer returns the input's content unchanged, so the root text
        // stays "text".
        Document copy = new XsltTransformer().transform(stream("<in>text</in>"), (java.util.Map) null);
        assertEquals("text", copy.getRootElement().getText());
        File broken = new File(dir, "broken.xsl");
        Files.write(broken.toPath(), (XSL_HEAD + "<xsl:template>").getBytes(StandardCharsets.UTF_8));
        // The incomplete stylesheet fails while the constructor compiles it, before any transform.
        assertThrows(InitialisationException.class, () -> new XsltTransformer(broken.getAbsolutePath()));
    }

    @Test
    void staticTransformOfAnXmlStreamWithAStylesheetStream() throws Exception {
        String xsl = XSL_HEAD + "<xsl:template match='/'><out><xsl:value-of select='/in/@v'/></out></xsl:template></xsl:stylesheet>";
        Document document = XsltTransformer.transform(stream("<in v='1'/>"), stream(xsl));
        assertEquals("1", document.getRootElement().getText());
        // Same stylesheet, but the result comes back as a W3C DOM whose root is the "out" element.
        org.w3c.dom.Document dom = XsltTransformer.transformAsDOM(stream("<in v='2'/>"), stream(xsl));
        assertEquals("out", dom.getDocumentElement().getNodeName());
        assertEquals("2", dom.getDocumentElement().getTextContent());
        assertThrows(TransformationException.class, () -> XsltTransformer.transform(stream("<in"), stream(xsl)));
    }

    @Test
    void dom4jStringValues() throws Exception {
        org.dom4j.Element root = DocumentHelper.parseText("<a><b><c>value</c></b></a>").getRootElement();
        // The path is relative to the given element; a path with no match throws, while the quiet
        // variant returns null.
        assertEquals("value", Dom4jUtils.getStringValue(root, "b/c"));
        assertThrows(NotFoundException.class, () -> Dom4jUtils.getStringValue(root, "b/d"));
        assertEquals("value", Dom4jUtils.getStringValueQuietly(root, "//c"));
        assertNull(Dom4jUtils.getStringValueQuietly(root, "b/d"));
    }

    @Test
    void uniquePrefixForAContextWithoutPrefix() {
        // Each namespace gets its own prefix; asking again for the same namespace with another
        // element name returns the prefix already registered.
        String first = XsltExtensionFunctions.getUniquePrefix("urn:test:one", "element");
        String second = XsltExtensionFunctions.getUniquePrefix("urn:test:two", "element");
        assertNotEquals(first, second);
        assertEquals(first, XsltExtensionFunctions.getUniquePrefix("urn:test:one", "other"));
        // The registry is static and lasts for the whole JVM, so the URNs here are chosen not to
        // clash with other tests.
        assertEquals(second, XsltExtensionFunctions.getRegisteredNamespacesMap().get("urn:test:two"));
    }
}
