/*
 * Encrypts and decrypts strings with one key fixed at construction. Each call to encrypt draws a
 * fresh IV, so the same plaintext yields a different output every time, yet all of these outputs
 * decrypt back with the same key.
 */
package com.zalsavik.vas3gapi.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the SHA-256 of the key as AES key. The text is Base64 (NO_WRAP) of a
 * random 16-byte IV followed by the cipher text.
 */
public class CryptoUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private final SecretKeySpec key;

    public CryptoUtil(String key) throws Exception {
        // SHA-256 always yields 32 bytes, so a key string of any length becomes an AES-256 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        this.key = new SecretKeySpec(hash, "AES");
    }

    public String encrypt(String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // copyOf zero-fills the array up to the total length, and the cipher text then overwrites
        // it from byte 16 on. For example, 5 plaintext bytes pad to 16, giving 32 bytes and 44
        // Base64 characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String encoded) throws Exception {
        byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 decoded bytes are taken as the IV and the rest as cipher text. A wrong key
        // usually fails at padding removal and throws.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
