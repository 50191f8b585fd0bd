package net.zalnoren.common.xml;

import java.text.ParseException;
import java.util.Date;

import net.zalnoren.common.exception.NotFoundException;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * <p>
 * 基于dom4j解析xml文档的工具类
 * </p>
 * 
 * @see net.zalnoren.common.xml.XmlUtils
 */
public class Dom4jUtils {

    /**
     * 从XML的指定节点中获取值（默认为string类型）（忽略不存在的节点异常）
     * 
     * @param element 节点
     * @param xpath 节点XPATH表达式
     * @return 节点的值,
     * 如果节点不存在，则返回<code>null</code>。
     * @see org.dom4j.Node#getStringValue()
     * @see org.dom4j.Node#selectSingleNode(String)
     * @see net.zalnoren.common.xml.Dom4jUtils#getStringValueQuietly(org.dom4j.Element, String)
     */
    public static String getDateValueQuietly(Element element, String xpath) {
        String nodeValue;
        try {
            nodeValue = getStringValue(element, xpath);
        }
        catch (NotFoundException nfe) {
            return null;
        }
        return nodeValue;
    }

    /**
     * 从XML的指定节点中获取值（默认为Date类型）<b>（NotFoundException）</b>
     * 
     * @param e 节点
     * @param xpath 节点XPATH表达式
     * @throws net.zalnoren.common.exception.NotFoundException 
     * 如果xpath指向不存在的节点。
     * @throws java.text.ParseException 
     * 节点值转Date日期返回异常。
     * @see org.dom4j.Node#getStringValue()
     * @see org.dom4j.Node#selectSingleNode(String)
     * @see net.zalnoren.common.xml.Dom4jUtils#getStringValue(org.dom4j.Element, String)
     * @see net.zalnoren.common.xml.Dom4jUtils#getStringValueQuietly(org.dom4j.Element, String)
     */
    public static Date getDateValue(Element e, String xpath)
            throws NotFoundException, ParseException {
        Node node = e.selectSingleNode(xpath);
        if (node == null) {
            throw new NotFoundException(
                    decodeString("") + xpath);
        }
        return XmlUtils.toJavaDate(node.getStringValue());
    }

    /**
     * 从XML的指定节点中获取值（默认为string类型）<b>（NotFoundException）</b>
     * 
     * @param e 节点
     * @param xpath 节点XPATH表达式
     * @return 节点的值
     * @throws net.zalnoren.common.exception.NotFoundException 
     * 如果xpath指向不存在的节点。
     * @see org.dom4j.Node#getStringValue()
     * @see org.dom4j.Node#selectSingleNode(String)
     * @see net.zalnoren.common.xml.Dom4jUtils#getStringValueQuietly(org.dom4j.Element, String)
     */
    public static String getStringValue(Element e, String xpath)
            throws NotFoundException {
        Node node = e.selectSingleNode(xpath);
        if (node == null) {
            throw new NotFoundException(
                    decodeString("") + xpath);
        }
        return node.getStringValue();
    }

    /**
     * 从XML的指定节点中获取值（默认为string类型）（忽略不存在的节点异常）
     * 
     * @param e 节点
     * @param xpath 节点XPATH表达式
     * @return 节点的值,
     * 如果节点不存在，则返回<code>null</code>。
     * @see org.dom4j.Node#getStringValue()
     * @see org.dom4j.Node#selectSingleNode(String)
     * @see net.zalnoren.common.xml.Dom4jUtils#getStringValue(org.dom4j.Element, String)
     */
    public static String getStringValueQuietly(Element e, String xpath) {
        String nodeValue;
        try {
            nodeValue = getStringValue(e, xpath);
        }
        catch (NotFoundException nfe) {
            return null;
        }
        return nodeValue;
    }

    /** XOR-decodes a string with a 5-value repeating key. */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 88;
                break;
            case 1:
                key = 46;
                break;
            case 2:
                key = 58;
                break;
            case 3:
                key = 5;
                break;
            default:
                key = 36;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
