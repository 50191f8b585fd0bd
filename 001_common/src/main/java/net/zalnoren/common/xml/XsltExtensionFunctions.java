package net.zalnoren.common.xml;

import java.util.Hashtable;
import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.utils.LoopingCounter;

import org.apache.commons.lang.Validate;

/**
 * <p>
 * XSLT Extension Functions:<br>
 * 扩展xslt转换函数
 * </p>
 * 
 * @see net.zalnoren.common.xml.XsltTransformer
 */
public class XsltExtensionFunctions {

    public static final String DEFAULT_NS_PREFIX = "";

    private static Map registeredNamespacesMap = new Hashtable();

    protected static LoopingCounter counter = new LoopingCounter(0, 0, 999);

    /**
     * 获取命名空间的唯一前缀。查找并设置命名空间的映射；若无法获取唯一前缀则自动生成为新增的namespace设置唯一的前缀。
     * 
     * 对每个含有命名空间URI（即namespace）与所对应的前缀的,查找是否已存在一个唯一命名空间前缀。
     * <p>
     * 首先,
     * 判断任何与命名空间uri相关联的前缀是否为空。接着,判断该节点是否含有命名空间。
     * 若含有,则获取其命名空间。若不含有,返回递增后的计数器的值。
     * </p>
     * <p>
     * 若prefix值已存在,则递增,直至该值是唯一的。
     * </p>
     * <p>
     * 最后,添加namespace作为key及添加到命名空间映射,若它未含有它的前缀。
     * </p>
     * 
     * @param namespace (which serves as a key in the namespace map) takes the
     *            form http://www.w3.org/....
     * @param context This is used to get the prefix defined in the incoming
     *            doc
     * @return prefix for namespace
     * @see org.dom4j.Element
     */
    public static synchronized String getUniquePrefix(String namespace, String context) {
        String prefix = (String) getRegisteredNamespacesMap().get(namespace);
        if (StringUtils.isBlank(prefix)) {
            if (StringUtils.contains(context, ':'))
                prefix = StringUtils.substringBefore(context, "");
            else
                prefix = "" + counter.increment();
        }
        while (!isPrefixUnique(namespace, prefix))
            prefix = "" + counter.increment();
        if (!getRegisteredNamespacesMap().containsKey(namespace))
            getRegisteredNamespacesMap().put(namespace, prefix);
        return prefix;
    }

    protected static boolean isPrefixUnique(String namespace, String prefix) {
        Validate.notEmpty(namespace, decodeString(""));
        Validate.notEmpty(prefix, decodeString(""));
        if (getRegisteredNamespacesMap().containsValue(prefix))
            if (prefix.equalsIgnoreCase((String) getRegisteredNamespacesMap()
                    .get(namespace)))
                return true;
            else
                return false;
        return true;
    }

    public static synchronized void setRegisteredNamespacesMap(Map registeredNamespacesMap) {
        XsltExtensionFunctions.registeredNamespacesMap = registeredNamespacesMap;
    }

    public synchronized static Map getRegisteredNamespacesMap() {
        return registeredNamespacesMap;
    }

    /** XOR-decodes a string with a 5-value repeating key. */
    private static String decodeString(String s) {
        char ac[] = s.toCharArray();
        for (int j = 0; j < ac.length; j++) {
            char c1;
            switch (j % 5) {
            case 0:
                c1 = '\031';
                break;
            case 1:
                c1 = '\034';
                break;
            case 2:
                c1 = 'c';
                break;
            case 3:
                c1 = 'J';
                break;
            default:
                c1 = 'p';
                break;
            }
            ac[j] = (char) (ac[j] ^ c1);
        }
        return new String(ac);
    }
}
