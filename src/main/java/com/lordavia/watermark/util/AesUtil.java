/*
 * Turns hex-encoded AES ciphertext back into a string. decrypt decodes the hex with hexToBytes,
 * runs aesDecrypt with the key's bytes as the raw key, and builds a string from the plaintext.
 */
package com.lordavia.watermark.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    /**
     * Decodes hexString and decrypts it with the key's bytes as the raw AES key. The key must be
     * 16, 24 or 32 bytes, or init throws InvalidKeyException. Key and result both use the platform
     * default charset.
     */
    public static String decrypt(String key, String hexString)
            throws InvalidKeyException, NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        String ret = null;
        byte[] rawKey = key.getBytes();
        byte[] encrypted = hexToBytes(hexString);
        byte[] result = aesDecrypt(rawKey, encrypted);
        if (result != null)
            ret = new String(result);
        return ret;

    }

    private static byte[] hexToBytes(String data) {
        // Takes two characters per byte; with an odd length, the last character is ignored.
        byte[] bytes = new byte[data.length() / 2];
        String hex;
        for (int i = 0; i < bytes.length; i++) {
            hex = data.substring(i*2, i*2+2);
            // Each pair is parsed as an int and then narrowed, so "ff" gives 255 and then -1, and
            // "0aff" becomes {10, -1}. A pair that is not hex throws NumberFormatException.
            bytes[i] = Integer.valueOf(hex, 16).byteValue();
        }
        return bytes;
    }

    private static byte[] aesDecrypt(byte[] rawKey, byte[] encrypted)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        // The bare "AES" name leaves mode and padding to the provider's defaults, which the
        // encrypting side must match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        // A wrong key or corrupted data typically fails the padding check here with
        // BadPaddingException.
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }
}
