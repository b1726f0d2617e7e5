/*
 * Tests ChaCha20-Poly1305 encryption with associated data. It checks a round trip, that a changed
 * byte or input too short for nonce and tag gives null, and that the builder rejects a key of the
 * wrong size.
 */
package com.alderel.security.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

class ChaCha20Poly1305EncrypterTest {

    private static final byte[] MESSAGE = "Hello!".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AAD = "header".getBytes(StandardCharsets.UTF_8);

    /**
     * A 32-byte ChaCha20 key, which differs from the AES key made by SecretKeys.random().
     */
    private final SecretKey key_ = SecretKeys.randomChaCha20();

    private byte[] decrypt(final byte[] encrypted) {
        return new ChaCha20Poly1305Encrypter.Builder()
            .setSecretKey(key_).setMessage(encrypted).setAssociatedData(AAD).build().decrypt();
    }

    @Test
    void roundTripWithAssociatedDataAndChangedByte() {
        final byte[] encrypted = new ChaCha20Poly1305Encrypter.Builder()
            .setSecretKey(key_).setMessage(MESSAGE).setAssociatedData(AAD).build().encrypt();
        assertArrayEquals(MESSAGE, decrypt(encrypted));
        // This changes the array in place, so the next decrypt sees the altered ciphertext.
        encrypted[encrypted.length - 1] ^= 1;
        assertNull(decrypt(encrypted));
    }

    @Test
    void inputShorterThanNonceAndTagGivesNull() {
        // A 12-byte nonce and a 16-byte tag need at least 28 bytes, so 27 is one byte short and
        // gives null.
        assertNull(decrypt(new byte[27]));
    }

    @Test
    void builderRefusesSixteenByteKey() {
        // random(128) makes a 16-byte key, and ChaCha20 needs 32 bytes, so the setter throws at
        // once.
        assertThrows(IllegalArgumentException.class,
            () -> new ChaCha20Poly1305Encrypter.Builder().setSecretKey(SecretKeys.random(128)));
    }

}
