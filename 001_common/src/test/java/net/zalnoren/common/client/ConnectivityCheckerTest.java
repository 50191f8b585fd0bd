/*
 * Checks ConnectivityChecker against a loopback server socket, first directly and then through an
 * in-process Jetty CONNECT proxy. Each test gets a fresh listener on a free port, and the through
 * helper points a checker at the proxy's bound port. A reachable target must pass silently. A
 * closed port, a scheme with no host and port, or a proxy refusal must raise ConnectivityException
 * carrying the target URI. A blank proxy host must fail argument checking instead.
 */
package net.zalnoren.common.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.zalnoren.common.exception.ConnectivityException;

import org.eclipse.jetty.proxy.ConnectHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectivityCheckerTest {

    private ServerSocket target;
    private URI targetUri;

    @BeforeEach
    void listen() throws Exception {
        // Port 0 lets the system pick a free port, and loopback binding keeps the listener local;
        // the backlog lets connects complete without an accept loop.
        target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        targetUri = new URI("tcp://127.0.0.1:" + target.getLocalPort());
    }

    @AfterEach
    void close() throws Exception {
        target.close();
    }

    @Test
    void directChecks() throws Exception {
        ConnectivityChecker checker = new ConnectivityChecker();
        checker.checkConnection(targetUri);

        // Closing the listener makes the same URI refuse connections, so the checker must wrap the
        // socket failure as the cause.
        target.close();
        ConnectivityException closed = assertThrows(ConnectivityException.class, () -> checker.checkConnection(targetUri));
        assertEquals(targetUri, closed.getUri());
        assertNotNull(closed.getCause());

        // A file URI has no host or port to connect to, and it is expected to be rejected with the
        // URI still attached.
        URI blank = new URI("file:///tmp/x");
        assertEquals(blank, assertThrows(ConnectivityException.class, () -> checker.checkConnection(blank)).getUri());
    }

    /** A CONNECT proxy on loopback that, given credentials, asks for them with Basic authentication. */
    private static Server proxy(String user, String password) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new ConnectHandler() {
            @Override
            protected boolean handleAuthentication(HttpServletRequest request, HttpServletResponse response, String address) {
                // A null user means the proxy accepts every CONNECT without checking credentials.
                if (user == null) {
                    return true;
                }
                // Basic credentials are user and password joined by a colon, encoded as ISO-8859-1
                // bytes and then Base64.
                String expected = "Basic " + Base64.getEncoder()
                        .encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
                if (expected.equals(request.getHeader("Proxy-Authorization"))) {
                    return true;
                }
                // Returning false after setting this challenge makes the proxy answer 407, which
                // the credential test looks for in the exception message.
                response.setHeader("Proxy-Authenticate", "Basic realm=\"test\"");
                return false;
            }
        });
        server.start();
        return server;
    }

    private static ConnectivityChecker through(Server proxy) {
        ConnectivityChecker checker = new ConnectivityChecker();
        checker.setProxyEnabled(true);
        checker.setProxyHost("127.0.0.1");
        // The proxy was bound to port 0, so its real port is read back from its first connector
        // after start.
        checker.setProxyPort(((ServerConnector) proxy.getConnectors()[0]).getLocalPort());
        return checker;
    }

    @Test
    void throughAnOpenProxy() throws Exception {
        Server proxy = proxy(null, null);
        try {
            through(proxy).checkConnection(targetUri);

            ConnectivityChecker blankHost = through(proxy);
            blankHost.setProxyHost(" ");
            assertThrows(IllegalArgumentException.class, () -> blankHost.checkConnection(targetUri));
        } finally {
            proxy.stop();
        }
    }

    @Test
    void throughAProxyThatDemandsCredentials() throws Exception {
        Server proxy = proxy("user", "secret");
        try {
            ConnectivityChecker checker = through(proxy);
            ConnectivityException refused = assertThrows(ConnectivityException.class, () -> checker.checkConnection(targetUri));
            assertTrue(refused.getMessage().contains("407"), refused.getMessage());
            assertEquals(targetUri, refused.getUri());

            // With authentication on and the matching credentials set, the same checker must now
            // get through the proxy.
            checker.setProxyAuthenticationEnabled(true);
            checker.setProxyUsername("user");
            checker.setProxyUserPassword("secret");
            checker.checkConnection(targetUri);
        } finally {
            proxy.stop();
        }
    }
}
