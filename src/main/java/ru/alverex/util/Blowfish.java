package ru.alverex.util;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in ECB mode through javax.crypto, in place. The key is the first keyLen bytes of key.
 * Only whole 8-byte blocks of the first dataLen bytes are processed; a shorter tail is left as it
 * is.
 */
public abstract class Blowfish {

    private static void crypt(int mode, byte[] key, int keyLen, byte[] data, int dataLen) throws IOException {
        int len = dataLen - dataLen % 8;
        if (len <= 0) return;
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, 0, keyLen, "Blowfish"));
            cipher.doFinal(data, 0, len, data, 0);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void encrypt(byte[] key, int keyLen, byte[] data, int dataLen) throws IOException {
        crypt(Cipher.ENCRYPT_MODE, key, keyLen, data, dataLen);
    }

    public static void decrypt(byte[] key, int keyLen, byte[] data, int dataLen) throws IOException {
        crypt(Cipher.DECRYPT_MODE, key, keyLen, data, dataLen);
    }
}
