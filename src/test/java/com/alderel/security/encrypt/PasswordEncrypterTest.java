/*
 * Tests password-based encryption, whose output starts with a header giving the version,
 * key-derivation algorithm, iteration count and salt. Decryption reads these back, so changing any
 * header field, using the wrong password or cutting the input gives null. The builder throws on
 * iteration counts and salt lengths out of range.
 */
package com.alderel.security.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PasswordEncrypterTest {

    private static final String MESSAGE = "Hello!";

    private static byte[] encrypt() {
        return new PasswordEncrypter.Builder()
            .setPassword("hunter2").setMessage(MESSAGE).setIterationCount(1_000).build().encrypt();
    }

    private static byte[] decrypt(final String password, final byte[] encrypted) {
        return new PasswordEncrypter.Builder()
            .setPassword(password).setMessage(encrypted).build().decrypt();
    }

    @Test
    void roundTripAndWrongPassword() {
        final byte[] encrypted = encrypt();
        assertArrayEquals(MESSAGE.getBytes(StandardCharsets.UTF_8), decrypt("hunter2", encrypted));
        // One changed character in the password derives a different key, so authentication fails
        // and null is returned.
        assertNull(decrypt("hunter3", encrypted));
    }

    @Test
    void changedHeaderGivesNull() {
        final byte[] encrypted = encrypt();
        // Header: version (0), algorithm id (1), iteration count (2-5), salt length (6), salt (7-).
        final byte[] version = encrypted.clone();
        version[0] = 2;
        final byte[] algorithm = encrypted.clone();
        algorithm[1] = 9;
        final byte[] otherAlgorithm = encrypted.clone();
        // A known algorithm id still fails, because it derives a different key from the same
        // password and salt.
        otherAlgorithm[1] = PasswordEncrypter.Algorithm.PBKDF2_WITH_HMAC_SHA256.getId();
        final byte[] tooCostly = encrypted.clone();
        // putInt at offset 2 writes bytes 2-5 big-endian, replacing the stored count with one past
        // the allowed maximum.
        ByteBuffer.wrap(tooCostly).putInt(2, PasswordEncrypter.MAX_ITERATION_COUNT + 1);
        final byte[] otherCount = encrypted.clone();
        // 999 is a valid count, but it derives a different key than 1,000 did, so decryption
        // fails.
        ByteBuffer.wrap(otherCount).putInt(2, 999);
        final byte[] salt = encrypted.clone();
        // Byte 7 is the first salt byte, so the salt changes and so does the derived key.
        salt[7] ^= 1;
        for (final byte[] changed : Arrays.asList(version, algorithm, otherAlgorithm, tooCostly,
                otherCount, salt)) {
            assertNull(decrypt("hunter2", changed));
        }
    }

    @Test
    void truncatedInputGivesNull() {
        final byte[] encrypted = encrypt();
        // Cut inside the fixed header, inside the salt, just after the IV, and inside the tag.
        for (final int length : new int[] {7, 20, 24 + 12, 24 + 12 + 15}) {
            assertNull(decrypt("hunter2", Arrays.copyOf(encrypted, length)));
        }
    }

    @Test
    void builderRejectsIterationCountAndSaltLengthOutsideBounds() {
        final PasswordEncrypter.Builder builder = new PasswordEncrypter.Builder();
        // Counts must lie between 1 and MAX_ITERATION_COUNT; both 0 and the maximum plus one
        // throw.
        assertThrows(IllegalArgumentException.class, () -> builder.setIterationCount(0));
        assertThrows(IllegalArgumentException.class,
            () -> builder.setIterationCount(PasswordEncrypter.MAX_ITERATION_COUNT + 1));
        assertThrows(IllegalArgumentException.class, () -> builder.setSaltLengthBytes(7));
        // 7 and 256 are rejected. 256 would not fit the single salt-length byte at offset 6.
        assertThrows(IllegalArgumentException.class, () -> builder.setSaltLengthBytes(256));
    }

}
