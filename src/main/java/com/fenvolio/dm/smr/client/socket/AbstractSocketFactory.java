package com.fenvolio.dm.smr.client.socket;

import com.fenvolio.dm.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStoreException;
import java.util.StringTokenizer;

/**
 * Makes sockets connected to one host and port, directly or through an HTTP proxy by CONNECT.
 * Subclasses lay their protocol, if any, over the connected socket.
 */
public abstract class AbstractSocketFactory {

    /** The logger. */
    private static final Logger LOG = Logger.getLogger(AbstractSocketFactory.class);

    /** Id of the current version. */
    public static final String VERSION_ID =
        "$Id: AbstractSocketFactory.java 1 2026-12-12 00:00:00Z devuser $";

    /** The security provider class name. */
    protected String securityProvider;

    /** The certificate selector: the alias of the key to present. */
    protected String certificateSelector;

    /** The host to connect to. */
    protected String host;

    /** The port to connect to. */
    protected int port;

    /** The proxy host, or null to connect directly. */
    protected String proxyHost;

    /** The proxy port. */
    protected int proxyPort;

    /** The hosts reached without the proxy: '|'-separated, '*' wildcards. */
    protected String proxyIgnoreHosts;

    /** The proxy login, or null or empty for none. */
    protected String proxyLogin;

    /** The proxy password. */
    protected String proxyPassword;

    /** The key store path. */
    protected String keystorePath;

    /** The key store password. */
    protected String keystorePassword;

    /** The key store type. */
    protected String keystoreType;

    /** The trust store path. */
    protected String truststorePath;

    /** The trust store password. */
    protected String truststorePassword;

    /** The trust store type. */
    protected String truststoreType;

    /** The milliseconds to wait for the connection. */
    protected int timeout;

    /**
     * Make a factory of the named class.
     * @param className The factory class name.
     * @param securityProvider The security provider class name.
     * @param certificateSelector The alias of the key to present.
     * @param host The host to connect to.
     * @param port The port to connect to.
     * @param proxyHost The proxy host, or null to connect directly.
     * @param proxyPort The proxy port.
     * @param proxyIgnoreHosts The hosts reached without the proxy.
     * @param proxyLogin The proxy login, or null or empty for none.
     * @param proxyPassword The proxy password.
     * @param keystorePath The key store path.
     * @param keystorePassword The key store password.
     * @param keystoreType The key store type.
     * @param truststorePath The trust store path.
     * @param truststorePassword The trust store password.
     * @param truststoreType The trust store type.
     * @param timeout The milliseconds to wait for the connection.
     * @return The factory.
     * @throws KeyStoreException If a key or trust store cannot be used.
     */
    public static AbstractSocketFactory getInstance(final String className,
        final String securityProvider, final String certificateSelector, final String host,
        final int port, final String proxyHost, final int proxyPort, final String proxyIgnoreHosts,
        final String proxyLogin, final String proxyPassword, final String keystorePath,
        final String keystorePassword, final String keystoreType, final String truststorePath,
        final String truststorePassword, final String truststoreType, final int timeout)
        throws KeyStoreException {
        final AbstractSocketFactory factory;
        try {
            // The named class needs a public no-argument constructor. A null or unknown name, or a
            // class that is not an AbstractSocketFactory, becomes IllegalArgumentException.
            factory = (AbstractSocketFactory) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot make the socket factory [class=" + className
                + ", reason=" + e + "]");
        }
        // Every setting is in place before init(), which subclasses use to read or override them.
        factory.securityProvider = securityProvider;
        factory.certificateSelector = certificateSelector;
        factory.host = host;
        factory.port = port;
        factory.proxyHost = proxyHost;
        factory.proxyPort = proxyPort;
        factory.proxyIgnoreHosts = proxyIgnoreHosts;
        factory.proxyLogin = proxyLogin;
        factory.proxyPassword = proxyPassword;
        factory.keystorePath = keystorePath;
        factory.keystorePassword = keystorePassword;
        factory.keystoreType = keystoreType;
        factory.truststorePath = truststorePath;
        factory.truststorePassword = truststorePassword;
        factory.truststoreType = truststoreType;
        factory.timeout = timeout;
        factory.init();
        return factory;
    }

    /**
     * Prepare the factory once its settings are in place.
     * @throws KeyStoreException If a key or trust store cannot be used.
     */
    protected void init() throws KeyStoreException {
        // Nothing to prepare.
    }

    /**
     * Lay this factory's protocol over a connected socket.
     * @param socket The connected socket.
     * @return The socket to use.
     * @throws IOException If the protocol cannot be set up.
     */
    protected abstract Socket layer(Socket socket) throws IOException;

    /**
     * Make a socket connected to the host and port, through the proxy unless there is none or the
     * host is one it ignores. Only the connect waits at most the timeout: callers set their own
     * read timeout.
     * @return The connected socket.
     * @throws IOException If the connection fails.
     */
    public Socket create() throws IOException {
        // Created unconnected so that connect can take the timeout. A timeout of 0 waits without
        // limit, as Socket.connect does.
        final Socket socket = new Socket();
        try {
            final boolean proxied = (proxyHost != null) && !isIgnored();
            socket.connect(proxied ? new InetSocketAddress(proxyHost, proxyPort)
                : new InetSocketAddress(host, port), timeout);
            // The timeout also bounds each read of the proxy exchange and of the layer's setup,
            // such as a TLS handshake.
            socket.setSoTimeout(timeout);
            if (proxied) {
                tunnel(socket);
            }
            final Socket layered = layer(socket);
            // Reads on the socket that is handed out then block without limit.
            layered.setSoTimeout(0);
            return layered;
        } catch (IOException e) {
            // On any failure the plain socket is closed so no half-set-up connection is left open,
            // and the caller gets the original exception.
            socket.close();
            throw e;
        }
    }

    /**
     * Is the host one that the proxy ignores.
     * @return True if the host matches a proxy ignore pattern.
     */
    private boolean isIgnored() {
        if (proxyIgnoreHosts == null) {
            return false;
        }
        // Each pattern is trimmed and lowercased and must match the whole host, ignoring case.
        // Example: "*.internal" becomes the regex \Q\E.*\Q.internal\E, which matches "db.internal"
        // and "DB.INTERNAL" but not "internal".
        final StringTokenizer st = new StringTokenizer(proxyIgnoreHosts, "|");
        while (st.hasMoreTokens()) {
            final String pattern = st.nextToken().trim().toLowerCase();
            if (host.toLowerCase().matches("\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask the proxy for a tunnel to the host and port.
     * @param socket The socket connected to the proxy.
     * @throws IOException If the proxy refuses.
     */
    private void tunnel(final Socket socket) throws IOException {
        final String target = host + ":" + port;
        final StringBuffer request = new StringBuffer().append("CONNECT ").append(target)
            .append(" HTTP/1.0\r\nHost: ").append(target).append("\r\n");
        // Basic credentials are sent only with a non-empty login. A null password counts as empty,
        // so login "u" sends the base64 of "u:".
        if (proxyLogin != null && proxyLogin.length() > 0) {
            final String login = proxyLogin + ":" + ((proxyPassword == null) ? "" : proxyPassword);
            request.append("Proxy-Authorization: Basic ")
                .append(java.util.Base64.getEncoder().encodeToString(login.getBytes("UTF-8")))
                .append("\r\n");
        }
        final OutputStream out = socket.getOutputStream();
        out.write(request.append("\r\n").toString().getBytes("US-ASCII"));
        out.flush();

        final InputStream in = socket.getInputStream();
        final StringBuffer response = new StringBuffer();
        // Reads one byte at a time up to the blank line that ends the headers, so no byte past
        // them is taken from the stream before the layer uses it.
        while (response.indexOf("\r\n\r\n") < 0) {
            final int b = in.read();
            if (b < 0) {
                throw new IOException("The proxy closed the connection [proxy=" + proxyHost + "]");
            }
            response.append((char) b);
        }
        // Only the status line is checked. "HTTP/1.1 200 Connection established" passes, and
        // "HTTP/1.0 407 Proxy Authentication Required" fails.
        final String status = response.substring(0, response.indexOf("\r\n"));
        if (!status.matches("HTTP/\\S+ 2\\d\\d.*")) {
            throw new IOException("The proxy refused the tunnel [proxy=" + proxyHost + ":"
                + proxyPort + ", target=" + target + ", status=" + status + "]");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Have a proxy tunnel [proxy=" + proxyHost + ":" + proxyPort + ", target="
                + target + "]");
        }
    }
}
