package com.symerix.utils.codec;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of UTF-8 text: sha1 gives the lowercase hex string used to sign gateway
 * requests, md5 gives the raw bytes, which toHexString turns into lowercase hex.
 */
public class HashUtils {

    public static String sha1(String text) {
        return toHexString(digest("SHA-1", text));
    }

    public static byte[] md5(String text) {
        return digest("MD5", text);
    }

    /**
     * Two lowercase hex digits per byte, so 16 bytes give 32 characters.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16));
            hex.append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return digest.digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-1 and MD5
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
