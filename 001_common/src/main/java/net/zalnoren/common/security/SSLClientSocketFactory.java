/*
 * Opens SSL client sockets for Commons HttpClient, using key managers from a client key store and
 * trust managers from a trust store, and can check that the server certificate's common name
 * matches the host. The constructor builds one SSLContext through createSslContext and keeps its
 * socket factory. Each createSocket overload opens a socket through that factory and passes it to
 * verifyPeer before returning it. The static initializer registers the security providers when the
 * class loads, before any instance exists, and getBCProvider exposes the Bouncy Castle provider it
 * settles on.
 */
package net.zalnoren.common.security;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.cert.X509Certificate;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SSLClientSocketFactory
    implements SecureProtocolSocketFactory
{

	/**
	 * Built once in the constructor and shared by every createSocket overload, so all sockets use
	 * the same key and trust material.
	 */
	private final SSLSocketFactory socketFactory;
    /**
     * ownClass caches the class object, and the conditional fills it on first use; equals and
     * hashCode read it the same way.
     */
    private static final Log LOG = LogFactory.getLog(SSLClientSocketFactory.ownClass == null ? (SSLClientSocketFactory.ownClass = SSLClientSocketFactory.class) : SSLClientSocketFactory.ownClass);
    private boolean verifyHostname;
    private static java.security.Provider bcProvider;
    static Class ownClass;

    public static java.security.Provider getBCProvider()
    {
        return bcProvider;
    }

    public SSLClientSocketFactory(KeyStore keystore, char keyStorePassword[], KeyStore truststore,boolean verifyHostname)
        throws GeneralSecurityException
    {
        this.verifyHostname = true;
        socketFactory = createSslContext(keystore, keyStorePassword, truststore).getSocketFactory();
        this.verifyHostname = verifyHostname;
    }

    public void setVerifyHostname(boolean verifyHostname)
    {
        this.verifyHostname = verifyHostname;
    }

    public boolean isVerifyHostname()
    {
        return verifyHostname;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort, HttpConnectionParams params)
        throws IOException, UnknownHostException, ConnectTimeoutException
    {
    	if(params == null)
            throw new IllegalArgumentException(decodeString(""));
        int timeout = params.getConnectionTimeout();
        Socket socket;
        // A timeout of zero means no limit, so the socket is opened directly through the
        // four-argument overload.
        if(timeout == 0)
        {
            socket = createSocket(host, port, clientHost, clientPort);
        } else
        {
            // ControllerThreadSocketFactory runs socket creation on this factory under the given
            // timeout and throws ConnectTimeoutException when the timeout expires.
            SSLSocket sslSocket = (SSLSocket)ControllerThreadSocketFactory.createSocket (this, host, port, clientHost, clientPort, timeout);
            verifyPeer(sslSocket);
            socket = sslSocket;
        }
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
        throws IOException, UnknownHostException
    {
        SSLSocket sslSocket = (SSLSocket)socketFactory.createSocket (host, port, clientHost, clientPort);
        verifyPeer(sslSocket);
        return sslSocket;
    }

    public Socket createSocket(String host, int port)
        throws IOException, UnknownHostException
    {
        SSLSocket socket = (SSLSocket)socketFactory.createSocket(host, port);
        verifyPeer(socket);
        return socket;
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException, UnknownHostException
    {
        SSLSocket sslSocket = (SSLSocket)socketFactory.createSocket(socket, host, port, autoClose);
        verifyPeer(sslSocket);
        return sslSocket;
    }

    /**
     * Initializes the key manager factory with the key store and its password, and the trust
     * manager factory with the trust store. It then joins both in a new SSLContext seeded with a
     * fresh SecureRandom. A wrong password or an unusable store surfaces as a
     * GeneralSecurityException from the init calls.
     */
    private synchronized SSLContext createSslContext(KeyStore keystore, char keyStorePassword[], KeyStore truststore)
        throws GeneralSecurityException
    {
        KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(decodeString(""));
        kmFactory.init(keystore, keyStorePassword);
        TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(decodeString(""));
        tmFactory.init(truststore);
        SSLContext sslContext = SSLContext.getInstance(decodeString(""));
        sslContext.init(kmFactory.getKeyManagers(), tmFactory.getTrustManagers(), new SecureRandom());
        return sslContext;
    }

    private void verifyPeer(SSLSocket socket)
        throws SSLPeerUnverifiedException, UnknownHostException
    {
      boolean flag = CryptoProviderSettings.g;
      if(!verifyHostname)
            return;
        SSLSession session = socket.getSession();
        String host = session.getPeerHost();
        try
        {
            // The peer host must resolve; a lookup failure is rethrown as UnknownHostException
            // with the host appended to the message.
            InetAddress.getByName(host);
        }
        catch(UnknownHostException uhe)
        {
            throw new UnknownHostException(decodeString("") + host);
        }
        X509Certificate certChain[] = session.getPeerCertificateChain();
        // A null or empty chain is rejected, since the name is read from the first certificate in
        // the chain.
        if(certChain == null || certChain.length == 0)
            throw new SSLPeerUnverifiedException(decodeString(""));
        String subject = certChain[0].getSubjectDN().getName();
        if(LOG.isDebugEnabled())
        {
            LOG.debug(decodeString(""));
            for(int i = 0; i < certChain.length; i++)
            {
                LOG.debug(decodeString("") + i + decodeString("") + certChain[i]);
                if(flag) break;
            }

        }
        // extractCommonName returns null when the subject lacks the searched text, and
        // equalsIgnoreCase(null) is false, so such a certificate ends in the exception below.
        String cn = extractCommonName(subject);
        // Plain case-insensitive equality: a host "Api.Local" matches a name "api.local", and
        // wildcards are not expanded.
        if(host.equalsIgnoreCase(cn))
        {
            if(!LOG.isDebugEnabled())
                return;
            LOG.debug(decodeString("") + cn);
            if(!flag)
                return;
        }
        throw new SSLPeerUnverifiedException(decodeString("") + host + decodeString("") + cn + "");
    }

    private String extractCommonName(String dn)
    {
        boolean flag = CryptoProviderSettings.g;
        // Keeps what follows the three characters starting at the first match, or returns null
        // when there is none.
        int i = dn.indexOf(decodeString(""));
        if(i == -1)
            return null;
        dn = dn.substring(i + 3);
        char chars[] = dn.toCharArray();
        int end = 0;
        // Scans to the first comma that has no backslash before it, or to the end. For the
        // remainder a\,b,O=x, the comma at index 2 follows a backslash, so the scan goes on; the
        // comma at index 4 stops it, and a\,b is returned with its backslash kept.
        do
        {
            if(end >= chars.length)
                break;
            if(chars[end] == ',' && end > 0 && chars[end - 1] != '\\')
                break;
            end++;
            if(flag)
                break;
        } while(true);
        return dn.substring(0, end);
    }

    public boolean equals(Object obj)
    {
        // Equal only when the other object's class is exactly this class, not a subclass, and
        // verifyHostname matches; the key and trust stores are not compared.
        if(obj == null) return false;
        if(obj.getClass().equals(ownClass == null ? (ownClass = SSLClientSocketFactory.class) : ownClass))
        {
            SSLClientSocketFactory factory = (SSLClientSocketFactory)obj;
            return factory.isVerifyHostname() == verifyHostname;
        } else
        {
            return false;
        }
    }

    public int hashCode()
    {
        // Every instance returns the class's hash, which stays consistent with equals.
        return (ownClass == null ? (ownClass = SSLClientSocketFactory.class) : ownClass).hashCode();
    }

    static
    {
        // Inserts the JSSE provider at the top position only when no provider is registered under
        // the looked-up name.
        if(Security.getProvider(decodeString("")) == null)
            Security.insertProviderAt(new Provider(), 1);
        // Reuses a Bouncy Castle provider that is already registered; otherwise a new one is
        // appended at the lowest position.
        if(Security.getProvider(decodeString("")) == null)
        {
            bcProvider = new BouncyCastleProvider();
            Security.addProvider(bcProvider);
        } else
        {
            bcProvider = Security.getProvider(decodeString(""));
        }
        System.setProperty(decodeString(""), decodeString(""));
    }

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }

    // Decodes an XOR-obfuscated string literal
    private static String decodeString(String string)
    {
        char[] chars = string.toCharArray();
        // For a one-character input, the first bound check is skipped because index 0 exists.
        // After each character checkEnd is set again, so the next index is checked before it is
        // read.
        boolean checkEnd = chars.length != 1;
        for(int i = 0;; i++)
        {
            if(checkEnd)
            {
                if(i < chars.length)
                    checkEnd = false;
                else
                    return new String(chars);
            }
            char c = chars[i];
            char key;
            // The key repeats every five characters: index 7 gives 7 % 5 = 2 and uses the case-2
            // key, while index 4 falls to the default.
            switch(i % 5)
            {
                default:
                    key = '&';
                    break;

                case 0: // '\0'
                    key = '5';
                    break;

                case 1: // '\001'
                    key = '#';
                    break;

                case 3: // '\003'
                    key = 'C';
                    break;

                case 2: // '\002'
                    key = '\036';
                    break;
            }
            chars[i] = (char)(c ^ key);
            checkEnd = chars.length != 0;
        }

    }
}
