/*
 * Applies XSLT stylesheets to XML input streams and returns the output as a dom4j document, a W3C
 * DOM document, or into a caller-supplied Result. An instance compiles one stylesheet into
 * Templates at construction, reading it from a file path or else a classpath resource; its nested
 * resolver sends every href the stylesheet references through that same lookup. Each instance
 * transform builds a fresh Transformer from those Templates and applies the caller's parameters.
 * The static methods instead compile a stylesheet stream on every call, with secure processing
 * enabled and no parameters or resolver.
 */
package net.zalnoren.common.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.zalnoren.common.exception.InitialisationException;
import net.zalnoren.common.exception.TransformationException;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.DocumentResult;

public class XsltTransformer
    {
    
    private static final Log LOG = LogFactory.getLog(XsltTransformer.class);
    
    /**
     * Compiled stylesheet shared by every instance transform call; JAXP Templates may be used from
     * several threads. It is null only after the no-argument constructor.
     */
    private final Templates templates;
    
    public XsltTransformer(final String stylesheetName) throws InitialisationException
        {
        try
            {
            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // The resolver must be set before newTemplates, because xsl:import and xsl:include are
            // resolved while the stylesheet compiles.
            transformerFactory.setURIResolver(new MyURIResolver());
            this.templates = transformerFactory.newTemplates(openSource(stylesheetName));
            LOG.info(decode("") + transformerFactory.getClass() + decode("")
                    + this.templates.getClass());
            }
        catch (final TransformerConfigurationException e)
            {
            // This catch must stay ahead of the TransformerException one, because
            // TransformerConfigurationException is a subclass of it.
            throw new InitialisationException(decode("") + stylesheetName + "", e);
            }
        catch (final TransformerException e)
            {
            throw new InitialisationException(decode("") + stylesheetName + "", e);
            }
        }
    
    /**
     * Leaves templates null, so transform uses an identity Transformer instead of a stylesheet.
     */
    public XsltTransformer() throws InitialisationException
        {
        this.templates = null;
        }
    
    /**
     * Collects the output in a DocumentResult and returns it as a dom4j document.
     */
    public Document transform(final InputStream source, final Map params) throws TransformationException
        {
        final DocumentResult result = new DocumentResult();
        transform(source, params, result);
        return result.getDocument();
        }
    
    public void transform(final InputStream source, final Map params, final Result result) throws TransformationException
        {
        Validate.notNull(source, decode(""));
        Validate.notNull(result, decode(""));
        try
            {
            // without a stylesheet, the source is copied as it is
            final Transformer transformer = this.templates == null ? TransformerFactory.newInstance().newTransformer()
                    : this.templates.newTransformer();
            // A null map means the stylesheet runs with no parameters set.
            if (params != null)
                {
                for (final Iterator iter = params.entrySet().iterator(); iter.hasNext();)
                    {
                    final Map.Entry entry = (Map.Entry)iter.next();
                    final Object paramValue = entry.getValue();
                    // Each key must be a String, or the cast throws ClassCastException, which is
                    // not wrapped in TransformationException. A null value is passed as an empty
                    // string.
                    transformer.setParameter((String)entry.getKey(), paramValue == null ? "" : paramValue);
                    }
                }
            final StreamSource streamSource = new StreamSource(source);
            transformer.transform(streamSource, result);
            }
        catch (final TransformerException e)
            {
            throw new TransformationException(decode(""), e);
            }
        }
    
    /**
     * Looks for a readable file first, with relative names resolved against the working directory.
     * An existing but unreadable file falls through to the classpath lookup.
     */
    private StreamSource openSource(final String name) throws TransformerException
        {
        final File file = new File(name);
        if (file.exists() && file.canRead())
            {
            try
                {
                return new StreamSource(new FileInputStream(file));
                }
            catch (final IOException e)
                {
                // Only the message carries the name here; the IOException is not attached as the
                // cause.
                throw new TransformerException(decode("") + name + "");
                }
            }
        else
            {
            // The name is treated as a resource path from the classpath root.
            final InputStream in = getClass().getClassLoader().getResourceAsStream(name);
            return new StreamSource(in);
            }
        }
    
    public static org.w3c.dom.Document transformAsDOM(final InputStream source, final InputStream stylesheet)
            throws TransformationException
        {
        try
            {
            // Runs the dom4j transform first, then converts the result; only a conversion failure
            // raises DocumentException here.
            return toDOM(transform(source, stylesheet));
            }
        catch (final DocumentException e)
            {
            throw new TransformationException(decode(""), e);
            }
        }
    
    public static Document transform(final InputStream source, final InputStream stylesheet) throws TransformationException
        {
        final DocumentResult result = new DocumentResult();
        transform(source, stylesheet, result);
        return result.getDocument();
        }
    
    /**
     * Compiles the stylesheet again on every call and installs no URI resolver, so imports resolve
     * through the factory default.
     */
    public static void transform(final InputStream source, final InputStream stylesheet, final Result result) throws TransformationException
        {
        Validate.notNull(source, decode(""));
        Validate.notNull(stylesheet, decode(""));
        Validate.notNull(result, decode(""));
        try
            {
            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // Secure processing is switched on only in this static path; the constructor leaves it
            // unset.
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            final StreamSource styleStream = new StreamSource(stylesheet);
            final Transformer transformer = transformerFactory.newTransformer(styleStream);
            final StreamSource streamSource = new StreamSource(source);
            transformer.transform(streamSource, result);
            }
        catch (final TransformerException e)
            {
            throw new TransformationException(decode(""), e);
            }
        }
    
    public static org.w3c.dom.Document toDOM(final Document input)
            throws DocumentException
        {
        return new DOMWriter().write(input);
        }
    
    /** Decodes an encoded string constant by XOR-ing each character with a repeating five-value key. */
    private static String decode(final String text)
        {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            {
            final int key;
            // The key depends on position modulo 5, so positions 0, 5 and 10 share key 23, and
            // position 7 uses 91, the same key as position 2.
            switch (i % 5)
                {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 116;
                    break;
                }
            // XOR is its own inverse, so running a plain string through this method gives its
            // stored form. The method works on characters, never bytes, so each result is still a
            // char.
            chars[i] = (char)(chars[i] ^ key);
            }
        return new String(chars);
        }
    
    /**
     * Declared non-static so resolve can call the enclosing instance's openSource.
     */
    public class MyURIResolver implements URIResolver
        {
        /**
         * The base argument is only logged, never used. Relative hrefs are therefore looked up
         * from the working directory or classpath root, not beside the including stylesheet.
         */
        public Source resolve(final String href, final String base) throws TransformerException
            {
            // The guard keeps the messages from being built when debug logging is off.
            if (LOG.isDebugEnabled())
                {
                LOG.debug(decodeMessage(""));
                LOG.debug(decodeMessage("") + href);
                LOG.debug(decodeMessage("") + base);
                }
            return openSource(href);
            }
        
        /** Decodes an encoded string constant by XOR-ing each character with a repeating five-value key. */
        private String decodeMessage(final String text)
            {
            final char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++)
                {
                final int key;
                // This key table differs from the one in the outer decode, so each stored string
                // can be read only by the routine in the class where it is used.
                switch (i % 5)
                    {
                    case 0:
                        key = 111;
                        break;
                    case 1:
                        key = 93;
                        break;
                    case 2:
                        key = 110;
                        break;
                    case 3:
                        key = 93;
                        break;
                    default:
                        key = 57;
                        break;
                    }
                chars[i] = (char)(chars[i] ^ key);
                }
            return new String(chars);
            }
        }
    }
