/*
 * Encrypts and decrypts strings with DESede, using a key made from the UTF-8 bytes of the
 * constructor's string, and moves ciphertext as Base64 text. The constructor builds the Cipher and
 * SecretKey once. Each call re-inits that shared Cipher before doFinal, so one instance must not
 * be used from two threads at once. Errors inside encrypt or decrypt are printed and become a null
 * return.
 */
package com.zalsavik.vas3gapi.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDesCipher {
    byte[] keyBytes;
    private Cipher cipher;
    private String algorithm = "DESede";
    private KeySpec keySpec;
    private SecretKeyFactory keyFactory;
    SecretKey secretKey;

    public TripleDesCipher(final String key)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        keyBytes = key.getBytes("UTF8");
        // Uses the first 24 key bytes and ignores the rest; fewer than 24 throws
        // InvalidKeyException.
        keySpec = new DESedeKeySpec(keyBytes);
        keyFactory = SecretKeyFactory.getInstance(algorithm);
        // No mode or padding is named, so the provider's defaults for DESede apply.
        cipher = Cipher.getInstance(algorithm);
        secretKey = keyFactory.generateSecret(keySpec);
    }

    public String encrypt(String unencryptedString) {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] plainText = unencryptedString.getBytes("UTF8");
            byte[] encryptedText = cipher.doFinal(plainText);
            // Base64.DEFAULT adds line breaks and a trailing newline; decrypt uses the same flag,
            // which accepts them.
            return new String(Base64.encode(encryptedText, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String decrypt(String encryptedString) {
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] encryptedText = Base64.decode(encryptedString.getBytes("UTF8"), Base64.DEFAULT);
            byte[] plainText = cipher.doFinal(encryptedText);
            return new String(plainText);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
