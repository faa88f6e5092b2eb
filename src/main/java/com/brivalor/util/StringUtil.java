/*
 * Static string helpers: emptiness checks, null-safe equality, hex digests and accent stripping
 * through Unicode decomposition.
 */
package com.brivalor.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

public final class StringUtil {

    private StringUtil() {
    }

    /** True for "" only; str must not be null. */
    public static boolean isEmpty(String str) {
        return str.length() == 0;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || isEmpty(str);
    }

    /** Null-safe equals: two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public static String hashSha1(String str) {
        return hash("SHA-1", str);
    }

    public static String hashMd5(String str) {
        return hash("MD5", str);
    }

    /** Lower-case hex of the digest of str's UTF-8 bytes; null when str is null. */
    private static String hash(String algorithm, String str) {
        if (str == null) {
            return null;
        }
        try {
            // A fixed charset name makes the digest independent of the platform's default
            // encoding; Java requires UTF-8, MD5 and SHA-1, so the catch below is not expected to
            // run.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(str.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0 to 255, so -1 prints "ff" instead
                // of a sign-extended value. Each byte gives exactly two digits, so a SHA-1 result
                // has 40 characters and an MD5 result has 32.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Assert.fail(e);
            // A failure is logged through Assert and reported as null, the same as for null input.
            return null;
        }
    }

    /** "Ávila" gives "Avila": the marks that decomposition splits off are dropped. */
    public static String removeAccents(String str) {
        // The + removes a run of several marks in one match; letters that have no decomposition,
        // such as "ø", are left as they are.
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
