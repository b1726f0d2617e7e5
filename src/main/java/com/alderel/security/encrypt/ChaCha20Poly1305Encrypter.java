package com.alderel.security.encrypt;

import com.alderel.security.exceptions.CipherException;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Symmetric ChaCha20-Poly1305 encryption of a message with a 256-bit secret
 * key. ChaCha20-Poly1305 is an authenticated encryption with associated data
 * (AEAD) cipher, the same class of construction as AES-GCM. It generates a random
 * 96-bit nonce, encrypts the message with the secret key using the ChaCha20 stream
 * cipher, and authenticates both the ciphertext and optional associated data with
 * the Poly1305 MAC. The nonce is then prepended to the ciphertext and
 * returned from {@link #encrypt()} for decryption later.
 *
 * <pre>
 *     SecretKey key = SecretKeys.randomChaCha20();
 *
 *     byte[] encrypted = new ChaCha20Poly1305Encrypter.Builder()
 *        .setSecretKey(key)
 *        .setMessage("Hello!".getBytes(StandardCharsets.UTF_8))
 *        .build()
 *        .encrypt();
 *
 *     byte[] decrypted = new ChaCha20Poly1305Encrypter.Builder()
 *       .setSecretKey(key)          // The same secret key used to encrypt original message.
 *       .setMessage(encrypted)      // The 'encrypted' message from the line above.
 *       .build()
 *       .decrypt();
 *
 *     String message = new String(decrypted, StandardCharsets.UTF_8);
 * </pre>
 */
public final class ChaCha20Poly1305Encrypter {

    /**
     * Required length of the randomly generated nonce, in bytes, that is
     * prepended to the encrypted message.
     */
    public static final int NONCE_LENGTH_BYTES = 12;

    /**
     * Length of the Poly1305 authentication tag, in bytes, appended to every
     * encrypted message.
     */
    public static final int TAG_LENGTH_BYTES = 16;

    /**
     * Required length of a ChaCha20 secret key, in bytes.
     */
    public static final int KEY_LENGTH_BYTES = 32;

    /**
     * Tag length and nonce size are fixed by the algorithm, so unlike the AES class nothing is
     * configurable.
     */
    private static final String TRANSFORMATION = "ChaCha20-Poly1305";

    /**
     * Used only to make a fresh nonce for each encrypt() call.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Must be a 32-byte ChaCha20 key, for example from SecretKeys.randomChaCha20().
     */
    private final SecretKey secretKey_;
    /**
     * Holds plaintext for encrypt() and nonce-prefixed ciphertext for decrypt().
     */
    private final byte[] message_;

    /**
     * Null means no AAD. When set, it must match on both sides or decrypt() returns null.
     */
    @Nullable
    private final byte[] associatedData_;

    /**
     * Everything about the cipher is fixed, so only key, message and AAD are taken.
     */
    private ChaCha20Poly1305Encrypter(SecretKey secretKey,
                                      byte[] message,
                                      @Nullable byte[] associatedData) {
        // build() without setSecretKey fails here.
        this.secretKey_ = Objects.requireNonNull(secretKey, "Secret key cannot be null.");
        // The array is cloned, so later changes by the caller have no effect.
        this.message_ = Objects.requireNonNull(message, "Message cannot be null.").clone();
        // The array is cloned. Null stays null, meaning no AAD.
        this.associatedData_ = (associatedData == null ? null : associatedData.clone());
    }

    /**
     * Encrypt the message given to the builder {@link Builder#setMessage(byte[])} using
     * the given secret key {@link Builder#setSecretKey(SecretKey)}.
     *
     * <p>This will generate a 'random nonce' to use with
     * ChaCha20-Poly1305.</p>
     *
     * @return the encrypted message which is prepended with the 'nonce' used to
     * encrypt it
     */
    public byte[] encrypt() {
        // A fresh 12-byte nonce each call. Reusing a nonce with the same key breaks
        // ChaCha20-Poly1305.
        final byte[] nonce = new byte[NONCE_LENGTH_BYTES];
        // Random nonces mean the same input encrypts differently every time.
        SECURE_RANDOM.nextBytes(nonce);
        // A new Cipher per call, so no state is shared between calls.
        final Cipher cipher = newCipher();
        try {
            // ChaCha20 takes its per-message nonce as the IV parameter spec.
            final IvParameterSpec spec = new IvParameterSpec(nonce);
            // The nonce is passed as an IvParameterSpec, which is how this transformation takes
            // it.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey_, spec);
            // AAD must be set after cipher is initialized.
            if (associatedData_ != null) {
                // Authenticated only. It is neither encrypted nor included in the output.
                cipher.updateAAD(associatedData_);
            }
            // Do actual encryption using ChaCha20 + Poly1305.
            final byte[] encrypted = cipher.doFinal(message_);
            // The returned data is the 'nonce' prepended to the encrypted message bytes.
            return ByteBuffer.allocate(nonce.length + encrypted.length)
                .put(nonce)
                .put(encrypted)
                .array();
        } catch (InvalidKeyException | InvalidAlgorithmParameterException |
                IllegalBlockSizeException | BadPaddingException e) {
            // Checked exceptions become the unchecked CipherException.
            throw new CipherException("Failed to encrypt message.", e);
        }
    }

    /**
     * Decrypt the message given to the builder {@link Builder#setMessage(byte[])} using
     * the given secret key {@link Builder#setSecretKey(SecretKey)}. This will extract
     * the 'nonce' included at the beginning of the encrypted message before
     * decrypting the rest of it.
     *
     * <p>This method strips off the first {@link #NONCE_LENGTH_BYTES} bytes
     * and uses them as the 'nonce'.</p>
     *
     * @return this message decrypted with the set secret key using ChaCha20-Poly1305,
     * or {@code null} if the message is too short or fails to authenticate
     */
    @Nullable
    public byte[] decrypt() {
        // Not enough to unpack an 'nonce' followed by at least the Poly1305 tag.
        if (message_.length < NONCE_LENGTH_BYTES + TAG_LENGTH_BYTES) {
            // The minimum is 12 + 16 = 28 bytes. A 28-byte input is an empty message with its tag.
            return null;
        }
        // The cipher is created only after the length check has passed.
        final Cipher cipher = newCipher();
        // Under the hood [message_] is encoded as: 12 bytes nonce followed by remaining bytes which is the ciphertext and tag.
        try {
            // ChaCha20 takes its per-message nonce as the IV parameter spec.
            final IvParameterSpec spec = new IvParameterSpec(message_, 0, NONCE_LENGTH_BYTES);
            // The nonce is read from the first 12 bytes of message_ in place.
            cipher.init(Cipher.DECRYPT_MODE, secretKey_, spec);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            // Key or parameter setup errors throw instead of returning null.
            throw new CipherException("Failed to initialize cipher for decryption.", e);
        }
        // Only authentication or length failures in this block give null.
        try {
            // AAD (if there is any) must be updated after cipher is initialized.
            if(associatedData_ != null) {
                // Must equal the AAD used at encryption.
                cipher.updateAAD(associatedData_);
            }
            // Decrypts everything after the nonce. Example: a 34-byte input passes 22 bytes and
            // returns 6 plaintext bytes.
            return cipher.doFinal(message_, NONCE_LENGTH_BYTES,
                message_.length - NONCE_LENGTH_BYTES);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // Failed to decrypt, possibly because the message has been
            // tampered with and no longer authenticates with Poly1305.
            return null;
        }
    }

    /**
     * Get a new ChaCha20-Poly1305 cipher.
     *
     * @return the cipher or error
     */
    private Cipher newCipher() {
        // Each call returns an independent Cipher.
        try {
            return Cipher.getInstance(TRANSFORMATION);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // Thrown when the runtime has no provider for ChaCha20-Poly1305.
            throw new CipherException("No such cipher transformation: " + TRANSFORMATION, e);
        }
    }

    /**
     * A {@link ChaCha20Poly1305Encrypter} builder.
     */
    public static final class Builder {

        /**
         * Left null until set. The constructor rejects null.
         */
        private SecretKey secretKey_;
        /**
         * Not copied until build().
         */
        private byte[] message_;
        /**
         * Null unless set, in which case no AAD is used.
         */
        private byte[] associatedData_;

        /**
         * The 256-bit secret key used to encrypt this message.
         *
         * @param secretKey the secret encryption key used to encrypt this message
         *
         * @return the builder
         */
        public Builder setSecretKey(SecretKey secretKey) {
            // Null is rejected before getEncoded is called on the key.
            Objects.requireNonNull(secretKey, "Secret key cannot be null.");
            // Keys that do not expose their encoding return null here and skip the length check.
            final byte[] keyBytes = secretKey.getEncoded();
            // When the encoding is available it must be exactly 32 bytes. For example, a 16-byte
            // AES key is rejected.
            if (keyBytes != null && keyBytes.length != KEY_LENGTH_BYTES) {
                throw new IllegalArgumentException("A ChaCha20 key must be exactly " + KEY_LENGTH_BYTES + " bytes, but this one is " + keyBytes.length + " bytes.");
            }
            // Stored only after the length check has passed.
            this.secretKey_ = secretKey;
            return this;
        }

        /**
         * The message to encrypt.
         *
         * @param message the message to encrypt
         *
         * @return the builder
         */
        public Builder setMessage(byte[] message) {
            // Stored without a copy. The copy is made in build().
            this.message_ = Objects.requireNonNull(message, "Message cannot be null.");
            return this;
        }

        /**
         * Optional 'Associated Data for AEAD Ciphers'. Associated data is
         * plaintext data that is folded into the Poly1305 authentication but is
         * left unencrypted. In short, the entire ciphertext (including AAD,
         * nonce, and authentication tag) is integrity protected, but AAD itself
         * is not encrypted.
         *
         * @param associatedData optional associated data to verify the integrity
         * of ciphertext but is not encrypted inside ciphertext
         *
         * @return the builder
         */
        public Builder setAssociatedData(byte[] associatedData) {
            // Null is rejected. Leave it unset to mean no AAD.
            this.associatedData_ = Objects.requireNonNull(associatedData,
                "Associated data cannot be null.");
            return this;
        }

        /**
         * Each call copies the current message and AAD.
         */
        public ChaCha20Poly1305Encrypter build() {
            return new ChaCha20Poly1305Encrypter(secretKey_, message_, associatedData_);
        }
    }
}
