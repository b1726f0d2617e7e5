package com.alderel.security.sign;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sign and verify strings, by default using an asymmetric cryptographic
 * encoding algorithm. The encoded strings can be used to ensure that
 * the exact content of a string has not changed in-flight (i.e: the
 * content, integrity and authenticity of the string are ensured).
 */
public final class StringSigner {

    /**
     * Either key may be null. sign() uses only the private key and verification uses only the
     * public key, so a signer built with one key is limited to that side.
     */
    private final ByteSigner.Algorithm algorithm_;
    private final PublicKey publicKey_;
    private final PrivateKey privateKey_;

    /**
     * Keys are not checked here, so a missing key only shows up when ByteSigner is asked to sign
     * or extract with it.
     */
    private StringSigner(final ByteSigner.Algorithm algorithm,
                         final @Nullable PublicKey publicKey,
                         final @Nullable PrivateKey privateKey) {
        algorithm_ = Objects.requireNonNull(algorithm, "Algorithm cannot be null.");
        publicKey_ = publicKey;
        privateKey_ = privateKey;
    }

    /**
     * Signs the string using the configured private key and algorithm.
     *
     * The signed string is Base64-encoded (using the URL-safe encoder) and
     * safe to transmit over the wire across all character sets.
     *
     * @param toSign
     *          The string to be signed and Base64-encoded, cannot be {@code null}
     * @return a new, signed and Base64-encoded string suitable for persistence or
     * transmission
     */
    public String sign(final @Nonnull String toSign) {
        Objects.requireNonNull(toSign, "String to sign cannot be null.");

        // The text is encoded as UTF-8 both here and in verifyAndGet, so non-ASCII content
        // survives the round trip.
        final byte[] bytes = toSign.getBytes(StandardCharsets.UTF_8);
        // Sign the string using the configured private key.
        final byte[] signed = new ByteSigner.Builder()
            .setAlgorithm(algorithm_)
            .setPrivateKey(privateKey_)
            .setMessage(bytes)
            .build()
            .sign();

        // Base64 the signed blob using the URL-safe alphabet such that the
        // output is safe in all character sets.
        return Base64.getUrlEncoder().encodeToString(signed);
    }

    /**
     * Verifies that the signed string has not changed in some way since the
     * signature was generated.
     *
     * @param signed
     *          The signed and Base64-encoded string to be verified, cannot be {@code null}
     * @return {@code true} if the integrity of the string is ensured, {@code false} otherwise
     */
    public boolean verify(final @Nonnull String signed) {
        // An empty verified string still counts as valid, because only a null result means
        // failure.
        return verifyAndGet(signed) != null;
    }

    /**
     * Verifies that the signed string has not changed in some way since the
     * signature was generated, correctly handling all supported character sets.
     *
     * If the signed string is successfully signed, this method will extract the
     * plain-text string from the input and return it. Otherwise, the given string
     * has been tampered with or is otherwise invalid.
     *
     * @param signed
     *          The signed and Base64-encoded string to be verified, cannot be {@code null}
     * @return a new string with the verified contents extracted from the
     * signed input, or {@code null} if the string could not be verified
     * @see #verify(String)
     */
    public @Nullable String verifyAndGet(final @Nonnull String signed) {
        Objects.requireNonNull(signed, "Signed string cannot be null.");

        // Decode into a byte-array, from the URL-safe Base64 alphabet.
        final byte[] decoded;
        try {
            // Only the URL-safe alphabet is accepted, so a blob encoded with the standard alphabet
            // containing '+' or '/' fails here and is treated as unverified.
            decoded  = Base64.getUrlDecoder().decode(signed);
        } catch (final IllegalArgumentException e) {
            // The string is not valid Base64, if it can't even be decoded
            // it is clearly not properly signed. Given verification is a
            // boolean operation there is no need to leak the root cause.
            return null;
        }

        // Verify the integrity of the byte[] using the configured public key.
        final byte[] verified = new ByteSigner.Builder()
            .setAlgorithm(algorithm_)
            .setPublicKey(publicKey_)
            .setMessage(decoded)
            .build()
            .extract();

        if (verified == null) {
            // Null is returned when the signed string could not be verified.
            return null;
        } else {
            // The signed string was successfully verified.
            // Convert the byte[] into a string using the UTF-8 Charset.
            return new String(verified, StandardCharsets.UTF_8);
        }
    }

    public static final class Builder {
        /**
         * The default algorithm is SHA512_WITH_RSA, and the String key setters also default to RSA
         * keys, so the two defaults agree.
         */
        private ByteSigner.Algorithm algorithm_ = ByteSigner.Algorithm.SHA512_WITH_RSA;
        private PublicKey publicKey_;
        private PrivateKey privateKey_;

        public Builder setAlgorithm(final ByteSigner.Algorithm algorithm) {
            algorithm_ = Objects.requireNonNull(algorithm, "Algorithm cannot be null.");
            return this;
        }

        /**
         * A null key is accepted and stored.
         */
        public Builder setPublicKey(final PublicKey publicKey) {
            publicKey_ = publicKey;
            return this;
        }

        /**
         * Configures the public key used for signature verification from a
         * Base64-encoded X.509 encoded key, using the default (RSA) algorithm.
         *
         * @param encodedPublicKey
         *          The Base64-encoded ({@code X.509} DER) public key
         */
        public Builder setPublicKey(final String encodedPublicKey) {
            // Decoding happens right away, so a malformed key throws SignerException here instead
            // of at build() or sign().
            return setPublicKey(KeyDecoder.publicKey(encodedPublicKey));
        }

        /**
         * Configures the public key used for signature verification from a
         * Base64-encoded X.509 encoded key, using the given key algorithm.
         *
         * @param encodedPublicKey
         *          The Base64-encoded ({@code X.509} DER) public key
         * @param algorithm
         *          The key algorithm (eg: {@code RSA})
         */
        public Builder setPublicKey(final String encodedPublicKey,
                                    final String algorithm) {
            return setPublicKey(KeyDecoder.publicKey(encodedPublicKey, algorithm));
        }

        public Builder setPrivateKey(final PrivateKey privateKey) {
            privateKey_ = privateKey;
            return this;
        }

        /**
         * Configures the private key used for signing from a Base64-encoded
         * PKCS#8 encoded key, using the default (RSA) algorithm.
         *
         * @param encodedPrivateKey
         *          The Base64-encoded ({@code PKCS#8} DER) private key
         */
        public Builder setPrivateKey(final String encodedPrivateKey) {
            return setPrivateKey(KeyDecoder.privateKey(encodedPrivateKey));
        }

        /**
         * Configures the private key used for signing from a Base64-encoded
         * PKCS#8 encoded key, using the given key algorithm.
         *
         * @param encodedPrivateKey
         *          The Base64-encoded ({@code PKCS#8} DER) private key
         * @param algorithm
         *          The key algorithm (eg: {@code RSA})
         */
        public Builder setPrivateKey(final String encodedPrivateKey,
                                     final String algorithm) {
            return setPrivateKey(KeyDecoder.privateKey(encodedPrivateKey, algorithm));
        }

        public StringSigner build() {
            return new StringSigner(algorithm_, publicKey_, privateKey_);
        }
    }

}
