package com.bellevan.exampl.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values kept in the preferences (the user token, payment methods) with AES-256/CBC. The
 * key and IV are derived from a fixed app string, so values written before a restart still read
 * back after it.
 */
public class Crypto {

    private static final String SECRET = "com.bellevan.exampl.local-store";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Base64 (no line breaks) of the encrypted UTF-8 text; null gives null.
     */
    public static String encrypt(String plain) {
        if (plain == null)
            return null;
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES unavailable", e);
        }
    }

    /**
     * The text encrypt() was given; null for null, "" or anything that does not decrypt.
     */
    public static String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty())
            return null;
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            // not Base64
            return null;
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] key = sha.digest(SECRET.getBytes(StandardCharsets.UTF_8));
        byte[] iv = Arrays.copyOf(sha.digest((SECRET + ":iv").getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
