/*
 * Runs each service once on a message and password from the command line, or on fixed samples when
 * they are missing, and prints the results. A password is hashed with BCrypt and checked, and the
 * message is round-tripped through AES-GCM, ChaCha20-Poly1305 and password-based encryption. It is
 * also signed with an HMAC and with an RSA key pair. The encryption steps build one object to
 * encrypt and a second one, given the ciphertext as its message, to decrypt. The steps share only
 * the inputs, so each can be run or removed alone.
 */
package com.alderel.security;

import com.alderel.security.encrypt.AESGaloisCounterEncrypter;
import com.alderel.security.encrypt.ChaCha20Poly1305Encrypter;
import com.alderel.security.encrypt.PasswordEncrypter;
import com.alderel.security.encrypt.SecretKeys;
import com.alderel.security.hash.PasswordHasher;
import com.alderel.security.sign.HmacSigner;
import com.alderel.security.sign.StringSigner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.SecretKey;

/**
 * Runs each job of the library once on the message and password given as
 * arguments, and prints what comes back.
 */
public final class Example {

    public static void main(final String[] args) throws Exception {
        // Missing arguments fall back in order, so one argument replaces only the message and the
        // sample password is kept.
        final String message = args.length > 0 ? args[0] : "Hello!";
        final String password = args.length > 1 ? args[1] : "hunter2";
        final byte[] bytes = message.getBytes(StandardCharsets.UTF_8);

        final PasswordHasher hasher = new PasswordHasher.Builder().build();
        final String hash = hasher.hash(password);
        System.out.println("BCrypt hash:         " + hash);
        System.out.println("BCrypt verify:       " + hasher.verify(password, hash));

        // The random key goes to Base64 and back before use, so the same run also checks that the
        // text form decodes to a usable key.
        final String aesKey = SecretKeys.toBase64(SecretKeys.random());
        System.out.println("AES key:             " + aesKey);
        final SecretKey aes = SecretKeys.fromBase64(aesKey);
        // The second builder must get the same key and the ciphertext from the first as its
        // message, or the decrypted output will not match.
        final byte[] aesEncrypted = new AESGaloisCounterEncrypter.Builder()
            .setSecretKey(aes).setMessage(bytes).build().encrypt();
        final byte[] aesDecrypted = new AESGaloisCounterEncrypter.Builder()
            .setSecretKey(aes).setMessage(aesEncrypted).build().decrypt();
        System.out.println("AES-GCM:             " + new String(aesDecrypted, StandardCharsets.UTF_8));

        // ChaCha20 gets its own key from randomChaCha20, because its builder rejects a 16-byte key
        // (see ChaCha20Poly1305EncrypterTest).
        final SecretKey chaCha = SecretKeys.randomChaCha20();
        final byte[] chaChaEncrypted = new ChaCha20Poly1305Encrypter.Builder()
            .setSecretKey(chaCha).setMessage(bytes).build().encrypt();
        final byte[] chaChaDecrypted = new ChaCha20Poly1305Encrypter.Builder()
            .setSecretKey(chaCha).setMessage(chaChaEncrypted).build().decrypt();
        System.out.println("ChaCha20-Poly1305:   " + new String(chaChaDecrypted, StandardCharsets.UTF_8));

        // Encryption takes the message as a String, while decryption takes the encrypted bytes and
        // gives bytes back, which are decoded as UTF-8 for printing.
        final byte[] passwordEncrypted = new PasswordEncrypter.Builder()
            .setPassword(password).setMessage(message).build().encrypt();
        final byte[] passwordDecrypted = new PasswordEncrypter.Builder()
            .setPassword(password).setMessage(passwordEncrypted).build().decrypt();
        System.out.println("PasswordEncrypter:   " + new String(passwordDecrypted, StandardCharsets.UTF_8));

        final HmacSigner hmac = new HmacSigner.Builder()
            .setSecret(password).setMessage(message).build();
        // A single signer both signs and checks, so verify recomputes the MAC over the same secret
        // and message.
        final String mac = hmac.sign();
        System.out.println("HMAC-SHA256:         " + mac);
        System.out.println("HMAC verify:         " + hmac.verify(mac));

        final KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // StringSigner takes keys as Base64 text of the standard encodings, which getEncoded gives
        // as X.509 for the public key and PKCS#8 for the private key.
        final StringSigner signer = new StringSigner.Builder()
            .setPublicKey(Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()))
            .setPrivateKey(Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()))
            .build();
        final String signed = signer.sign(message);
        System.out.println("StringSigner signed: " + signed);
        System.out.println("StringSigner:        " + signer.verifyAndGet(signed));
    }

}
