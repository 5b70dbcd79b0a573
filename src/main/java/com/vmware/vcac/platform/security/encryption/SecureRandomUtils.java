package com.vmware.vcac.platform.security.encryption;

import com.vmware.vcac.platform.util.StringUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 *
 * Utilities for computing secure random numbers.
 *
 */
public class SecureRandomUtils {

    private static final String ALGORITHM_SECURE_RANDOM = "SHA1PRNG";
    private static final SecureRandom sRandom;

    static {
        try {
            sRandom = SecureRandom.getInstance(ALGORITHM_SECURE_RANDOM);
        } catch (NoSuchAlgorithmException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }

    private SecureRandomUtils() {
        throw new IllegalStateException("SecureRandomUtils cannot be instantiated.");
    }

    /**
     * Returns a instance of the cryptographically secure random number generator.
     */
    public static SecureRandom getSecureRandom() {
        return sRandom;
    }

    /**
     * Returns a random integer number.
     *
     * Uses cryptographically secure random number generator.
     *
     * @return the random number.
     */
    public static int nextInt() {
        return sRandom.nextInt();
    }

    /**
     * Returns a random non-negative integer number less than the specified bound.
     *
     * Uses cryptographically secure random number generator.
     *
     * @param n
     * The bound on the random number to be returned. Must be positive.
     *
     * @return the random number.
     */
    public static int nextInt(int n) {
        return sRandom.nextInt(n);
    }

    /**
     * Returns a random long number.
     *
     * Uses cryptographically secure random number generator.
     *
     * @return the random number.
     */
    public static long nextLong() {
        return sRandom.nextLong();
    }

    /**
     * Generates a random string of the specified length consisting of Base64 characters.
     *
     * Uses cryptographically secure random number generator.
     *
     * @param length
     * Specifies the length of the generated string.
     */
    public static String nextString(int length) {
        byte[] randomBytes = new byte[(length + 1) * 3 / 4];
        sRandom.nextBytes(randomBytes);
        return StringUtil.fromUTF8Bytes(
                Base64.encodeBase64(randomBytes, false, false), 0, length);
    }

    /**
     * Generates a random URL safe string of the specified length consisting of
     * alphanumeric and '-' '_' characters.
     *
     * Uses cryptographically secure random number generator.
     *
     * @param length
     * Specifies the length of the generated string.
     */
    public static String nextStringURLSafe(int length) {
        int len = (length * 3) / 4;
        if (length % 4 == 1) len++;
        byte[] randomBytes = new byte[len];
        sRandom.nextBytes(randomBytes);
        byte[] res = Base64.encodeBase64URLSafe(randomBytes);
        return StringUtil.fromUTF8Bytes(res, 0, length);
    }

    /**
     * Generates random bytes and places them into a user-supplied byte array. The number of random bytes produced is
     * equal to the length of the byte array.
     *
     * Uses cryptographically secure random number generator.
     *
     * @param bytes
     *            the byte array to be filled in with random bytes.
     */
    public static void nextBytes(byte[] bytes) {
        sRandom.nextBytes(bytes);
    }

    /**
     * Generates an array of random bytes of the specified size.
     *
     * Uses cryptographically secure random number generator.
     *
     * @return the array of random bytes.
     */
    public static byte[] nextBytes(int length) {
        byte[] bytes = new byte[length];
        nextBytes(bytes);
        return bytes;
    }
}
