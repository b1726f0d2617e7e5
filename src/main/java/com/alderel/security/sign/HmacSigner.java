package com.alderel.security.sign;

import com.alderel.security.exceptions.SignerException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign and verify data using a Hashed Message Authentication Code (HMAC).
 *
 * <p>Unlike {@link ByteSigner}, which implements asymmetric
 * public/private key signing and verification, an HMAC encodes both
 * signing <i>and</i> verification using the same, symmetric secret key.</p>
 *
 * @see ByteSigner
 */
public final class HmacSigner {

    /**
     * The supported HMAC algorithms.
     */
    public enum Algorithm {

        HMAC_SHA1("HmacSHA1"),
        HMAC_SHA256("HmacSHA256"),
        HMAC_SHA512("HmacSHA512");

        private final String algorithmName_;

        Algorithm(final String algorithmName) {
            algorithmName_ = algorithmName;
        }

        public String getAlgorithmName() {
            return algorithmName_;
        }

    }

    /**
     * The encoding used to represent the signed digest as a string.
     */
    public enum Encoding {

        /**
         * RFC 4648, standard alphabet.
         */
        BASE64,

        /**
         * RFC 4648, URL- and filename-safe alphabet.
         */
        BASE64_URL,

        /**
         * Lowercase hexadecimal.
         */
        HEX

    }

    /**
     * Lowercase digits, so the HEX encoding always produces lowercase output; fromHex accepts
     * either case.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private final Algorithm algorithm_;
    private final Encoding encoding_;
    private final byte[] secret_;
    private final byte[] message_;

    private HmacSigner(final Algorithm algorithm,
                       final Encoding encoding,
                       final byte[] secret,
                       final byte[] message) {
        algorithm_ = Objects.requireNonNull(algorithm, "Algorithm cannot be null.");
        encoding_ = Objects.requireNonNull(encoding, "Encoding cannot be null.");
        // The secret and message are cloned so that later changes to the caller's arrays, or to a
        // reused builder's arrays, cannot change what this signer signs.
        secret_ = Objects.requireNonNull(secret, "Secret cannot be null.").clone();
        message_ = Objects.requireNonNull(message, "Message cannot be null.").clone();
    }

    /**
     * Encodes the message using the given secret as a string at the configured
     * algorithm and encoding.
     *
     * @return the resulting encoded signature string
     */
    public String sign() {
        return encode(signToBytes());
    }

    /**
     * Encodes the message using the given secret, returning the raw digest.
     *
     * @return the raw bytes of the HMAC
     */
    public byte[] signToBytes() {
        // A new Mac is created on every call, so a single signer never shares Mac state between
        // calls.
        final String algorithmName = algorithm_.getAlgorithmName();
        final Mac mac;
        try {
            mac = Mac.getInstance(algorithmName);
        } catch (final NoSuchAlgorithmException e) {
            throw new SignerException(
                "No such MAC algorithm: " + algorithmName, e);
        }
        try {
            // The key is tagged with the same algorithm name as the Mac. The builder rejects an
            // empty secret, but a build() without setSecret passes null, which the constructor
            // rejects.
            mac.init(new SecretKeySpec(secret_, algorithmName));
        } catch (final InvalidKeyException e) {
            throw new SignerException(
                "Failed to initialize MAC with the given secret.", e);
        }
        return mac.doFinal(message_);
    }

    /**
     * Computes the signature of the message and compares it, using a
     * constant-time comparison, against the given expected signature.
     *
     * @param expectedSignature
     *          The expected signature string, generally generated elsewhere
     *          using this signer and the same secret, cannot be {@code null}
     * @return {@code true} if the signature is valid, false otherwise
     */
    public boolean verify(final String expectedSignature) {
        Objects.requireNonNull(expectedSignature, "Expected signature cannot be null.");
        final byte[] expected;
        try {
            // Every decoder used here reports malformed input as IllegalArgumentException, which
            // covers bad Base64 and the odd-length or non-hex cases from fromHex.
            expected = decode(expectedSignature);
        } catch (final IllegalArgumentException e) {
            // A malformed, undecodable signature is simply invalid.
            return false;
        }
        return verify(expected);
    }

    /**
     * Computes the signature of the message and compares it, using a
     * constant-time comparison, against the given expected raw signature.
     *
     * @param expectedSignature
     *          The expected, raw signature bytes, cannot be {@code null}
     * @return {@code true} if the signature is valid, false otherwise
     */
    public boolean verify(final byte[] expectedSignature) {
        Objects.requireNonNull(expectedSignature, "Expected signature cannot be null.");
        // Use MessageDigest.isEqual for a constant-time comparison to mitigate
        // timing analysis.
        return MessageDigest.isEqual(signToBytes(), expectedSignature);
    }

    /**
     * Both encode and decode switch on the same encoding, so a signature is only verified
     * correctly when it is checked with the encoding that produced it.
     */
    private String encode(final byte[] digest) {
        switch (encoding_) {
            case BASE64:
                return Base64.getEncoder().encodeToString(digest);
            case BASE64_URL:
                return Base64.getUrlEncoder().encodeToString(digest);
            case HEX:
                return toHex(digest);
            default:
                throw new SignerException("Unsupported encoding: " + encoding_);
        }
    }

    private byte[] decode(final String encoded) {
        switch (encoding_) {
            case BASE64:
                return Base64.getDecoder().decode(encoded);
            case BASE64_URL:
                return Base64.getUrlDecoder().decode(encoded);
            case HEX:
                return fromHex(encoded);
            default:
                throw new SignerException("Unsupported encoding: " + encoding_);
        }
    }

    private static String toHex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte octet : bytes) {
            // The mask removes the sign extension from the arithmetic shift; for the byte 0xAB
            // this gives digit 10, "a", and not a negative index.
            sb.append(HEX_DIGITS[(octet >> 4) & 0x0f]);
            sb.append(HEX_DIGITS[octet & 0x0f]);
        }
        return sb.toString();
    }

    private static byte[] fromHex(final String hex) {
        // Every byte takes exactly two characters, for example "0a1f" becomes {0x0a, 0x1f}, so an
        // odd length cannot be decoded.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException(
                "Hex string must have an even length.");
        }
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            final int high = Character.digit(hex.charAt(i * 2), 16);
            final int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException(
                    "Hex string contains a non-hex character.");
            }
            // Combines the high and low nibbles, for example 'a' and 'b' give 0xab; the narrowing
            // cast to byte makes the value -85.
            bytes[i] = (byte)((high << 4) | low);
        }
        return bytes;
    }

    public static final class Builder {
        /**
         * Defaults are HMAC-SHA256 with standard Base64. The secret and message start as null and
         * must be set before build(), or the constructor throws.
         */
        private Algorithm algorithm_ = Algorithm.HMAC_SHA256;
        private Encoding encoding_ = Encoding.BASE64;
        private byte[] secret_;
        private byte[] message_;

        public Builder setAlgorithm(final Algorithm algorithm) {
            algorithm_ = Objects.requireNonNull(algorithm, "Algorithm cannot be null.");
            return this;
        }

        public Builder setEncoding(final Encoding encoding) {
            encoding_ = Objects.requireNonNull(encoding, "Encoding cannot be null.");
            return this;
        }

        public Builder setSecret(final byte[] secret) {
            Objects.requireNonNull(secret, "Secret cannot be null.");
            if (secret.length == 0) {
                throw new IllegalArgumentException(
                    "Secret cannot be empty.");
            }
            // The array is stored without copying; the copy is taken in the HmacSigner constructor
            // when build() runs.
            secret_ = secret;
            return this;
        }

        public Builder setSecret(final String secret) {
            Objects.requireNonNull(secret, "Secret cannot be null.");
            // String secrets are converted as UTF-8, so signers on both sides must use the same
            // charset to get matching MACs.
            return setSecret(secret.getBytes(StandardCharsets.UTF_8));
        }

        public Builder setMessage(final byte[] message) {
            message_ = Objects.requireNonNull(message, "Message cannot be null.");
            return this;
        }

        public Builder setMessage(final String message) {
            Objects.requireNonNull(message, "Message cannot be null.");
            return setMessage(message.getBytes(StandardCharsets.UTF_8));
        }

        public HmacSigner build() {
            return new HmacSigner(algorithm_, encoding_, secret_, message_);
        }
    }

}
