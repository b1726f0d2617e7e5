package com.alderel.security.sign;

import com.alderel.security.exceptions.SignerException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Helper methods for decoding the Base64-encoded keys that this library's
 * signers are configured with back into their native {@link java.security.Key}
 * representations. The encoded forms are the standard DER/X.509 and PKCS#8
 * structures, Base64-encoded (with optional PEM armor).
 */
public final class KeyDecoder {

    /**
     * The default key algorithm, used when not specified.
     */
    public static final String DEFAULT_KEY_ALGORITHM = "RSA";

    /**
     * Matches any BEGIN or END marker regardless of label, such as PUBLIC KEY, PRIVATE KEY or RSA
     * PRIVATE KEY, and removes only the marker text itself.
     */
    private static final Pattern PEM_ARMOR =
        Pattern.compile("-----(BEGIN|END)[^-]*-----");
    /**
     * Matches single whitespace characters, including the line breaks inside PEM bodies.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s");

    private KeyDecoder() {
        // Pure utility class, cannot be constructed.
    }

    /**
     * Decodes a Base64-encoded X.509 public key using the default algorithm.
     *
     * @param encodedKey
     *          The Base64-encoded ({@code X.509} DER) public key, cannot be {@code null}
     * @return the decoded {@link PublicKey}
     */
    public static PublicKey publicKey(final String encodedKey) {
        // Keys without an explicit algorithm are decoded as RSA.
        return publicKey(encodedKey, DEFAULT_KEY_ALGORITHM);
    }

    /**
     * Decodes a Base64-encoded X.509 public key.
     *
     * @param encodedKey
     *          The Base64-encoded ({@code X.509} DER) public key, cannot be {@code null}
     * @param algorithm
     *          The key algorithm (eg: {@code RSA}), cannot be {@code null}
     * @return the decoded {@link PublicKey}
     */
    public static PublicKey publicKey(final String encodedKey,
                                      final String algorithm) {
        Objects.requireNonNull(encodedKey, "Encoded key cannot be null.");
        // The Base64 is decoded before the algorithm is checked, so bad Base64 is reported ahead
        // of an unknown or null algorithm.
        final byte[] keyBytes = decodeBase64(encodedKey, "public");
        try {
            // The key bytes must be DER X.509 SubjectPublicKeyInfo; a PKCS#8 private key given
            // here fails with InvalidKeySpecException, which is wrapped as SignerException.
            return keyFactory(algorithm).generatePublic(
                new X509EncodedKeySpec(keyBytes));
        } catch (final InvalidKeySpecException e) {
            throw new SignerException(
                "Encoded public key is not a well-formed X.509 " +
                algorithm + " key.", e);
        }
    }

    /**
     * Decodes a Base64-encoded PKCS#8 private key using the default algorithm.
     *
     * @param encodedKey
     *          The Base64-encoded ({@code PKCS#8} DER) private key, cannot be {@code null}
     * @return the decoded {@link PrivateKey}
     */
    public static PrivateKey privateKey(final String encodedKey) {
        return privateKey(encodedKey, DEFAULT_KEY_ALGORITHM);
    }

    /**
     * Decodes a Base64-encoded PKCS#8 private key.
     *
     * @param encodedKey
     *          The Base64-encoded ({@code PKCS#8} DER) private key, cannot be {@code null}
     * @param algorithm
     *          The key algorithm (eg: {@code RSA}), cannot be {@code null}
     * @return the decoded {@link PrivateKey}
     */
    public static PrivateKey privateKey(final String encodedKey,
                                        final String algorithm) {
        Objects.requireNonNull(encodedKey, "Encoded key cannot be null.");
        final byte[] keyBytes = decodeBase64(encodedKey, "private");
        try {
            // The key bytes must be DER PKCS#8; a bare X.509 public key fails here and is wrapped
            // as SignerException.
            return keyFactory(algorithm).generatePrivate(
                new PKCS8EncodedKeySpec(keyBytes));
        } catch (final InvalidKeySpecException e) {
            throw new SignerException(
                "Encoded private key is not a well-formed PKCS#8 " +
                algorithm + " key.", e);
        }
    }

    private static KeyFactory keyFactory(final String algorithm) {
        Objects.requireNonNull(algorithm, "Key algorithm cannot be null.");
        try {
            return KeyFactory.getInstance(algorithm);
        } catch (final NoSuchAlgorithmException e) {
            throw new SignerException(
                "No such key algorithm: " + algorithm, e);
        }
    }

    /**
     * Converts the key text to raw DER bytes. Any decoding failure is rethrown as SignerException,
     * labelled with the kind of key.
     */
    private static byte[] decodeBase64(final String encodedKey, final String kind) {
        // Strip any PEM "BEGIN"/"END" armor lines and all whitespace so that
        // either raw Base64 or conventional PEM-armored keys are accepted.
        String cleaned = PEM_ARMOR.matcher(encodedKey).replaceAll("");
        cleaned = WHITESPACE.matcher(cleaned).replaceAll("");
        // Accept URL-safe Base64 as well.
        cleaned = cleaned.replace('-', '+').replace('_', '/');
        try {
            // Padding is optional for this decoder, but a length that cannot be valid Base64 or a
            // stray character still throws.
            return Base64.getDecoder().decode(cleaned);
        } catch (final IllegalArgumentException e) {
            throw new SignerException(
                "Encoded " + kind + " key is not valid Base64.", e);
        }
    }

}
