/*
 * Serializes objects to XML and reads them back through one lazily built, shared XStream instance,
 * so every call uses the same registered converters. fromXML closes any non-null stream it is
 * given, whether parsing succeeds or fails.
 */
package net.zalnoren.common.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.core.JVM;

import java.io.IOException;
import java.io.InputStream;

/**
 * XStreamUtils
 */
public class XStreamUtils {

	/**
	 * Null until the first call to getDefaultXStream builds it; it is never reset afterwards.
	 */
	private static XStream xStream;

	/**
	 * to Xml
	 * 
	 * @param obj Object
	 */
	public static String toXML(Object obj) {
		return getDefaultXStream().toXML(obj);
	}

	/**
	 * Object From XSteam
	 * 
	 * @param xmlInputStream InputStream
	 */
	public static Object fromXML(InputStream xmlInputStream) {
		try {
			return getDefaultXStream().fromXML(xmlInputStream);
		} finally {
			// The stream is closed in the finally block, and a close failure is swallowed so it
			// cannot replace the parse result or the parse exception.
			if (xmlInputStream != null) {
				try {
					xmlInputStream.close();
				} catch (IOException e) { // only close
				}
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized XStream getDefaultXStream() {
		if (xStream == null) {
			ReflectionProvider provider = new JVM().bestReflectionProvider();
			xStream = new XStream(provider);
			// At priority -20 this reflection converter ranks below the default converters, so it
			// only handles types that no other converter claims.
			xStream.registerConverter(new ImmutableReflectionConverter(
					xStream.getMapper(), provider), -20);
			// Dates are written with the first decoded pattern and parsed with it or the decoded
			// alternate pattern.
			xStream.registerConverter(new DateConverter(decodeString(""),
					new String[] { decodeString("") }));
		}
		return xStream;
	}

	/** XOR-decodes a string with a 5-value repeating key. */
	private static String decodeString(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 41;
				break;
			case 1:
				key = 99;
				break;
			case 2:
				key = 96;
				break;
			case 3:
				key = 79;
				break;
			default:
				key = 3;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
