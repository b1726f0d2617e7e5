/*
 * Tests ByteSigner with RSA and ECDSA. It checks that sign then extract gives the message back,
 * and that a changed message, a wrong key or a bad length field gives null. Signing without a
 * private key throws.
 */
package com.alderel.security.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ByteSignerTest {

    private static final byte[] MESSAGE = "Hello!".getBytes(StandardCharsets.UTF_8);

    /**
     * Generated once for all tests, because making an RSA key pair is slow.
     */
    private static KeyPair rsa_;

    @BeforeAll
    static void generateKeyPair() throws Exception {
        rsa_ = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    private static byte[] sign(final ByteSigner.Algorithm algorithm, final KeyPair keyPair) {
        return new ByteSigner.Builder()
            .setAlgorithm(algorithm).setPrivateKey(keyPair.getPrivate()).setMessage(MESSAGE)
            .build().sign();
    }

    private static byte[] extract(final ByteSigner.Algorithm algorithm,
                                  final PublicKey publicKey,
                                  final byte[] signed) {
        return new ByteSigner.Builder()
            .setAlgorithm(algorithm).setPublicKey(publicKey).setMessage(signed).build().extract();
    }

    @Test
    void signThenExtractWithRsaAndEcdsa() throws Exception {
        final ByteSigner.Algorithm rsa = ByteSigner.Algorithm.SHA512_WITH_RSA;
        assertArrayEquals(MESSAGE, extract(rsa, rsa_.getPublic(), sign(rsa, rsa_)));
        final ByteSigner.Algorithm ecdsa = ByteSigner.Algorithm.SHA512_WITH_ECDSA;
        // An EC pair from the provider's default curve, which SHA512withECDSA uses.
        final KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
        assertArrayEquals(MESSAGE, extract(ecdsa, ec.getPublic(), sign(ecdsa, ec)));
    }

    @Test
    void changedOrMalformedSignedMessageGivesNull() throws Exception {
        final ByteSigner.Algorithm rsa = ByteSigner.Algorithm.SHA512_WITH_RSA;
        final byte[] signed = sign(rsa, rsa_);
        final byte[] changed = signed.clone();
        // The last byte lies in the message part of the blob, so the signature no longer matches.
        changed[changed.length - 1] ^= 1;
        assertNull(extract(rsa, rsa_.getPublic(), changed));
        final PublicKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        // The blob is intact, but a public key from another pair fails to verify it.
        assertNull(extract(rsa, other, signed));
        // Three bytes cannot hold the 4-byte length field, so extract returns null before reading
        // it.
        assertNull(extract(rsa, rsa_.getPublic(), new byte[3]));
        final byte[] tooLong = signed.clone();
        // The length field now holds the whole blob length, which is more than the bytes left
        // after the field, so the range check returns null.
        ByteBuffer.wrap(tooLong).putInt(0, signed.length);
        assertNull(extract(rsa, rsa_.getPublic(), tooLong));
        // A length in range, over a signature of the wrong size.
        assertNull(extract(rsa, rsa_.getPublic(), ByteBuffer.allocate(8).putInt(2).array()));
    }

    @Test
    void signingWithoutPrivateKeyThrows() {
        final ByteSigner signer = new ByteSigner.Builder().setMessage(MESSAGE).build();
        // The builder leaves the private key null, so sign throws NullPointerException from
        // requireNonNull before any signing.
        assertThrows(NullPointerException.class, signer::sign);
    }

}
