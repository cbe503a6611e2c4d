package com.fenvolio.dm.smr.client.socket;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Makes TLS sockets with keys from the Windows certificate store ("Windows-MY") and trust from
 * its roots ("Windows-ROOT"); these stores have no path and no password. Where there is no such
 * store, as off Windows, making the factory gives KeyStoreException.
 */
public class MSCryptoSocketFactory extends JSSESocketFactory {

    /** Id of the current version. */
    public static final String VERSION_ID =
        "$Id: MSCryptoSocketFactory.java 1 2026-12-12 00:00:00Z devuser $";

    /**
     * Point the stores at the Windows certificate store, then make the TLS context.
     * @throws KeyStoreException If the Windows certificate store cannot be used.
     */
    protected void init() throws KeyStoreException {
        // Set before super.init(), which loads the stores from these fields, so any configured
        // paths or passwords are dropped.
        keystoreType = "Windows-MY";
        keystorePath = null;
        keystorePassword = null;
        truststoreType = "Windows-ROOT";
        truststorePath = null;
        truststorePassword = null;
        super.init();
    }

    /**
     * Load the Windows root certificates.
     * @return The Windows-ROOT store.
     * @throws Exception If it cannot be loaded.
     */
    protected KeyStore loadTrustStore() throws Exception {
        // Overridden because a null trust path would otherwise mean the JDK's own trust instead of
        // Windows-ROOT.
        return load(truststoreType, null, null);
    }
}
