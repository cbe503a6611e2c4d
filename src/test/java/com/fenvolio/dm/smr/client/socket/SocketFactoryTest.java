package com.fenvolio.dm.smr.client.socket;

import static org.junit.Assert.fail;

import java.security.KeyStoreException;

import org.junit.Test;

/**
 * Key stores that cannot be used: a missing key store, and the Windows certificate store, which
 * these machines lack.
 */
public class SocketFactoryTest {

    private static void make(final String factory, final String keystorePath) throws KeyStoreException {
        AbstractSocketFactory.getInstance(factory, "com.sun.crypto.provider.SunJCE", null,
            "localhost", 1, null, -1, null, null, null, keystorePath, "changeit", "PKCS12",
            "stubs/keys/trust.jks", "changeit", "JKS", 0);
    }

    @Test
    public void aKeyStoreThatCannotBeLoadedGivesKeyStoreException() throws Exception {
        // A usable key store must load first, so the failures below come from the key store alone
        // and not from the other arguments.
        make(JSSESocketFactory.class.getName(), "stubs/keys/client.p12");
        try {
            make(JSSESocketFactory.class.getName(), "stubs/keys/missing.p12");
            fail("missing key store taken");
        } catch (KeyStoreException expected) {
            // refused
        }
        try {
            // The key store path is null here, so only the lack of a Windows store can cause the
            // refusal.
            make(MSCryptoSocketFactory.class.getName(), null);
            fail("a Windows certificate store was found");
        } catch (KeyStoreException expected) {
            // refused
        }
    }
}
