/*
 * Makes and checks salted PBKDF2-HMAC-SHA256 hashes. createHash stores the iteration count and a
 * fresh random salt beside the derived key. validatePassword reads all three back from the text,
 * so hashes made with other counts or lengths still check.
 */
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

// Salted PBKDF2 password hashes, as "iterations:salt:hash" in hex: the text holds no ',', '&', '+' or '#'
public class PasswordHash {

    private static final String algorithm = "PBKDF2WithHmacSHA256";
    /**
     * Changing it affects only new hashes, because each old hash carries its own count.
     */
    private static final int iterations = 10000;
    private static final int saltBytes = 16;
    private static final int hashBytes = 32;

    public static String createHash(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] salt = new byte[saltBytes];
        new SecureRandom().nextBytes(salt);
        byte[] hash = pbkdf2(password, salt, iterations, hashBytes);
        // With these sizes the text is "10000", a colon, 32 hex digits, a colon and 64 more, 103
        // characters in all.
        return iterations + ":" + HexFormat.of().formatHex(salt) + ":" + HexFormat.of().formatHex(hash);
    }

    public static boolean validatePassword(String password, String correctHash) throws NoSuchAlgorithmException, InvalidKeySpecException {
        String[] parts = correctHash.split(":");
        if (parts.length != 3) return false;
        try {
            byte[] salt = HexFormat.of().parseHex(parts[1]);
            byte[] hash = HexFormat.of().parseHex(parts[2]);
            byte[] testHash = pbkdf2(password, salt, Integer.parseInt(parts[0]), hash.length);
            return java.security.MessageDigest.isEqual(hash, testHash);
        } catch (IllegalArgumentException e) {
            // Bad hex or a non-numeric count throws IllegalArgumentException, and that becomes a
            // plain false.
            return false;
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations, int bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The key length is given in bits, so 32 bytes ask for 256.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bytes * 8);
        return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
    }
}
