/*
 * Encrypts and decrypts strings with AES under one built-in key, carries the encrypted bytes as
 * Base64 text, and tests strings for blankness. Both directions build a new Cipher through
 * cipher(mode) and map null to null.
 */
package com.garrolin.ygxq.push.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PushUtils {

    // ECB with one fixed key: the same text always gives the same result, so stored values can be looked up
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final SecretKeySpec KEY =
            new SecretKeySpec("ygxq.push.store!".getBytes(StandardCharsets.UTF_8), "AES");

    public static boolean isBlank(String string) {
        return string == null || string.trim().isEmpty();
    }

    public static String encryptString(String string) {
        if (string == null) return null;
        try {
            // PKCS5 padding fills out whole 16-byte blocks: the 10 bytes of "update.apk" become
            // 16, which Base64 writes as 24 characters.
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(string.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decryptString(String string) {
        if (string == null) return null;
        try {
            byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(string));
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad input gives null rather than an exception: "not encrypted" fails Base64 decoding
            // at its space, and "AAAA" decodes to 3 bytes, which is not a multiple of 16.
            return null;
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        // A new Cipher for each call, since a Cipher keeps state between calls and is not
        // thread-safe.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, KEY);
        return cipher;
    }
}
