/*
 * Turns the Base64 config text back into plain text with AES in CBC mode and PKCS5 padding. Any
 * failure, such as bad Base64, a wrong key or bad padding, is thrown to the caller.
 */
package org.evredex.promotion;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {

    // method for decrypting Base64 AES/CBC text, the AES key being the SHA-256 of the key string
    public static String decrypt(String iv, String key, String data) throws Exception {
        // SHA-256 always yields 32 bytes, so any key string gives an AES-256 key.
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC needs a 16-byte IV; DataStorage.IV_AES is 16 ASCII characters, so its UTF-8 bytes
        // fit.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
