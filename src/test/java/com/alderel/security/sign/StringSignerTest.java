/*
 * Tests StringSigner with a shared RSA key pair. It checks a non-ASCII round trip, a changed
 * character failing to verify, and that signed text rewritten in the standard Base64 alphabet
 * gives null.
 */
package com.alderel.security.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StringSignerTest {

    private static StringSigner signer_;

    @BeforeAll
    static void buildSigner() throws Exception {
        final KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        signer_ = new StringSigner.Builder()
            .setPublicKey(Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()))
            .setPrivateKey(Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()))
            .build();
    }

    @Test
    void signThenVerifyAndGetNonAscii() {
        // The text survives the round trip intact, so it is encoded as UTF-8 and not as ASCII.
        assertEquals("Grüße, 世界", signer_.verifyAndGet(signer_.sign("Grüße, 世界")));
    }

    @Test
    void changedCharacterNoLongerVerifies() {
        final String signed = signer_.sign("Hello!");
        // Picks a letter that differs from the one at index 10, so the string always changes.
        final char replacement = signed.charAt(10) == 'A' ? 'B' : 'A';
        assertFalse(signer_.verify(signed.substring(0, 10) + replacement + signed.substring(11)));
    }

    @Test
    void standardAlphabetGivesNull() {
        // A run of '?' (0x3F) always encodes with at least one '_', which the standard
        // alphabet writes as '/'.
        final String signed = signer_.sign("????????");
        // After mapping to the standard alphabet, verifyAndGet returns null rather than throwing.
        assertNull(signer_.verifyAndGet(signed.replace('-', '+').replace('_', '/')));
    }

}
