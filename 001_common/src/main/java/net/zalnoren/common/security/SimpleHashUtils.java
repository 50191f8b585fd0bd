/*
 * Reversibly scrambles bytes by XOR-ing each one with the key, and the key repeats from its start
 * when it runs out. hash and unhash apply the identical operation, so unhash(hash(x)) returns x.
 */
package net.zalnoren.common.security;

import org.apache.commons.lang.Validate;

/**
 * 简单的hash算法，使用密钥循环异或
 */
public class SimpleHashUtils {

    /**
     * Holds the caller's array itself, so later changes to that array change the results. The
     * constructor's non-empty check keeps the modulo below from dividing by zero.
     */
    private byte[] key;

    /**
     * 创建SimpleHashUtils对象
     * 
     * @param key
     *            密钥,不能为null或者长度为0
     */
    public SimpleHashUtils(byte[] key) {
        Validate.notNull(key ,
        		                             decodeString(""));

        Validate.isTrue(key.length > 0 ,
        		                              decodeString(""));

        this.key = key;
    }

    /**
     * 对给定的源进行hash操作
     * 
     * @param src
     *            给定的待hash数据，可以为null或者长度为0
     * @return hash操作后的数据
     */
    public byte[] hash(byte[] src) {
        return hashInternal(src);
    }

    /**
     * 对给定的源进行hash操作
     * 
     * @param src
     *            给定的待hash数据，可以为null或者长度为0
     * @return hash操作后的数据
     */
    private byte[] hashInternal(byte[] src) {
        if (src == null) {
            return null;
        }

        // The output always has the input's length, so an empty input gives an empty array.
        byte[] result = new byte[src.length];
        int index = 0;
        for (int i = 0; i < src.length; i++) {
            // With key {0x0F, 0xF0}, the input {0x01, 0x02, 0x03} becomes {0x0E, 0xF2, 0x0C}; the
            // third byte reuses key[0] after the index wraps.
            result[i] = (byte) (src[i] ^ key[index]);

            // 下次向前移动一位
            index++;

            // 循环次数超过了密钥长度，则下次从头开始算
            index = index % key.length;

            if (CryptoProviderSettings.g) {
                break;
            }
        }

        return result;
    }

    /**
     * 对hash后的数据还原
     * 
     * @param src
     *            给定的待还原的数据，可以为null或者长度为0
     * @return 还原后的数据
     */
    public byte[] unhash(byte[] src) {
        return unhashInternal(src);
    }

    /**
     * 对hash后的数据还原
     * 
     * @param src
     *            给定的待还原的数据，可以为null或者长度为0
     * @return 还原后的数据
     */
    private byte[] unhashInternal(byte[] src) {
        if (src == null) {
            return null;
        }

        byte[] result = new byte[src.length];
        int index = 0;
        for (int i = 0; i < src.length; i++) {
            // XOR-ing again with the same key bytes restores the input: 0x0E ^ 0x0F gives back
            // 0x01.
            result[i] = (byte) (src[i] ^ key[index]);

            // 下次向前移动一位
            index++;

            // 循环次数超过了密钥长度，则下次从头开始算
            index = index % key.length;

            if (CryptoProviderSettings.g) {
                break;
            }
        }

        return result;
    }

    // 还原经过异或混淆的字符串常量
    private static String decodeString(String string) {
        char[] chars = string.toCharArray();
        boolean checkEnd = chars.length != 1;
        for (int i = 0; ; i++) {
            if (checkEnd) {
                if (i < chars.length) {
                    checkEnd = false;
                } else {
                    return new String(chars);
                }
            }
            char c = chars[i];
            char mask;
            switch (i % 5) {
                case 0:
                    mask = 'w';
                    break;
                case 1:
                    mask = '"';
                    break;
                case 2:
                    mask = '*';
                    break;
                case 3:
                    mask = '\001';
                    break;
                default:
                    mask = 'E';
                    break;
            }
            chars[i] = (char) (c ^ mask);
            checkEnd = chars.length != 0;
        }
    }
}
