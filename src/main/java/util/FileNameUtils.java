package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex: of a file (the name images are stored and uploaded under) and of
 * a password (what login, register and change-password send; all three must use the same one).
 */
public class FileNameUtils {

    /** The file's MD5, or "" when it cannot be read. */
    public static String getMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = md5();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return HexUtils.bytesToHex(digest.digest());
        } catch (IOException e) {
            return "";
        }
    }

    public static String encryptPassword(String password) {
        return HexUtils.bytesToHex(md5().digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    public static String encode(String password) {
        return encryptPassword(password);
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
