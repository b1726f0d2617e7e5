/*
 * Tests AES-GCM encryption with associated data under a random key. Round trips succeed, while a
 * changed byte, different associated data, a different tag length and input too short for the IV
 * and tag all give null. The builder throws on IV and tag lengths out of range.
 */
package com.alderel.security.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

class AESGaloisCounterEncrypterTest {

    private static final byte[] MESSAGE = "Hello!".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AAD = "header".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit makes a new instance for each test, so each test encrypts under a fresh key.
     */
    private final SecretKey key_ = SecretKeys.random();

    private byte[] encrypt() {
        return new AESGaloisCounterEncrypter.Builder()
            .setSecretKey(key_).setMessage(MESSAGE).setAssociatedData(AAD).build().encrypt();
    }

    /**
     * Returns the builder rather than a built object, so a test can change the associated data or
     * tag length before building.
     */
    private AESGaloisCounterEncrypter.Builder decrypter(final byte[] encrypted) {
        return new AESGaloisCounterEncrypter.Builder()
            .setSecretKey(key_).setMessage(encrypted).setAssociatedData(AAD);
    }

    @Test
    void roundTripWithAssociatedData() {
        assertArrayEquals(MESSAGE, decrypter(encrypt()).build().decrypt());
    }

    @Test
    void tamperedOrMismatchedInputGivesNull() {
        final byte[] encrypted = encrypt();
        final byte[] changed = encrypted.clone();
        // Flipping one bit of the last byte is enough to break authentication, so decrypt is
        // expected to give null and not throw.
        changed[changed.length - 1] ^= 1;
        assertNull(decrypter(changed).build().decrypt());
        assertNull(decrypter(encrypted).setAssociatedData(new byte[] {1}).build().decrypt());
        // The tag length at decryption must match the one used to encrypt; 96 bits differs, so the
        // test expects null.
        assertNull(decrypter(encrypted).setTagLengthBits(96).build().decrypt());
    }

    @Test
    void inputShorterThanIvAndTagGivesNull() {
        final byte[] encrypted = encrypt();
        // Cut just after the IV, and inside the tag.
        for (final int length : new int[] {12, 12 + 15}) {
            assertNull(decrypter(Arrays.copyOf(encrypted, length)).build().decrypt());
        }
    }

    @Test
    void builderRejectsIvAndTagOutsideBounds() {
        final AESGaloisCounterEncrypter.Builder builder = new AESGaloisCounterEncrypter.Builder();
        // An 11-byte IV is rejected, while the 12 bytes the truncation test relies on are in
        // range.
        assertThrows(IllegalArgumentException.class, () -> builder.setIvLengthBytes(11));
        assertThrows(IllegalArgumentException.class, () -> builder.setTagLengthBits(88));
        assertThrows(IllegalArgumentException.class, () -> builder.setTagLengthBits(136));
        // 100 lies between the rejected 88 and 136 but is rejected too, so range alone does not
        // decide a valid tag length.
        assertThrows(IllegalArgumentException.class, () -> builder.setTagLengthBits(100));
    }

}
