/*
 * Round-trips createHash and validatePassword: a fresh hash accepts only its own password, an
 * empty one included, and its text avoids the characters named below.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordHashTest {

    @Test
    void theRightPasswordValidatesAndAWrongOneDoesNot() throws Exception {
        String hash = PasswordHash.createHash("secret");
        assertTrue(PasswordHash.validatePassword("secret", hash));
        // Differs only in case, which PBKDF2 treats as other input.
        assertFalse(PasswordHash.validatePassword("Secret", hash));
        // split on ',' in the login answer and sent unencoded in POST bodies
        assertTrue(hash.matches("[^,&+#]+"), hash);
    }

    @Test
    void anEmptyPasswordWorksAsAPassword() throws Exception {
        String hash = PasswordHash.createHash("");
        assertTrue(PasswordHash.validatePassword("", hash));
        assertFalse(PasswordHash.validatePassword("x", hash));
    }
}
