package com.alderel.security.sign;

import com.alderel.security.exceptions.SignerException;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Sign and verify bytes using an asymmetric public/private key signature
 * algorithm. The message is signed with the private key, and the signature
 * is verified with the matching public key.
 *
 * <p>The signed output is a single self-contained byte array that carries
 * both the signature and the message, so {@link #extract()} can verify it
 * and give the original message back:</p>
 *
 * <pre>
 * +-----------------------+------------------------+--------------------+
 * | signature length (4)  | signature (n bytes)    | message (m bytes)  |
 * +-----------------------+------------------------+--------------------+
 * </pre>
 *
 * <p>The signature length is a big-endian int.</p>
 *
 * @see HmacSigner
 */
public final class ByteSigner {

    /**
     * The supported signature algorithms.
     */
    public enum Algorithm {

        SHA512_WITH_RSA("SHA512withRSA"),
        SHA512_WITH_ECDSA("SHA512withECDSA");

        private final String algorithmName_;

        Algorithm(final String algorithmName) {
            algorithmName_ = algorithmName;
        }

        public String getAlgorithmName() {
            return algorithmName_;
        }

    }

    /**
     * Length, in bytes, of the signature length field that starts a signed blob.
     */
    private static final int SIGNATURE_LENGTH_BYTES = Integer.BYTES;

    private final Algorithm algorithm_;
    @Nullable
    private final PublicKey publicKey_;
    @Nullable
    private final PrivateKey privateKey_;
    /**
     * Holds the message for sign() and the signed blob for extract().
     */
    private final byte[] message_;

    private ByteSigner(final Algorithm algorithm,
                       final @Nullable PublicKey publicKey,
                       final @Nullable PrivateKey privateKey,
                       final byte[] message) {
        algorithm_ = Objects.requireNonNull(algorithm, "Algorithm cannot be null.");
        publicKey_ = publicKey;
        privateKey_ = privateKey;
        // Cloned so later changes to the caller's array cannot alter what is signed or verified.
        message_ = Objects.requireNonNull(message, "Message cannot be null.").clone();
    }

    /**
     * Signs the message using the configured private key and algorithm.
     *
     * @return the signature length, the signature and the message, as one
     * byte array suitable for {@link #extract()}
     */
    public byte[] sign() {
        // Checked here, not at build time, so a signer built only to verify may leave the private
        // key out; without it sign() throws NullPointerException.
        Objects.requireNonNull(privateKey_, "Private key cannot be null.");
        final Signature signature = newSignature();
        final byte[] signed;
        try {
            signature.initSign(privateKey_);
            signature.update(message_);
            signed = signature.sign();
        } catch (final InvalidKeyException | SignatureException e) {
            throw new SignerException(
                "Failed to sign message with the given private key.", e);
        }
        // The buffer is big-endian by default. For example, a 256-byte signature over a 6-byte
        // message gives 4 + 256 + 6 = 266 bytes, starting 00 00 01 00.
        return ByteBuffer.allocate(SIGNATURE_LENGTH_BYTES + signed.length + message_.length)
            .putInt(signed.length)
            .put(signed)
            .put(message_)
            .array();
    }

    /**
     * Verifies the signed message using the configured public key and
     * algorithm, and extracts the original message from it.
     *
     * @return the verified message, or {@code null} if the signed message is
     * malformed or its signature does not verify
     */
    @Nullable
    public byte[] extract() {
        Objects.requireNonNull(publicKey_, "Public key cannot be null.");
        final Signature signature = newSignature();
        try {
            signature.initVerify(publicKey_);
        } catch (final InvalidKeyException e) {
            // Setup errors such as a key of the wrong type throw. Only a bad signed message
            // below returns null.
            throw new SignerException(
                "Failed to initialize signature with the given public key.", e);
        }
        // Fewer than 4 bytes cannot hold the length field, and getInt would throw
        // BufferUnderflowException.
        if (message_.length < SIGNATURE_LENGTH_BYTES) {
            return null;
        }
        final ByteBuffer buffer = ByteBuffer.wrap(message_);
        final int signatureLength = buffer.getInt();
        // Zero, negative and overlong lengths return null before any array is made, so a bad
        // header cannot cause NegativeArraySizeException or an underflow. A length that uses every
        // remaining byte leaves an empty message.
        if (signatureLength < 1 || signatureLength > buffer.remaining()) {
            return null;
        }
        final byte[] signed = new byte[signatureLength];
        buffer.get(signed);
        // Everything after the signature is the message, which may be empty.
        final byte[] message = new byte[buffer.remaining()];
        buffer.get(message);
        try {
            signature.update(message);
            // A signature that does not match returns false. Only one the algorithm cannot parse
            // throws, and the catch below turns that into null as well.
            return signature.verify(signed) ? message : null;
        } catch (final SignatureException e) {
            // A malformed signature is simply invalid.
            return null;
        }
    }

    /**
     * A fresh Signature per call, so sign() and extract() never share state left over from an
     * earlier update.
     */
    private Signature newSignature() {
        final String algorithmName = algorithm_.getAlgorithmName();
        try {
            return Signature.getInstance(algorithmName);
        } catch (final NoSuchAlgorithmException e) {
            throw new SignerException(
                "No such signature algorithm: " + algorithmName, e);
        }
    }

    public static final class Builder {
        /**
         * Defaults to SHA512_WITH_RSA. Either key may stay null, but sign() needs the private key
         * and extract() the public key.
         */
        private Algorithm algorithm_ = Algorithm.SHA512_WITH_RSA;
        private PublicKey publicKey_;
        private PrivateKey privateKey_;
        private byte[] message_;

        public Builder setAlgorithm(final Algorithm algorithm) {
            algorithm_ = Objects.requireNonNull(algorithm, "Algorithm cannot be null.");
            return this;
        }

        public Builder setPublicKey(final @Nullable PublicKey publicKey) {
            publicKey_ = publicKey;
            return this;
        }

        public Builder setPrivateKey(final @Nullable PrivateKey privateKey) {
            privateKey_ = privateKey;
            return this;
        }

        public Builder setMessage(final byte[] message) {
            message_ = Objects.requireNonNull(message, "Message cannot be null.");
            return this;
        }

        public ByteSigner build() {
            // A message that was never set fails here with NullPointerException from the
            // constructor.
            return new ByteSigner(algorithm_, publicKey_, privateKey_, message_);
        }
    }

}
