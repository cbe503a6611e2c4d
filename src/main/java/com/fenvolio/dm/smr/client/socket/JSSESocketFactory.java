package com.fenvolio.dm.smr.client.socket;

import com.fenvolio.dm.util.logging.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Makes TLS sockets with the JDK's own TLS. Keys come from the key store; when a certificate
 * selector is given, the key under that alias is the one presented. Trust comes from the trust
 * store, or from the JDK's own when none is given.
 */
public class JSSESocketFactory extends AbstractSocketFactory {

    /** The logger. */
    private static final Logger LOG = Logger.getLogger(JSSESocketFactory.class);

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: JSSESocketFactory.java 1 2026-12-12 00:00:00Z devuser $";

    /** The TLS context made from the stores. */
    private SSLContext context;

    /**
     * Install the security provider and make the TLS context from the stores.
     * @throws KeyStoreException If a key or trust store cannot be used.
     */
    protected void init() throws KeyStoreException {
        try {
            installProvider();
            // The key store is loaded with the key store password, which also unlocks its keys. A
            // null password is passed on as null.
            final KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(keystoreType, keystorePath, keystorePassword),
                (keystorePassword == null) ? null : keystorePassword.toCharArray());
            KeyManager[] keys = kmf.getKeyManagers();
            // The key store's first key manager is wrapped so that the selector's alias is the one
            // offered.
            if (certificateSelector != null) {
                keys = new KeyManager[] {new SelectedKeyManager((X509KeyManager) keys[0])};
            }
            // A null trust array makes SSLContext fall back to the JDK's default trust.
            TrustManager[] trust = null;
            final KeyStore trustStore = loadTrustStore();
            if (trustStore != null) {
                final TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                trust = tmf.getTrustManagers();
            }
            context = SSLContext.getInstance("TLS");
            context.init(keys, trust, null);
        } catch (KeyStoreException e) {
            throw e;
        } catch (Exception e) {
            throw new KeyStoreException("Cannot use the key or trust store [keystore-path="
                + keystorePath + ", keystore-type=" + keystoreType + ", truststore-path="
                + truststorePath + ", truststore-type=" + truststoreType + "]", e);
        }
    }

    /**
     * Install the security provider, unless one of its class already is.
     * @throws Exception If the provider class cannot be made.
     */
    private void installProvider() throws Exception {
        // With no provider named, the installed providers are used as they are.
        if (securityProvider == null) {
            return;
        }
        final Provider[] providers = Security.getProviders();
        // Matching by class name keeps repeated connects from adding the same provider twice.
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getClass().getName().equals(securityProvider)) {
                return;
            }
        }
        LOG.info("Installing security provider [class=" + securityProvider + "]");
        Security.addProvider((Provider) Class.forName(securityProvider).newInstance());
    }

    /**
     * Load the trust store.
     * @return The trust store, or null for the JDK's own trust.
     * @throws Exception If it cannot be loaded.
     */
    protected KeyStore loadTrustStore() throws Exception {
        return (truststorePath == null) ? null
            : load(truststoreType, truststorePath, truststorePassword);
    }

    /**
     * Load a key store.
     * @param type The store type.
     * @param path The file, or null for a store that has none.
     * @param password The password, or null.
     * @return The store.
     * @throws Exception If it cannot be loaded.
     */
    protected KeyStore load(final String type, final String path, final String password)
        throws Exception {
        final KeyStore store = KeyStore.getInstance(type);
        // A null path loads from a null stream. Store types that have no file, such as the Windows
        // ones, need this; for file-based types it gives an empty store.
        final InputStream in = (path == null) ? null : new FileInputStream(path);
        try {
            store.load(in, (password == null) ? null : password.toCharArray());
        } finally {
            // Closed even when load fails.
            if (in != null) {
                in.close();
            }
        }
        return store;
    }

    /**
     * Start TLS over the connected socket.
     * @param socket The connected socket.
     * @return The TLS socket, its handshake done.
     * @throws IOException If the handshake fails.
     */
    protected Socket layer(final Socket socket) throws IOException {
        // autoClose is true, so closing the TLS socket also closes the plain one under it. The
        // host and port name the peer for the TLS session.
        final SSLSocket ssl =
            (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
        // The handshake runs here, under the read timeout that create() set, so a failed handshake
        // makes create() fail.
        ssl.startHandshake();
        return ssl;
    }

    /** Presents the key under the certificate selector's alias. */
    private class SelectedKeyManager implements X509KeyManager {

        /** The key manager of the key store. */
        private final X509KeyManager keys;

        /**
         * Wrap the key store's key manager.
         * @param keys The key manager of the key store.
         */
        SelectedKeyManager(final X509KeyManager keys) {
            this.keys = keys;
        }

        public String chooseClientAlias(final String[] keyType, final Principal[] issuers,
            final Socket socket) {
            // Always the selector's alias, whatever key types or issuers the server asks for.
            return certificateSelector;
        }

        public String[] getClientAliases(final String keyType, final Principal[] issuers) {
            return keys.getClientAliases(keyType, issuers);
        }

        public String chooseServerAlias(final String keyType, final Principal[] issuers,
            final Socket socket) {
            return keys.chooseServerAlias(keyType, issuers, socket);
        }

        public String[] getServerAliases(final String keyType, final Principal[] issuers) {
            return keys.getServerAliases(keyType, issuers);
        }

        public X509Certificate[] getCertificateChain(final String alias) {
            return keys.getCertificateChain(alias);
        }

        public PrivateKey getPrivateKey(final String alias) {
            return keys.getPrivateKey(alias);
        }
    }
}
