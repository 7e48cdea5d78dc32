package ru.alverex.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 through the JDK's MessageDigest. Strings are hashed one byte per char (ISO-8859-1), the way
 * the MRIM login sends the password.
 */
public abstract class MD5 {
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    /**
     * The 16 raw digest bytes.
     */
    public static byte[] digest(String s) throws IOException {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(ISO_8859_1));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The digest as 32 lower-case hex chars.
     */
    public static String digest_hex(String s) throws NoSuchAlgorithmException {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(ISO_8859_1));
        StringBuilder sb = new StringBuilder(32);
        for (byte b : d) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
