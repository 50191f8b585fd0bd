/*
 * Turns log info objects into XML strings for log4j by handing them to one XStream instance built
 * in the constructor. The constructor maps ActionLogInfo to the short element name held in
 * ACTION_LOG_INFO, so rendered XML of that type carries that name instead of the class name.
 */
package net.zalnoren.common.logging.log4j;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import net.zalnoren.common.logging.ActionLogInfo;

import org.apache.log4j.or.ObjectRenderer;

/**
 * An <code>XStreamLogInfoRenderer</code> is an {@link ObjectRenderer} that renders a 
 * log info object to an XML string using {@link XStream}.
 * 
 */
public class XStreamLogInfoRenderer implements ObjectRenderer {
    public static final String ACTION_LOG_INFO = "actionLogInfo";
    
    /**
     * DomDriver makes XStream work through the JDK's DOM parser, so no separate XML pull parser
     * library is needed.
     */
    protected XStream xstream = new XStream(new DomDriver());

    public XStreamLogInfoRenderer() {
        xstream.alias(ACTION_LOG_INFO, ActionLogInfo.class);
    }
    
	/**
	 * Convert the logging info to an XML string.
	 */
    public String doRender(Object o) {
        // Classes that have no alias are written with their fully qualified class name as the
        // element name.
        return xstream.toXML(o);
    }

    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    // Decodes an obfuscated string literal.
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 55;
                    break;
            }
            // Each character is XORed with a key picked by its index modulo 5, so running the
            // result through again gives back the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
