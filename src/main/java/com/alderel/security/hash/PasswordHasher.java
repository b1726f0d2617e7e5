package com.alderel.security.hash;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Hashes and verifies passwords using the BCrypt adaptive hashing algorithm.
 *
 * <p>BCrypt is a deliberately slow, salted hashing scheme designed for
 * secure password storage. The work factor ("rounds") controls how
 * computationally expensive each hash is to compute, allowing the cost
 * of brute-force password cracking to be tuned against the available
 * hardware. A higher number of rounds results in a slower, more secure
 * hash, at the cost of more CPU time per hash operation.</p>
 *
 * <p>Each hash produced by this class embeds the salt and the work factor,
 * so the resulting hash strings are fully self-contained and can be stored
 * and compared without any additional configuration. Use {@link #verify},
 * NOT merely string equality, to compare a candidate password against a
 * previously produced hash.</p>
 */
public final class PasswordHasher {

    /**
     * The default number of BCrypt rounds (i.e: 2^12 hashing operations).
     */
    public static final int DEFAULT_ROUNDS = 12;

    /**
     * The minimum number of BCrypt rounds accepted by the builder.
     */
    public static final int MIN_ROUNDS = 4;

    /**
     * The maximum number of BCrypt rounds accepted by the builder.
     */
    public static final int MAX_ROUNDS = 30;

    /**
     * Work factor passed to BCrypt.gensalt on every hash; the builder keeps it between MIN_ROUNDS
     * and MAX_ROUNDS, so each step up doubles the cost, e.g. 12 means 4096 iterations and 13 means
     * 8192.
     */
    private final int rounds_;

    private PasswordHasher(final int rounds) {
        rounds_ = rounds;
    }

    /**
     * Hashes the given password, generating a new salt for each invocation.
     * The returned string contains the salt and work factor and is safe to
     * persist.
     *
     * @param password
     *          The plain-text password to hash, cannot be {@code null}
     * @return the resulting BCrypt hash, suitable for storage
     */
    public String hash(final @Nonnull String password) {
        Objects.requireNonNull(password, "Password cannot be null.");
        // A fresh salt is generated on every call, so hashing the same password twice gives two
        // different strings; only verify can tell whether they match.
        return BCrypt.hashpw(password, BCrypt.gensalt(rounds_));
    }

    /**
     * Verifies the given password against a previously produced BCrypt hash.
     *
     * @param password
     *          The plain-text password to verify, cannot be {@code null}
     * @param hash
     *          The previously produced BCrypt hash, cannot be {@code null} or empty
     * @return {@code true} if and only if the password matches the hash
     */
    public boolean verify(final @Nonnull String password,
                          final @Nonnull String hash) {
        Objects.requireNonNull(password, "Password cannot be null.");
        Objects.requireNonNull(hash, "Hash cannot be null.");
        // An empty hash is rejected here with IllegalArgumentException, so callers see one
        // consistent error before the hash reaches BCrypt.checkpw.
        if (hash.isEmpty()) {
            throw new IllegalArgumentException("Hash cannot be empty.");
        }
        // The rounds and salt are read from the stored hash rather than from rounds_, so hashes
        // made with a different work factor still verify.
        return BCrypt.checkpw(password, hash);
    }

    /**
     * Builds a PasswordHasher using DEFAULT_ROUNDS unless setRounds is called; a rejected value
     * throws and leaves the previous setting in place.
     */
    public static final class Builder {
        private int rounds_ = DEFAULT_ROUNDS;

        public Builder setRounds(final int rounds) {
            // Both bounds are inclusive: 4 and 30 are accepted, while 3 and 31 throw.
            if (rounds < MIN_ROUNDS || rounds > MAX_ROUNDS) {
                throw new IllegalArgumentException(
                    "Rounds must be between " + MIN_ROUNDS + " and " +
                    MAX_ROUNDS + " inclusive, but was: " + rounds);
            }
            rounds_ = rounds;
            return this;
        }

        public PasswordHasher build() {
            return new PasswordHasher(rounds_);
        }
    }

}
