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
import javax.crypto.spec.GCMParameterSpec;

/**
 * Symmetric AES/GCM (Galois/Counter Mode) encryption of a message with a secret key.
 * AES-GCM is an authenticated encryption with associated data (AEAD) cipher.
 * It generates a random initialization vector value (or "IV") and uses it to
 * encrypt the message using the secret key and AES encryption. When the message
 * is decrypted it is verified not to have been modified between time of
 * encryption and time of decryption. The 'IV' is then prepended to the ciphertext
 * and returned from {@link #encrypt()} for decryption later.
 *
 * <p>No blocks are padded when using Galois/Counter Mode because it is stream-oriented.</p>
 *
 * <p>For example, the following code illustrates a simple round-trip (encrypt then decrypt)
 * of a message using this class:</p>
 *
 * <pre>
 *     SecretKey key = SecretKeys.random();
 *
 *     byte[] encrypted = new AESGaloisCounterEncrypter.Builder()
 *        .setSecretKey(key)
 *        .setMessage("Hello!".getBytes(StandardCharsets.UTF_8))
 *        .build()
 *        .encrypt();
 *
 *     byte[] decrypted = new AESGaloisCounterEncrypter.Builder()
 *       .setSecretKey(key)          // The same secret key used to encrypt original message.
 *       .setMessage(encrypted)      // The 'encrypted' message from the line above.
 *       .build()
 *       .decrypt();
 *
 *     String message = new String(decrypted, StandardCharsets.UTF_8);
 * </pre>
 *
 * <p>A random initialization vector is generated and then prepended to the ciphertext.
 * When the data is decrypted, the first IV length bytes (by default
 * {@link #DEFAULT_IV_LENGTH_BYTES}) of the {@link #message_} are stripped (and used
 * as the 'IV') before decrypting it.</p>
 */
public final class AESGaloisCounterEncrypter {

    /**
     * Default length of randomly generated initialization vector
     * that is prepended to the encrypted message, in bytes.
     */
    public static final int DEFAULT_IV_LENGTH_BYTES = 12;

    /**
     * Default GCM "tag" length (sometimes called the authentication tag length), in bits.
     * The tag is used as part of the authentication scheme that verifies
     * the integrity of the ciphertext. Values of 96, 104, 112, 120 and
     * 128 are allowed.
     */
    public static final int DEFAULT_TAG_LENGTH_BITS = 128;

    /**
     * Floor for setIvLengthBytes. PasswordEncrypter also uses it to reject a header whose IV
     * length byte is below it.
     */
    public static final int MIN_IV_LENGTH_BYTES = 12;
    /**
     * Lower bound for setTagLengthBits. Together with the multiple-of-8 check it allows only 96,
     * 104, 112, 120 or 128.
     */
    public static final int MIN_TAG_LENGTH_BITS = 96;
    public static final int MAX_TAG_LENGTH_BITS = 128;

    /**
     * GCM is a stream mode, so no padding applies. The ciphertext is exactly as long as the
     * message plus the tag.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * One shared generator, used only to fill a fresh IV for every encrypt() call.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * The same key is used for encrypt() and decrypt(). Its length, not this class, selects
     * AES-128, 192 or 256.
     */
    private final SecretKey secretKey_;
    /**
     * Holds plaintext for encrypt() and IV-prefixed ciphertext for decrypt(). Which one depends
     * only on the method called.
     */
    private final byte[] message_;

    /**
     * When set, the same bytes must be given on both sides, or decrypt() returns null. Null means
     * no AAD is fed to the cipher.
     */
    @Nullable
    private final byte[] associatedData_;

    /**
     * Decryption must use the same IV length as encryption, because it decides where the IV ends
     * and the ciphertext starts.
     */
    private final int ivLengthBytes_;
    /**
     * Decryption must use the same tag length as encryption, or authentication fails and decrypt()
     * returns null.
     */
    private final int tagLengthBits_;

    private AESGaloisCounterEncrypter(SecretKey secretKey,
                                      byte[] message,
                                      @Nullable byte[] associatedData,
                                      int ivLengthBytes,
                                      int tagLengthBits) {
        // Reached through build() without setSecretKey. This throws here rather than later inside
        // the cipher.
        this.secretKey_ = Objects.requireNonNull(secretKey, "Secret key cannot be null.");
        // The array is cloned, so changes the caller makes after build() do not affect the bytes
        // encrypted or decrypted.
        this.message_ = Objects.requireNonNull(message, "Message cannot be null.").clone();
        // The array is cloned for the same reason as the message. Null is kept as null, meaning no
        // AAD.
        this.associatedData_ = (associatedData == null ? null : associatedData.clone());
        // No range check here. The builder's setters apply the bounds, and the defaults already
        // meet them.
        this.ivLengthBytes_ = ivLengthBytes;
        this.tagLengthBits_ = tagLengthBits;
    }

    /**
     * Encrypt the message given to the builder {@link Builder#setMessage(byte[])} using
     * the given secret key {@link Builder#setSecretKey(SecretKey)}. The secret key must
     * be capable of being used for AES 128, 192 or 256 bit encryption.
     *
     * <p>This will generate a 'random initialization vector'
     * to use with AES/GCM/NoPadding.</p>
     *
     * @return the encrypted message which is prepended with the 'iv' used to
     * encrypt it
     */
    public byte[] encrypt() {
        // A fresh random IV on every call. Reusing an IV with the same key breaks GCM's
        // confidentiality and authenticity.
        final byte[] iv = new byte[ivLengthBytes_];
        // Because the IV is random, encrypting the same message twice gives different output.
        SECURE_RANDOM.nextBytes(iv);
        // A new Cipher per call, so instances are not shared between calls or threads.
        final Cipher cipher = newCipher();
        try {
            // GCMParameterSpec needs tag length, in bits, and iv.
            final GCMParameterSpec spec = new GCMParameterSpec(tagLengthBits_, iv);
            // The spec must be passed here. Without it the cipher would not use the IV that is
            // prepended to the output.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey_, spec);
            // AAD must be set after cipher is initialized.
            if (associatedData_ != null) {
                // Feeds AAD into the tag only. It is not encrypted and is not included in the
                // returned bytes.
                cipher.updateAAD(associatedData_);
            }
            // Do actual encryption using AES+GCM+NoPadding.
            final byte[] encrypted = cipher.doFinal(message_);
            // The returned data is the 'iv' prepended to the encrypted message bytes.
            return ByteBuffer.allocate(iv.length + encrypted.length)
                .put(iv)
                .put(encrypted)
                .array();
        } catch (InvalidKeyException | InvalidAlgorithmParameterException |
                IllegalBlockSizeException | BadPaddingException e) {
            // Checked crypto failures are turned into the unchecked CipherException. A wrong-sized
            // key surfaces here as InvalidKeyException.
            throw new CipherException("Failed to encrypt message.", e);
        }
    }

    /**
     * Decrypt the message given to the builder {@link Builder#setMessage(byte[])} using
     * the given secret key {@link Builder#setSecretKey(SecretKey)}. This will extract
     * the 'iv' included at the beginning of the encrypted message before decrypting
     * the rest of it.
     *
     * <p>This method strips off the first IV length bytes (by default
     * {@link #DEFAULT_IV_LENGTH_BYTES}) and uses them as the 'iv'.</p>
     *
     * @return this message decrypted with the set secret key using AES+GCM+NoPadding,
     * or {@code null} if the message is too short or fails to authenticate
     */
    @Nullable
    public byte[] decrypt() {
        // Not enough to unpack an 'iv' followed by at least the GCM tag.
        if (message_.length < ivLengthBytes_ + tagLengthBits_ / 8) {
            // Anything shorter than the IV plus the tag cannot hold a ciphertext, so null is
            // returned. The cipher would throw ProviderException on such input, not fail the tag.
            return null;
        }
        // A Cipher is obtained only once the length check has passed.
        final Cipher cipher = newCipher();
        // Under the hood [message_] is encoded as: IV bytes followed by remaining bytes which is the ciphertext.
        try {
            // GCMParameterSpec needs tag length, in bits, iv, offset and length.
            final GCMParameterSpec spec = new GCMParameterSpec(tagLengthBits_,
                message_, 0, ivLengthBytes_);
            // Reads the IV in place from the first ivLengthBytes_ bytes of message_, without
            // copying it.
            cipher.init(Cipher.DECRYPT_MODE, secretKey_, spec);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            // Setup errors such as a bad key throw. Only authentication failures below become
            // null.
            throw new CipherException("Failed to initialize cipher for decryption.", e);
        }
        // Only failures in this block mean a bad ciphertext, so these alone return null instead of
        // throwing.
        try {
            // AAD (if there is any) must be updated after cipher is initialized.
            if(associatedData_ != null) {
                // Must match the AAD given at encryption byte for byte, or the tag check fails.
                cipher.updateAAD(associatedData_);
            }
            // Decrypts everything after the IV, ciphertext and trailing tag together. Example: a
            // 34-byte input with a 12-byte IV passes 22 bytes, which is 6 plaintext bytes plus a
            // 16-byte tag.
            return cipher.doFinal(message_, ivLengthBytes_,
                message_.length - ivLengthBytes_);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // Failed to decrypt, possibly because the message has been
            // tampered with and no longer authenticates with GCM.
            return null;
        }
    }

    /**
     * Get a new 'AES/GCM/NoPadding' cipher.
     *
     * @return the cipher or error
     */
    private Cipher newCipher() {
        // Cipher.getInstance returns a new object on each call. This is what keeps encrypt and
        // decrypt from sharing state.
        try {
            return Cipher.getInstance(TRANSFORMATION);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // Reached only when the runtime provides no AES/GCM/NoPadding.
            throw new CipherException("No such cipher transformation: " + TRANSFORMATION, e);
        }
    }

    /**
     * A {@link AESGaloisCounterEncrypter} builder.
     */
    public static final class Builder {

        /**
         * Left null until set. build() then fails in the constructor's null check.
         */
        private SecretKey secretKey_;
        /**
         * Stored without a copy. The constructor takes the copy when build() runs.
         */
        private byte[] message_;
        /**
         * Stays null unless setAssociatedData is called, in which case AAD is used.
         */
        private byte[] associatedData_;

        /**
         * Starts at 12 bytes, the default IV length for GCM.
         */
        private int ivLengthBytes_ = DEFAULT_IV_LENGTH_BYTES;
        /**
         * Starts at 128 bits, the longest allowed tag.
         */
        private int tagLengthBits_ = DEFAULT_TAG_LENGTH_BITS;

        /**
         * The secret key used to encrypt this message (AES 128, 192 or 256 bit).
         *
         * @param secretKey the secret encryption key used to encrypt this message
         *
         * @return the builder
         */
        public Builder setSecretKey(SecretKey secretKey) {
            this.secretKey_ = Objects.requireNonNull(secretKey, "Secret key cannot be null.");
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
            this.message_ = Objects.requireNonNull(message, "Message cannot be null.");
            return this;
        }

        /**
         * Optional 'Associated Data for AEAD Ciphers'. Associated data is plaintext
         * data that is used as part of the GCM authentication scheme but is left
         * unencrypted. In short, the entire ciphertext (including AAD, IV, and
         * authentication tag) is integrity protected, but AAD itself is not
         * encrypted.
         *
         * @param associatedData optional associated data to verify the integrity
         * of ciphertext but is not encrypted inside ciphertext
         *
         * @return the builder
         */
        public Builder setAssociatedData(byte[] associatedData) {
            this.associatedData_ = Objects.requireNonNull(associatedData,
                "Associated data cannot be null.");
            return this;
        }

        /**
         * The length of the randomly generated initialization vector, in bytes,
         * that will be prepended to the ciphertext. Must be
         * at least {@link #MIN_IV_LENGTH_BYTES}. Defaults to {@link #DEFAULT_IV_LENGTH_BYTES}.
         *
         * @param ivLengthBytes the IV length in bytes
         *
         * @return the builder
         */
        public Builder setIvLengthBytes(int ivLengthBytes) {
            // Only the lower bound is checked. Longer IVs are passed to GCM as given.
            if (ivLengthBytes < MIN_IV_LENGTH_BYTES) {
                throw new IllegalArgumentException("IV length in bytes must be >= " + MIN_IV_LENGTH_BYTES + ", but was: " + ivLengthBytes);
            }
            else {
                // Encryption and decryption must both use this value, because it is not stored in
                // the output.
                this.ivLengthBytes_ = ivLengthBytes;
                return this;
            }
        }

        /**
         * The length of the GCM authentication tag, in bits. Values must be one
         * of 96, 104, 112, 120 or 128. Defaults to {@link #DEFAULT_TAG_LENGTH_BITS}.
         *
         * Longer authentication tags provide stronger authentication and integrity
         * guarantees while shorter tags save ciphertext expansion at the cost
         * of weaker guarantees.
         *
         * @param tagLengthBits the tag length in bits
         *
         * @return the builder
         */
        public Builder setTagLengthBits(int tagLengthBits) {
            // Accepts exactly 96, 104, 112, 120 and 128.
            if (tagLengthBits < MIN_TAG_LENGTH_BITS ||
                tagLengthBits > MAX_TAG_LENGTH_BITS ||
                tagLengthBits%8 != 0) {
                throw new IllegalArgumentException("Tag length in bits must be a multiple of 8 between " + MIN_TAG_LENGTH_BITS + " and " + MAX_TAG_LENGTH_BITS + " inclusive, but was: " + tagLengthBits);
            }
            else {
                // Not stored in the output, so the decrypting side must set the same value.
                this.tagLengthBits_ = tagLengthBits;
                return this;
            }
        }

        /**
         * Can be called more than once. Each instance copies the builder's arrays at this point.
         */
        public AESGaloisCounterEncrypter build() {
            return new AESGaloisCounterEncrypter(secretKey_, message_,
                associatedData_, ivLengthBytes_, tagLengthBits_);
        }
    }
}
