/*
 * Checks ClientConfiguration through its setters and getters alone: how a list of node addresses
 * is split, how a location becomes either a naming host or a node list, how passwords are masked
 * in toString, and which identity and location values are refused.
 */
package com.fenvolio.dm.router.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * Configuring a client.
 */
public class ClientConfigurationTest {

    @Test
    public void takesNodesFromAListOrALocationAndHidesPasswords() {
        final ClientConfiguration config = new ClientConfiguration();
        // A comma, a comma followed by a space, and a doubled semicolon all act as separators, and
        // the empty entry between the two semicolons is expected to be dropped.
        config.setUrlStrings("a:1, b:2;;c:3");
        assertEquals(Arrays.asList(new String[] {"a:1", "b:2", "c:3"}), config.getUrls());
        // A URL given as the location is expected to become the naming host instead of a node
        // list.
        config.setLocation("https://naming/nodes");
        assertEquals("https://naming/nodes", config.getNamingHost());
        config.setLocation("x:1 y:2");
        assertEquals(Arrays.asList(new String[] {"x:1", "y:2"}), config.getUrls());
        // Passing back the list that was just read must leave the same two entries.
        config.setUrls(config.getUrls());
        assertEquals(Arrays.asList(new String[] {"x:1", "y:2"}), config.getUrls());

        config.setKeyStorePassword("key-secret");
        config.setTrustStorePassword("trust-secret");
        config.setProxyPassword("proxy-secret");
        final String text = config.toString();
        // Each assertion's message is the whole text, so a failure shows what was actually
        // printed.
        assertFalse(text, text.indexOf("secret") >= 0);
        assertTrue(text, text.indexOf("keystore-password=*****") >= 0);
    }

    @Test
    public void refusesAnOverlongIdentityAndABlankLocation() {
        final ClientConfiguration config = new ClientConfiguration();
        final char[] longest = new char[64];
        Arrays.fill(longest, 'i');
        // 64 characters is the longest identity accepted; one more must be refused and must leave
        // the earlier value in place.
        config.setIdentity(new String(longest));
        try {
            config.setIdentity(new String(longest) + "i");
            fail("65 characters taken");
        } catch (IllegalArgumentException expected) {
            assertEquals(new String(longest), config.getIdentity());
        }
        try {
            config.setLocation("  ");
            fail("blank location taken");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
