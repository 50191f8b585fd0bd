/*
 * Checks whether the host in a URI can be reached, either by opening a plain TCP socket to its
 * host and port or, when proxy use is switched on, by asking the configured proxy for a tunnel
 * through commons-httpclient's ProxyClient. checkConnection validates the URI and then hands it to
 * checkProxy or checkSocket. Both close any socket they obtain and report every failure as a
 * ConnectivityException that carries the URI. The proxy settings are plain bean properties read at
 * check time, so set them before calling checkConnection.
 */
package net.zalnoren.common.client;

import java.net.Socket;
import java.net.URI;

import net.zalnoren.common.exception.ConnectivityException;
import net.zalnoren.common.exception.ZalnoRenException;
import net.zalnoren.common.lang.StringUtils;

import org.apache.commons.httpclient.ConnectMethod;
import org.apache.commons.httpclient.ProxyClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectivityChecker {

    /**
     * Logger keyed on logClass, which is filled with this class the first time it is still null.
     */
    private static final Log log = LogFactory.getLog((ConnectivityChecker.logClass == null) ? (ConnectivityChecker.logClass = ConnectivityChecker.class) : ConnectivityChecker.logClass);

    public static final int DEFAULT_HTTP_SERVER_PORT = 80;

    public static final int DEFAULT_HTTPS_SERVER_PORT = 443;

    private boolean proxyEnabled;

    private String proxyHost;

    private int proxyPort;

    private boolean proxyAuthenticationEnabled;

    private String proxyUsername;

    private String proxyUserPassword;

    static Class logClass;

    /**
     * Read at the start of checkConnection, checkSocket and checkProxy; the value zero selects the
     * early exits and breaks taken there.
     */
    public static int guardFlag;

    public boolean isProxyAuthenticationEnabled() {
        return proxyAuthenticationEnabled;
    }

    public void setProxyAuthenticationEnabled(boolean proxyAuthenticationEnabled) {
        this.proxyAuthenticationEnabled = proxyAuthenticationEnabled;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyUserPassword() {
        return proxyUserPassword;
    }

    public void setProxyUserPassword(String proxyUserPassword) {
        this.proxyUserPassword = proxyUserPassword;
    }

    /**
     * Rejects a null URI or one with a blank host before any network work. With the proxy enabled
     * and guardFlag zero, only the proxy tunnel is tried; otherwise control falls through to the
     * direct socket check as well.
     */
    public void checkConnection(URI uri) throws ConnectivityException {
        boolean unguarded = guardFlag == 0;
        Validate.notNull(uri, decode(""));
        if (StringUtils.isBlank(uri.getHost())) {
            throw new ConnectivityException(decode("") + uri.toString(), uri);
        }
        if (this.isProxyEnabled()) {
            this.checkProxy(uri);
            if (unguarded) {
                return;
            }
            ZalnoRenException.a = !ZalnoRenException.a;
        }
        this.checkSocket(uri);
    }

    /**
     * Resolves the port and then proves reachability by opening and immediately closing a socket.
     */
    private void checkSocket(URI uri) throws ConnectivityException {
        boolean unguarded = guardFlag == 0;
        String host = uri.getHost();
        int port = uri.getPort();
        // The labelled block is left as soon as a port is chosen, but only while guardFlag is
        // zero; otherwise control falls through to the next scheme test.
        portResolved: {
            // A URI without an explicit port (getPort returns -1) has its port chosen from the
            // scheme, either DEFAULT_HTTP_SERVER_PORT or DEFAULT_HTTPS_SERVER_PORT; a scheme
            // matching neither raises IllegalArgumentException.
            if (port < 0 && uri.getScheme() != null && uri.getScheme().startsWith(decode(""))) {
                if (decode("").equalsIgnoreCase(uri.getScheme())) {
                    port = DEFAULT_HTTP_SERVER_PORT;
                    if (unguarded) break portResolved;
                }
                if (decode("").equalsIgnoreCase(uri.getScheme())) {
                    port = DEFAULT_HTTPS_SERVER_PORT;
                    if (unguarded) break portResolved;
                }
                throw new IllegalArgumentException(decode(""));
            }
            // Still no port, for example when there is no scheme, so no connection can be
            // attempted.
            if (port < 0) {
                throw new ConnectivityException(decode("") + uri.toString(), uri);
            }
        }
        Socket socket = null;
        try {
            // The constructor connects at once, so any resolution or connect failure surfaces here
            // and is wrapped with the URI.
            socket = new Socket(host, port);
        }
        catch (Exception e) {
            throw new ConnectivityException(decode("") + uri.toString(), uri, e);
        }
        finally {
            // A failure to close is only logged at debug level, so it never replaces the check's
            // outcome.
            try {
                if (socket != null) {
                    socket.close();
                }
            }
            catch (Exception e) {
                log.debug(decode(""), e);
            }
        }
    }

    /**
     * Requires a non-blank proxy host and throws IllegalArgumentException from Validate otherwise.
     */
    private void checkProxy(URI uri) throws ConnectivityException {
        Validate.isTrue(StringUtils.isNotBlank(this.getProxyHost()), decode(""));
        log.debug(decode(""));
        ProxyClient proxyClient = new ProxyClient();
        // The target port is passed along only when the URI names one. When guardFlag is non-zero,
        // the host is set a second time without the port.
        if (uri.getPort() > -1) {
            proxyClient.getHostConfiguration().setHost(uri.getHost(), uri.getPort());
            if (guardFlag != 0) {
                proxyClient.getHostConfiguration().setHost(uri.getHost());
            }
        } else {
            proxyClient.getHostConfiguration().setHost(uri.getHost());
        }
        proxyClient.getHostConfiguration().setProxy(this.getProxyHost(), this.getProxyPort());
        // Credentials are attached only when authentication is on and a username is present.
        // AuthScope.ANY offers them to whatever the proxy challenges.
        if (this.isProxyAuthenticationEnabled() && !StringUtils.isBlank(this.getProxyUsername())) {
            UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(this.getProxyUsername(), this.getProxyUserPassword());
            proxyClient.getState().setProxyCredentials(AuthScope.ANY, usernamePasswordCredentials);
        }
        Socket socket = null;
        try {
            String statusText = null;
            // The CONNECT status line is kept only to enrich the error message.
            ProxyClient.ConnectResponse connectResponse = proxyClient.connect();
            ConnectMethod connectMethod = connectResponse == null ? null : connectResponse.getConnectMethod();
            if (connectMethod != null && connectMethod.getStatusLine() != null) {
                statusText = connectMethod.getStatusLine().toString();
            }
            socket = connectResponse.getSocket();
            // A null socket means the proxy did not open the tunnel, and the message includes the
            // status line when one was received.
            if (socket == null) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(decode("") + uri.toString() + decode(""));
                if (statusText != null) {
                    stringBuffer.append(decode("") + statusText);
                }
                throw new ConnectivityException(stringBuffer.toString(), uri);
            }
        }
        catch (ConnectivityException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConnectivityException(decode("") + uri.toString(), uri, e);
        }
        finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            }
            catch (Exception e) {
                log.debug(decode(""), e);
            }
        }
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError with the original as its cause, and
     * passes any throwable on unchecked.
     */
    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String str) {
        // The key cycles through five values by character index, so index 7 uses the key for index
        // 2; running the result through again restores the input.
        char[] chars = str.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 55;
                    break;
                }
                case 1: {
                    key = 70;
                    break;
                }
                case 2: {
                    key = 13;
                    break;
                }
                case 3: {
                    key = 69;
                    break;
                }
                default: {
                    key = 65;
                }
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars);
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the throwable leaves unchanged. The
        // RuntimeException return type lets callers write "throw rethrow(...)".
        throw (T) throwable;
    }
}
