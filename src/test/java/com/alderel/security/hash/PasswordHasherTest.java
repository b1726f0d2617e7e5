/*
 * Tests BCrypt hashing: verification, salting, cost stored in the hash, and rejection of
 * out-of-range rounds and empty hashes.
 */
package com.alderel.security.hash;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordHasherTest {

    /**
     * Four rounds keeps each hash fast. It is the lowest value accepted, since 3 throws below.
     */
    private final PasswordHasher hasher_ = new PasswordHasher.Builder().setRounds(4).build();

    @Test
    void hashThenVerify() {
        final String hash = hasher_.hash("hunter2");
        assertTrue(hasher_.verify("hunter2", hash));
        assertFalse(hasher_.verify("hunter3", hash));
    }

    @Test
    void twoHashesOfOnePasswordDifferYetBothVerify() {
        final String first = hasher_.hash("hunter2");
        final String second = hasher_.hash("hunter2");
        // A fresh salt for each call makes the two hashes differ, but each one still verifies.
        assertNotEquals(first, second);
        assertTrue(hasher_.verify("hunter2", first));
        assertTrue(hasher_.verify("hunter2", second));
    }

    @Test
    void hashWithOtherRoundsStillVerifies() {
        final String hash = new PasswordHasher.Builder().setRounds(5).build().hash("hunter2");
        // The cost is read from the hash, so a hasher set to 4 rounds still checks a 5-round hash.
        assertTrue(hasher_.verify("hunter2", hash));
    }

    @Test
    void roundsOutsideBoundsAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> new PasswordHasher.Builder().setRounds(3));
        assertThrows(IllegalArgumentException.class, () -> new PasswordHasher.Builder().setRounds(31));
    }

    @Test
    void emptyHashThrows() {
        // An empty hash throws IllegalArgumentException rather than returning false.
        assertThrows(IllegalArgumentException.class, () -> hasher_.verify("hunter2", ""));
    }

}
