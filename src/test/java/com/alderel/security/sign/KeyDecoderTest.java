/*
 * Tests KeyDecoder, which takes PEM-wrapped or bare Base64 keys and throws SignerException for bad
 * text, the wrong key kind or an unknown algorithm.
 */
package com.alderel.security.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alderel.security.exceptions.SignerException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyDecoderTest {

    private static KeyPair keyPair_;

    @BeforeAll
    static void generateKeyPair() throws Exception {
        keyPair_ = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Test
    void pemArmoredAndBareBase64DecodeAlike() {
        final byte[] encoded = keyPair_.getPublic().getEncoded();
        // A PEM block with 64-character lines and a trailing newline, so decoding must strip the
        // armour lines and line breaks.
        final String pem = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(encoded) +
            "\n-----END PUBLIC KEY-----\n";
        assertEquals(keyPair_.getPublic(), KeyDecoder.publicKey(pem));
        assertEquals(keyPair_.getPublic(),
            KeyDecoder.publicKey(Base64.getEncoder().encodeToString(encoded)));
    }

    @Test
    void badKeysThrow() {
        final String privateKey =
            Base64.getEncoder().encodeToString(keyPair_.getPrivate().getEncoded());
        final String publicKey =
            Base64.getEncoder().encodeToString(keyPair_.getPublic().getEncoded());
        assertThrows(SignerException.class, () -> KeyDecoder.publicKey("not*base64"));
        // PKCS#8 private-key bytes do not decode as a public key.
        assertThrows(SignerException.class, () -> KeyDecoder.publicKey(privateKey));
        // An unknown key algorithm name throws SignerException rather than a JCA exception.
        assertThrows(SignerException.class, () -> KeyDecoder.publicKey(publicKey, "NOPE"));
    }

}
