package net.zalnoren.common.security;

/**
 * Settings shared by the security classes.
 */
public class CryptoProviderSettings {
    /**
     * Static, so one value is shared by every user of the class.
     */
    public static boolean g;
}
