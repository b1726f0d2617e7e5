package com.alderel.security.encrypt;

import com.alderel.security.exceptions.CipherException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of a message with a human memorable password. The password
 * is never used to encrypt anything directly. Instead, a 256-bit AES key is
 * derived from the password using the PBKDF2 algorithm (see below), and the
 * message is then handed off to {@link AESGaloisCounterEncrypter} for
 * authenticated encryption with AES/GCM (Galois/Counter Mode).
 *
 * <p>This class automatically generates a random 'salt' value (see below). The
 * 'salt' is then prepended to the ciphertext and returned from {@link #encrypt()}.
 * To perform decryption, the same password and salt must be used to decrypt the
 * ciphertext.</p>
 *
 * <p>A short self-describing header is prepended to the returned ciphertext
 * carrying only non-secret parameters &mdash; the format version, the PBKDF2
 * algorithm used, the iteration count, the salt length, the salt itself and the
 * IV length. Because the AES/GCM primitive underneath is an AEAD cipher, that
 * header is folded into the GCM authentication tag as associated data: an attacker
 * cannot change the cost, salt or algorithm and still satisfy the authentication
 * tag without knowing the password.</p>
 *
 * <p>For example, the following code illustrates a simple round-trip (encrypt then decrypt)
 * of a message using this class:</p>
 *
 * <pre>
 *     byte[] encrypted = new PasswordEncrypter.Builder()
 *        .setPassword("hunter2")
 *        .setMessage("Hello!")
 *        .build()
 *        .encrypt();
 *
 *     byte[] decrypted = new PasswordEncrypter.Builder()
 *       .setPassword("hunter2")
 *       .setMessage(encrypted)
 *       .build()
 *       .decrypt();
 *
 *     String message = new String(decrypted, StandardCharsets.UTF_8);
 * </pre>
 *
 * <h2>Key derivation</h2>
 *
 * <p>The password is stretched into a 256-bit key with the Password-Based Key
 * Derivation Function 2 (PBKDF2) over one of the HMAC SHA-1, SHA-256 or SHA-512
 * hash functions ({@link Algorithm#PBKDF2_WITH_HMAC_SHA512} by default), along with a
 * random salt (default length {@link #DEFAULT_SALT_LENGTH_BYTES} bytes). The salt
 * frustrates precomputation attacks and the iteration count slows down brute-force
 * password scans. This class has a default <em>iteration count</em> of
 * {@value #DEFAULT_ITERATION_COUNT}.</p>
 *
 * <h2>Algorithm, iteration count and salt length</h2>
 *
 * <p>All three are stored in the self-describing {@link #header(Algorithm, int, byte[])
 * header} and governed by bounds:</p>
 *
 * <ul>
 * <li><strong>Algorithm.</strong> Selected with {@link Builder#setAlgorithm(Algorithm)}
 * from {@link Algorithm#PBKDF2_WITH_HMAC_SHA1}, {@link Algorithm#PBKDF2_WITH_HMAC_SHA256}
 * or {@link Algorithm#PBKDF2_WITH_HMAC_SHA512} (the default). The algorithm is written
 * as a single byte in the header, so decryption is self-describing.</li>
 * <li><strong>Iteration count.</strong> Must be between 1 and
 * {@value #MAX_ITERATION_COUNT}. The default is {@value #DEFAULT_ITERATION_COUNT}.</li>
 * <li><strong>Salt length.</strong> Must be between {@value #MIN_SALT_LENGTH_BYTES}
 * and 255 bytes (a one-byte field in the header). The default is
 * {@value #DEFAULT_SALT_LENGTH_BYTES}.</li>
 * </ul>
 *
 * <p>Out-of-range builder values are rejected with an {@link IllegalArgumentException}.
 * On decryption, an unknown version or algorithm id, a truncated or out-of-range
 * header, and a tampered or wrong-password ciphertext all surface as {@code null}
 * from {@link #decrypt()}.</p>
 *
 * <h2>Format</h2>
 *
 * <p>The returned value is laid out as a single byte array:</p>
 *
 * <pre>
 * +-----------------+--------------------+------------------+--------------------+----------------------+
 * | version (1)     | algorithm id (1)   | iteration (4)    | salt length (1)    | salt (n bytes)       |
 * +-----------------+--------------------+------------------+--------------------+----------------------+
 * | IV length (1)   | IV + ciphertext + tag (m bytes, AES/GCM)                   |
 * +-----------------+--------------------+------------------+--------------------+----------------------+
 * </pre>
 *
 * <p>All multi-byte values are big-endian; iteration count is stored as a signed
 * int. This class encrypts with a {@value AESGaloisCounterEncrypter#DEFAULT_IV_LENGTH_BYTES}
 * byte AES/GCM IV; decryption uses the IV length read from the header.</p>
 */
public final class PasswordEncrypter {

    /**
     * Default number of PBKDF2 iterations used to stretch a password into an
     * AES key.
     */
    public static final int DEFAULT_ITERATION_COUNT = 210_000;

    /**
     * Default length, in bytes, of the randomly generated salt that is
     * generated when {@link #encrypt()} is called.
     */
    public static final int DEFAULT_SALT_LENGTH_BYTES = 16;

    /**
     * The shortest salt length {@link Builder#setSaltLengthBytes(int)} will accept, in bytes.
     */
    public static final int MIN_SALT_LENGTH_BYTES = 8;

    /**
     * The largest PBKDF2 iteration count {@link Builder#setIterationCount(int)}
     * will accept, and the largest accepted from a header on decryption.
     */
    public static final int MAX_ITERATION_COUNT = 1_000_000;

    /**
     * Written as the first header byte. decrypt() returns null for any other value.
     */
    private static final byte FORMAT_VERSION = 1;

    /**
     * Always derives a 256-bit key, so AES-256 is used underneath.
     */
    private static final int KEY_LENGTH_BITS = 256;
    /**
     * Written into the header as one byte when encrypting. Decryption reads the value from the
     * header instead.
     */
    private static final int IV_LENGTH_BYTES = 12;
    /**
     * Not stored in the header, so both sides must use 128.
     */
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * Fixed bytes of the header besides the salt: version (1) +
     * algorithm id (1) + iteration count (4) + salt length (1) + IV length (1).
     */
    private static final int HEADER_LENGTH_BYTES = 8;

    /**
     * Used only to make a fresh salt on each encrypt() call.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * The PBKDF2 pseudo-random function (HMAC hash) used when stretching the
     * password into an AES key. Each variant maps to a standard JCA
     * {@code SecretKeyFactory} algorithm name and carries a single-byte id that
     * is recorded in the ciphertext.
     */
    public enum Algorithm {
        /**
         * The ids are written into the ciphertext. Changing one makes existing ciphertexts return
         * null.
         */
        PBKDF2_WITH_HMAC_SHA1((byte) 1, "PBKDF2WithHmacSHA1"),
        PBKDF2_WITH_HMAC_SHA256((byte) 2, "PBKDF2WithHmacSHA256"),
        /**
         * This entry's id of 3 is what appears in the default header.
         */
        PBKDF2_WITH_HMAC_SHA512((byte) 3, "PBKDF2WithHmacSHA512");

        private final byte id_;
        private final String algorithmName_;

        /**
         * Ids must stay unique, because fromId returns the first match.
         */
        Algorithm(final byte id,
                  final String algorithmName) {
            this.id_ = id;
            this.algorithmName_ = algorithmName;
        }

        /**
         * The single byte written in the header.
         */
        public byte getId() {
            return id_;
        }

        /**
         * The name passed to SecretKeyFactory.getInstance.
         */
        public String getAlgorithmName() {
            return algorithmName_;
        }

        /**
         * Resolve an {@link Algorithm} from its single-byte wire id, or
         * {@code null} if no algorithm uses that id.
         *
         * @param id the wire id read from the ciphertext header
         *
         * @return the matching algorithm, or {@code null}
         */
        @Nullable
        private static Algorithm fromId(final byte id) {
            // A linear scan over the three constants.
            for (final Algorithm algorithm : values()) {
                if (algorithm.id_ == id) {
                    return algorithm;
                }
            }
            // An unknown id gives null, and decrypt() turns that into a null result.
            return null;
        }
    }

    /**
     * Used only for encryption. decrypt() takes the algorithm from the header.
     */
    private final Algorithm algorithm_;
    /**
     * A clone is held, so clearing the caller's array afterwards does not affect it.
     */
    private final char[] password_;
    private final byte[] message_;
    /**
     * Used for encryption only. Decryption reads the count from the header.
     */
    private final int iterationCount_;
    /**
     * Used for encryption only. Decryption reads the length from the header.
     */
    private final int saltLengthBytes_;

    private PasswordEncrypter(Algorithm algorithm,
                              char[] password,
                              byte[] message,
                              int iterationCount,
                              int saltLengthBytes) {
        // The builder's default makes null reachable only through setAlgorithm, which already
        // rejects it.
        this.algorithm_ = Objects.requireNonNull(algorithm, "Algorithm cannot be null.");
        // build() without a password throws here.
        this.password_ = Objects.requireNonNull(password, "Password cannot be null.").clone();
        // build() without a message throws here.
        this.message_ = Objects.requireNonNull(message, "Message cannot be null.").clone();
        this.iterationCount_ = iterationCount;
        this.saltLengthBytes_ = saltLengthBytes;
    }

    /**
     * Encrypt the message given to the builder {@link Builder#setMessage(byte[])} using
     * a 256-bit AES key derived from the password via the configured PBKDF2
     * algorithm, with a freshly generated random salt.
     *
     * @return the salt (and its parameters) prepended to the authenticated
     * ciphertext, ready for {@link #decrypt()}
     */
    public byte[] encrypt() {
        // A fresh salt every call, so the same password gives a different key each time.
        final byte[] salt = new byte[saltLengthBytes_];
        SECURE_RANDOM.nextBytes(salt);
        // The slow step. At the default cost it runs 210,000 PBKDF2 iterations.
        final SecretKey key = Pbkdf2.deriveKey(algorithm_, password_, salt,
            iterationCount_, KEY_LENGTH_BITS);
        // The header carries the parameters (algorithm, cost, salt length, salt)
        // that are needed to decrypt. It is bound into the GCM authentication
        // tag as associated data, so none of it can be altered (including
        // downgrading the algorithm) without the password.
        final byte[] header = header(algorithm_, iterationCount_, salt);
        // The IV and tag lengths are pinned here. The header written next records the 12-byte IV.
        final byte[] encrypted = new AESGaloisCounterEncrypter.Builder()
            .setSecretKey(key)
            .setMessage(message_)
            .setAssociatedData(header)
            .setIvLengthBytes(IV_LENGTH_BYTES)
            .setTagLengthBits(TAG_LENGTH_BITS)
            .build()
            .encrypt();
        // The returned data is the header (containing the salt) prepended to
        // the authenticated ciphertext.
        return ByteBuffer.allocate(header.length + encrypted.length)
            .put(header)
            .put(encrypted)
            .array();
    }

    /**
     * Decrypt the message given to the builder {@link Builder#setMessage(byte[])} using
     * a 256-bit AES key derived from the password via the PBKDF2 algorithm named
     * in the header, using the salt prepended to the ciphertext by {@link #encrypt()}.
     *
     * @return the original message, or {@code null} if the password is wrong, the
     * ciphertext has been tampered with, or the header is malformed or uses an
     * unsupported algorithm
     */
    @Nullable
    public byte[] decrypt() {
        // Not enough to hold even a minimally sized header.
        if (message_.length < HEADER_LENGTH_BYTES) {
            // With fewer than 8 bytes even the fixed header fields cannot be read.
            return null;
        }
        // Big-endian by default, which matches the putInt in header().
        final ByteBuffer buffer = ByteBuffer.wrap(message_);
        // Only one on-wire format is understood.
        if (buffer.get() != FORMAT_VERSION) {
            // Reads byte 0. Only version 1 is accepted.
            return null;
        }
        // Reads byte 1. The header, not the builder, chooses the algorithm.
        final Algorithm algorithm = Algorithm.fromId(buffer.get());
        if (algorithm == null) {
            // An id with no matching algorithm makes decrypt() return null instead of throwing.
            return null;
        }
        // Reads bytes 2 to 5 as a signed big-endian int.
        final int iterationCount = buffer.getInt();
        // Zero, negative or over 1,000,000 returns null before any derivation is done, so a header
        // cannot ask for an unbounded cost.
        if (iterationCount < 1 || iterationCount > MAX_ITERATION_COUNT) {
            return null;
        }
        // Masked to 0 to 255, so a salt-length byte with the high bit set does not go negative.
        final int saltLengthBytes = buffer.get() & 0xFF;
        // Also checks the buffer holds the salt and the IV length byte. Example: salt 16 needs at
        // least 24 bytes.
        if (saltLengthBytes < 1 || message_.length < HEADER_LENGTH_BYTES + saltLengthBytes) {
            return null;
        }
        final byte[] salt = new byte[saltLengthBytes];
        // Reads bytes 7 up to 7 + salt length.
        buffer.get(salt);
        // Read from just after the salt and masked to 0 to 255.
        final int ivLengthBytes = buffer.get() & 0xFF;
        if (ivLengthBytes < AESGaloisCounterEncrypter.MIN_IV_LENGTH_BYTES) {
            // A header IV length below 12 returns null rather than letting the inner builder
            // throw.
            return null;
        }
        // Everything past the header is the GCM-protected ciphertext (which
        // itself begins with its IV).
        final int ciphertextOffset = HEADER_LENGTH_BYTES + saltLengthBytes;
        // Example: with a 16-byte salt, the 24th byte onward is the IV, then the ciphertext, then
        // the tag.
        final byte[] gcm = Arrays.copyOfRange(message_, ciphertextOffset, message_.length);
        // Not enough to unpack an IV followed by at least the GCM tag.
        if (gcm.length < ivLengthBytes + TAG_LENGTH_BITS / 8) {
            // Matches the inner length check. Returning here avoids an expensive key derivation on
            // input that is too short.
            return null;
        }
        // Derivation happens only after every header check has passed.
        final SecretKey key = Pbkdf2.deriveKey(algorithm, password_, salt,
            iterationCount, KEY_LENGTH_BITS);
        // The whole header (including the salt) is the associated data that
        // was authenticated at encryption time.
        final byte[] header = Arrays.copyOf(message_, ciphertextOffset);
        // A wrong password, tampered header or tampered body all make this return null.
        return new AESGaloisCounterEncrypter.Builder()
            .setSecretKey(key)
            .setMessage(gcm)
            .setAssociatedData(header)
            .setIvLengthBytes(ivLengthBytes)
            .setTagLengthBits(TAG_LENGTH_BITS)
            .build()
            .decrypt();
    }

    /**
     * Build the self-describing, authenticated header for the given parameters.
     * The header is fixed-size except for the salt.
     *
     * @return the header bytes
     */
    private static byte[] header(final Algorithm algorithm,
                                 final int iterationCount,
                                 final byte[] salt) {
        // Example: a 16-byte salt gives a 24-byte header laid out as version, id, 4-byte count,
        // 16, the salt bytes, then 12.
        return ByteBuffer.allocate(HEADER_LENGTH_BYTES + salt.length)
            .put(FORMAT_VERSION)
            .put(algorithm.getId())
            .putInt(iterationCount)
            .put((byte) salt.length)
            .put(salt)
            .put((byte) IV_LENGTH_BYTES)
            .array();
    }

    /**
     * PBKDF2 key derivation.
     */
    private static final class Pbkdf2 {

        /**
         * Derive an AES key from a password, salt and cost parameters using the
         * PBKDF2 algorithm in the given mode.
         *
         * @param algorithm the PBKDF2 pseudo-random function
         * @param password the human password to stretch into a key
         * @param salt the unique random salt
         * @param iterations the PBKDF2 iteration count
         * @param keyLengthBits the length of the derived AES key, in bits
         *
         * @return the derived AES key
         */
        private static SecretKey deriveKey(final Algorithm algorithm,
                                           final char[] password,
                                           final byte[] salt,
                                           final int iterations,
                                           final int keyLengthBits) {
            // Looked up again on every derivation.
            final String algorithmName = algorithm.getAlgorithmName();
            final SecretKeyFactory factory;
            try {
                factory = SecretKeyFactory.getInstance(algorithmName);
            } catch (NoSuchAlgorithmException e) {
                throw new CipherException("No such secret key factory algorithm: " + algorithmName, e);
            }
            // Takes the password array as given. clearPassword clears only the spec's internal
            // copy.
            final PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterations, keyLengthBits);
            try {
                // Holds the raw derived key until it is wrapped in the SecretKeySpec.
                final byte[] encoded = factory.generateSecret(keySpec).getEncoded();
                // Defense-in-depth: scrub the derived key material from the heap
                // as soon as it has been copied into the SecretKeySpec.
                try {
                    // The key is labelled "AES" so it can be used with the AES/GCM cipher.
                    return new SecretKeySpec(encoded, "AES");
                } finally {
                    // Runs after the key bytes are copied into the SecretKeySpec, so the returned
                    // key is unaffected.
                    Arrays.fill(encoded, (byte) 0);
                }
            } catch (InvalidKeySpecException e) {
                throw new CipherException("Failed to derive a key from the given password.", e);
            } finally {
                // Runs whether or not derivation succeeds.
                keySpec.clearPassword();
            }
        }
    }

    /**
     * A {@link PasswordEncrypter} builder.
     */
    public static final class Builder {

        /**
         * The default is PBKDF2 with HMAC SHA-512, written as id 3.
         */
        private Algorithm algorithm_ = Algorithm.PBKDF2_WITH_HMAC_SHA512;
        /**
         * Stored by reference. build() makes the copy.
         */
        private char[] password_;
        private byte[] message_;
        /**
         * Applies only when encrypting. Decryption reads the count from the header.
         */
        private int iterationCount_ = DEFAULT_ITERATION_COUNT;
        /**
         * Applies only when encrypting.
         */
        private int saltLengthBytes_ = DEFAULT_SALT_LENGTH_BYTES;

        /**
         * The algorithm (and PBKDF2 hash function) used to stretch the password
         * into an AES key. Defaults to {@link Algorithm#PBKDF2_WITH_HMAC_SHA512}.
         *
         * @param algorithm the algorithm used to derive the key
         *
         * @return the builder
         */
        public Builder setAlgorithm(final Algorithm algorithm) {
            // Only affects encryption.
            this.algorithm_ = Objects.requireNonNull(algorithm, "Algorithm cannot be null.");
            return this;
        }

        /**
         * The human password used to derive the encryption key. Preferred
         * over a {@link String} because the array can be cleared from memory once
         * it is no longer needed.
         *
         * @param password the password
         *
         * @return the builder
         */
        public Builder setPassword(final char... password) {
            // The caller may wipe this array after build(), since the constructor clones it.
            this.password_ = Objects.requireNonNull(password, "Password cannot be null.");
            return this;
        }

        /**
         * The human password used to derive the encryption key.
         *
         * <p><strong>Note:</strong> prefer {@link #setPassword(char...)}. A
         * {@link String} cannot be wiped from memory, so the password remains on
         * the heap until the garbage collector reclaims it.</p>
         *
         * @param password the password
         *
         * @return the builder
         */
        public Builder setPassword(final String password) {
            Objects.requireNonNull(password, "Password cannot be null.");
            // toCharArray makes a new array, but the String itself cannot be wiped.
            return setPassword(password.toCharArray());
        }

        /**
         * The message to encrypt.
         *
         * @param message the message
         *
         * @return the builder
         */
        public Builder setMessage(final byte[] message) {
            // Plaintext when encrypting, or the full header plus ciphertext when decrypting.
            this.message_ = Objects.requireNonNull(message, "Message cannot be null.");
            return this;
        }

        /**
         * The message to encrypt, UTF-8 encoded.
         *
         * @param message the message
         *
         * @return the builder
         */
        public Builder setMessage(final String message) {
            Objects.requireNonNull(message, "Message cannot be null.");
            // Encoded as UTF-8. Decode the result with UTF-8 as well.
            return setMessage(message.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The number of PBKDF2 iterations. This tunes the cost of the key
         * derivation (see class JavaDoc). Must be between 1 and {@link #MAX_ITERATION_COUNT}.
         * Defaults to {@link #DEFAULT_ITERATION_COUNT}.
         *
         * @param iterationCount the PBKDF2 iteration count
         *
         * @return the builder
         */
        public Builder setIterationCount(final int iterationCount) {
            // Uses the same bounds that decrypt() applies to the header value.
            if (iterationCount < 1 || iterationCount > MAX_ITERATION_COUNT) {
                throw new IllegalArgumentException("Iteration count must be between 1 and " + MAX_ITERATION_COUNT + " inclusive, but was: " + iterationCount);
            }
            this.iterationCount_ = iterationCount;
            return this;
        }

        /**
         * The length, in bytes, of the randomly generated salt. Must be between
         * {@link #MIN_SALT_LENGTH_BYTES} and 255 (the header length field is a
         * single byte). Defaults to {@link #DEFAULT_SALT_LENGTH_BYTES}.
         *
         * @param saltLengthBytes the salt length in bytes
         *
         * @return the builder
         */
        public Builder setSaltLengthBytes(final int saltLengthBytes) {
            // The upper bound of 255 is the largest value the one-byte length field can hold.
            if (saltLengthBytes < MIN_SALT_LENGTH_BYTES || saltLengthBytes > 255) {
                throw new IllegalArgumentException("Salt length in bytes must be between " + MIN_SALT_LENGTH_BYTES + " and 255 inclusive, but was: " + saltLengthBytes);
            }
            this.saltLengthBytes_ = saltLengthBytes;
            return this;
        }

        /**
         * Copies password and message at this point.
         */
        public PasswordEncrypter build() {
            return new PasswordEncrypter(algorithm_, password_, message_,
                iterationCount_, saltLengthBytes_);
        }
    }
}
