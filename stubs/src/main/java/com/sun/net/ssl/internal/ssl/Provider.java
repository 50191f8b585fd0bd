/*
 * Stand-in for the old JSSE provider class, gone from Java 9 on. It carries the name of the JDK's
 * own JSSE provider and adds nothing, so that the JDK's provider keeps doing the work.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    private static final long serialVersionUID = 1L;

    public Provider() {
        // This provider registers no services, unlike the JDK's SunJSSE provider, which supplies
        // SSLContext.
        super("SunJSSE", System.getProperty("java.specification.version"), "stand-in for the JDK's JSSE provider");
    }
}
