package com.alderel.security.encrypt;

import com.alderel.security.exceptions.CipherException;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility methods for creating and working with symmetric encryption keys (used
 * with AES and ChaCha20 encryption as defined by this library).
 */
public final class SecretKeys {

    /**
     * The default symmetric key length used if one isn't provided during
     * generation.
     */
    public static final int DEFAULT_KEY_LENGTH_BITS = 256;

    /**
     * Default key "algorithm" (or "generator", or transformation).
     */
    public static final String DEFAULT_KEY_ALGORITHM = "AES";

    /**
     * The key algorithm identifier used by the JCA for the ChaCha20 stream
     * cipher keys used by {@link ChaCha20Poly1305Encrypter}.
     */
    public static final String CHACHA20_KEY_ALGORITHM = "ChaCha20";

    /**
     * Matches any single whitespace character. Used with replaceAll to remove all of it.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s");

    /**
     * The constructor is private, so this class cannot be instantiated.
     */
    private SecretKeys() {}

    /**
     * Generate a random 256-bit AES key for symmetric AES encryption.
     *
     * @return the random AES cipher key suitable for symmetric AES encryption
     */
    public static SecretKey random() {
        // Produces a 256-bit AES key.
        return random(DEFAULT_KEY_LENGTH_BITS, DEFAULT_KEY_ALGORITHM);
    }

    /**
     * Generate a random AES key for symmetric AES encryption.
     *
     * @param keyLengthBits the length of the symmetric key, in bits. Must
     * be one of 128, 192 or 256
     *
     * @return the random AES cipher key suitable for symmetric AES encryption
     */
    public static SecretKey random(final int keyLengthBits) {
        // Invalid lengths surface as CipherException.
        return random(keyLengthBits, DEFAULT_KEY_ALGORITHM);
    }

    /**
     * Generate a random secret key for the given transformation.
     *
     * @param keyLengthBits the length of the symmetric key, in bits
     * @param keyAlgorithm the key transformation or algorithm. i.e. "AES". Varies
     * depending on the JRE/JVM and the installed security providers
     *
     * @return the random cipher key suitable for symmetric encryption
     */
    public static SecretKey random(final int keyLengthBits,
                                   final String keyAlgorithm) {
        // A null algorithm throws here instead of from inside KeyGenerator.
        Objects.requireNonNull(keyAlgorithm, "Key algorithm cannot be null.");
        try {
            final KeyGenerator keyGen = KeyGenerator.getInstance(keyAlgorithm);
            // A length the generator rejects throws IllegalArgumentException, which is turned into
            // CipherException below.
            keyGen.init(keyLengthBits);
            // The generator uses its own default source of randomness.
            return keyGen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new CipherException("No such key algorithm: " + keyAlgorithm, e);
        } catch (IllegalArgumentException e) {
            throw new CipherException("Invalid key length in bits for " +
                keyAlgorithm + ": " + keyLengthBits, e);
        }
    }

    /**
     * Generate a random 256-bit ChaCha20 key, suitable for use with
     * {@link ChaCha20Poly1305Encrypter}.
     *
     * @return the random ChaCha20 key
     */
    public static SecretKey randomChaCha20() {
        // Produces a 256-bit ChaCha20 key, which is 32 bytes, as ChaCha20Poly1305Encrypter
        // requires.
        return random(DEFAULT_KEY_LENGTH_BITS, CHACHA20_KEY_ALGORITHM);
    }

    /**
     * Render a secret key as a Base64 encoded string, suitable for use with
     * {@link #fromBase64(String)} (or {@link #fromBase64(String, String)} if
     * a non-AES key was generated).
     *
     * @param secretKey the secret key to render as Base64
     *
     * @return the Base64 encoded representation of the secret key
     */
    public static String toBase64(SecretKey secretKey) {
        Objects.requireNonNull(secretKey, "Secret key cannot be null.");
        // Keys that cannot be exported return null here.
        final byte[] encoded = secretKey.getEncoded();
        if (encoded == null) {
            throw new CipherException("This secret key does not support " +
                "encoding, so it cannot be rendered as Base64.");
        }
        // Uses standard padded Base64. For example, a 32-byte key becomes 44 characters.
        return Base64.getEncoder().encodeToString(encoded);
    }

    /**
     * Create an AES key from a binary encoded Base64 representation, encoded as
     * returned by {@link #toBase64(SecretKey)} (or otherwise matching the
     * Base64 format that can be decoded by {@code Base64.getDecoder()}).
     *
     * @param encoded the Base64 representation of the key to decode
     *
     * @return the key
     */
    public static SecretKey fromBase64(String encoded) {
        // Treated as AES, so only 16, 24 or 32 decoded bytes are accepted.
        return fromBase64(encoded, DEFAULT_KEY_ALGORITHM);
    }

    /**
     * Create a secret key from a binary encoded Base64 representation, encoded as
     * returned by {@link #toBase64(SecretKey)} (or otherwise matching the
     * Base64 format that can be decoded by {@code Base64.getDecoder()}).
     *
     * @param encoded the Base64 representation of the key to decode
     * @param keyAlgorithm the key transformation or algorithm. i.e. "AES". Varies
     * depending on the JRE/JVM. Used when constructing the {@link SecretKey} from
     * the given encoded key value bytes
     *
     * @return the key
     */
    public static SecretKey fromBase64(String encoded,
                                       String keyAlgorithm) {
        Objects.requireNonNull(encoded, "Encoded key cannot be null.");
        Objects.requireNonNull(keyAlgorithm, "Key algorithm cannot be null.");
        // Whitespace and URL safe characters are handled while decoding.
        final byte[] keyBytes = decodeBase64(encoded);
        // For example, an input of only whitespace decodes to zero bytes and is rejected here.
        if (keyBytes.length == 0) {
            throw new CipherException("Encoded key decoded to zero bytes.");
        }
        // AES keys must have one of the standard AES key lengths, ChaCha20 keys
        // must be exactly 32 bytes. Other algorithms accept any non-zero length.
        if (DEFAULT_KEY_ALGORITHM.equalsIgnoreCase(keyAlgorithm) &&
            keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            // The comparison ignores case, so "aes" is checked the same as "AES".
            throw new CipherException("An AES key must be 16, 24 or 32 bytes, " +
                "but the encoded key decoded to " + keyBytes.length + " bytes.");
        }
        if (CHACHA20_KEY_ALGORITHM.equalsIgnoreCase(keyAlgorithm) &&
            keyBytes.length != ChaCha20Poly1305Encrypter.KEY_LENGTH_BYTES) {
            // Also compared without regard to case.
            throw new CipherException("A ChaCha20 key must be exactly 32 bytes, " +
                "but the encoded key decoded to " + keyBytes.length + " bytes.");
        }
        // Other algorithm names accept any non-empty length.
        return new SecretKeySpec(keyBytes, keyAlgorithm);
    }

    /**
     * Lenient Base64 decoding of a key value, such as one pasted into a text file
     * (for example a Java properties file). Whitespace is removed and URL safe
     * Base64 characters are accepted.
     *
     * @param encoded the key to Base64 decode leniently
     *
     * @return the decoded key bytes
     */
    private static byte[] decodeBase64(String encoded) {
        // Preemptively strip out any whitespace because it's not valid for
        // Base64 decoding.
        final String stripped = WHITESPACE.matcher(encoded).replaceAll("");
        // The basic decoder rejects the URL safe '-' and '_' characters, so
        // translate them to their '+' and '/' equivalents first.
        final String normalized = stripped.replace('-', '+').replace('_', '/');
        // Padding is still required where the input length needs it.
        try {
            return Base64.getDecoder().decode(normalized);
        } catch (IllegalArgumentException e) {
            // Invalid characters or a bad length surface as CipherException, not
            // IllegalArgumentException.
            throw new CipherException("Encoded key is not valid Base64.", e);
        }
    }
}
