// Stand-in for the studio host: the studio's helpers for the connections, here the encryption of their passwords.
package org.talend.cwm.helper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords that are stored (AES-GCM, Base64 text). The key is kept in the file named by the system
 * property {@value #KEY_FILE_PROPERTY}, by default {@code ~/.studio/password.key}; it is made, readable by its owner
 * only, the first time a password is encrypted.
 */
public final class ConnectionHelper {

    public static final String KEY_FILE_PROPERTY = "studio.password.keyfile"; //$NON-NLS-1$

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private ConnectionHelper() {
    }

    /**
     * The encrypted text of the password; null for null.
     */
    public static String getEncryptPassword(String password) {
        if (password == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); //$NON-NLS-1$
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot encrypt the password", e); //$NON-NLS-1$
        }
    }

    /**
     * The password of the encrypted text; null for null.
     */
    public static String getDecryptPassword(String encryptedPassword) {
        if (encryptedPassword == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(encryptedPassword);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); //$NON-NLS-1$
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot decrypt the password", e); //$NON-NLS-1$
        }
    }

    private static synchronized SecretKeySpec key() throws IOException {
        Path keyFile = Paths.get(System.getProperty(KEY_FILE_PROPERTY,
                Paths.get(System.getProperty("user.home"), ".studio", "password.key").toString())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (!Files.exists(keyFile)) {
            byte[] key = new byte[32];
            RANDOM.nextBytes(key);
            Files.createDirectories(keyFile.toAbsolutePath().getParent());
            Files.write(keyFile, key);
            try {
                Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------")); //$NON-NLS-1$
            } catch (UnsupportedOperationException e) {
                // not a POSIX file system
            }
        }
        return new SecretKeySpec(Files.readAllBytes(keyFile), "AES"); //$NON-NLS-1$
    }
}
