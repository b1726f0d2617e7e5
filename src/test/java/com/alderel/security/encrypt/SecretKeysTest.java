/*
 * Tests SecretKeys: Base64 round trips, tolerant decoding of whitespace and URL-safe text, and
 * CipherException for bad Base64, wrong key lengths and invalid sizes.
 */
package com.alderel.security.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alderel.security.exceptions.CipherException;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

class SecretKeysTest {

    @Test
    void randomKeyRoundTripsThroughBase64() {
        // Compares the encoded bytes, since the decoded key is a different object.
        final SecretKey key = SecretKeys.random();
        assertArrayEquals(key.getEncoded(),
            SecretKeys.fromBase64(SecretKeys.toBase64(key)).getEncoded());
    }

    @Test
    void fromBase64AcceptsWhitespaceAndUrlSafeCharacters() {
        // 32 bytes, so the decoded key has a valid AES length and only the text form is tested.
        final byte[] keyBytes = new byte[32];
        // FB EF BE encodes as "----" in the URL-safe alphabet, and FF FF FF as "____".
        Arrays.fill(keyBytes, (byte) 0xFF);
        keyBytes[0] = (byte) 0xFB;
        keyBytes[1] = (byte) 0xEF;
        keyBytes[2] = (byte) 0xBE;
        final String urlSafe = Base64.getUrlEncoder().encodeToString(keyBytes);
        // Splitting at character 20 with a newline and spaces makes the decoder skip whitespace
        // inside the text, not only at its ends.
        final String wrapped = urlSafe.substring(0, 20) + "\n  " + urlSafe.substring(20);
        assertArrayEquals(keyBytes, SecretKeys.fromBase64(wrapped).getEncoded());
    }

    @Test
    void badKeysAndLengthsThrow() {
        // 20 bytes is not an AES key length of 16, 24 or 32 bytes, so decoding throws.
        final String twentyBytes = Base64.getEncoder().encodeToString(new byte[20]);
        final String sixteenBytes = Base64.getEncoder().encodeToString(new byte[16]);
        assertThrows(CipherException.class, () -> SecretKeys.fromBase64(twentyBytes));
        // 16 bytes is a valid AES length but not a ChaCha20 length, which must be 32, so the check
        // depends on the algorithm.
        assertThrows(CipherException.class,
            () -> SecretKeys.fromBase64(sixteenBytes, SecretKeys.CHACHA20_KEY_ALGORITHM));
        assertThrows(CipherException.class, () -> SecretKeys.fromBase64("not*base64!"));
        // 100 bits is not a supported key size, and the error comes as CipherException, not as a
        // JCA exception.
        assertThrows(CipherException.class, () -> SecretKeys.random(100));
    }

}
