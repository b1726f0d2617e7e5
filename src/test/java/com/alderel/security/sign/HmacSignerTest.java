/*
 * Tests HmacSigner against a published HMAC-SHA256 vector. It checks that signing then verifying
 * succeeds in every encoding, that malformed or changed signatures verify false, and that an empty
 * secret throws.
 */
package com.alderel.security.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HmacSignerTest {

    /**
     * Fixed secret and message, so the expected HEX signature is known ahead of time.
     */
    private static HmacSigner signer(final HmacSigner.Encoding encoding) {
        return new HmacSigner.Builder()
            .setEncoding(encoding).setSecret("Jefe").setMessage("what do ya want for nothing?").build();
    }

    @Test
    void matchesPublishedHmacSha256Vector() {
        // RFC 4231, test case 2.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
            signer(HmacSigner.Encoding.HEX).sign());
    }

    @Test
    void signatureVerifiesInEachEncoding() {
        // Going over values() covers any encoding added later, and the encoding name labels a
        // failure.
        for (final HmacSigner.Encoding encoding : HmacSigner.Encoding.values()) {
            final HmacSigner signer = signer(encoding);
            assertTrue(signer.verify(signer.sign()), encoding.name());
        }
    }

    @Test
    void malformedOrChangedSignatureVerifiesFalse() {
        final HmacSigner hex = signer(HmacSigner.Encoding.HEX);
        final String signature = hex.sign();
        // Dropping one character leaves an odd-length hex string, which verify reports as false
        // rather than throwing.
        assertFalse(hex.verify(signature.substring(1)));
        assertFalse(hex.verify("zz" + signature.substring(2)));
        // Well-formed hex with a changed first byte, since the expected signature starts with 5b,
        // not 00.
        assertFalse(hex.verify("00" + signature.substring(2)));
        // Text that is not valid Base64 gives false, not an exception.
        assertFalse(signer(HmacSigner.Encoding.BASE64).verify("not*base64"));
    }

    @Test
    void emptySecretThrows() {
        assertThrows(IllegalArgumentException.class, () -> new HmacSigner.Builder().setSecret(""));
    }

}
