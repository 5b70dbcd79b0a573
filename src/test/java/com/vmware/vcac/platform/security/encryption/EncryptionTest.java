/*
 * Checks EncryptorService, PropertyEncryptorService and SecureRandomUtils. A key file written by
 * one service is read by a second one, and the text, byte array and stream forms all round-trip.
 * Raw key bytes and the exposed block ciphers produce Base64 ciphertext that the service accepts.
 * Property values keep their prefix and still decrypt after Properties.store escaping.
 */
package com.vmware.vcac.platform.security.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionTest {

    /**
     * Includes 0 and 0xFF, so the round trips cover bytes that are not valid UTF-8 text.
     */
    private static final byte[] BYTES = { 0, 1, 2, (byte) 0xFF, 'x' };

    @TempDir
    File dir;

    @Test
    void keyFileIsMadeOnFirstUseAndReadByASecondService() throws Exception {
        File keyFile = new File(dir, "key");
        EncryptorService first = new EncryptorService(keyFile);
        // The text includes a non-ASCII character, so the UTF-8 handling is part of the round
        // trip; the key file is checked only after this first encrypt.
        String encrypted = first.encrypt("geheim \u00fc");
        assertTrue(keyFile.isFile());
        assertNotEquals("geheim \u00fc", encrypted);

        EncryptorService second = new EncryptorService(keyFile);
        assertEquals("geheim \u00fc", second.decrypt(encrypted));
        assertArrayEquals(BYTES, second.decrypt(first.encrypt(BYTES)));

        // The sink is read only after try-with-resources has closed the encrypting stream, so
        // anything written on close is included.
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        try (OutputStream out = first.encrypt(sink)) {
            out.write(BYTES);
        }
        try (InputStream in = second.decrypt(new ByteArrayInputStream(sink.toByteArray()))) {
            assertArrayEquals(BYTES, in.readAllBytes());
        }

        // Empty text encrypts to empty text, and a null string decrypts to null; the cast picks
        // the String overload.
        assertEquals("", first.encrypt(""));
        assertNull(first.decrypt((String) null));
    }

    @Test
    void keyBytesAndCiphersWorkTogether() throws Exception {
        // A 48-byte key is used directly, and a service built from a cloned copy decrypts the
        // result, so only the key's content matters.
        byte[] key = SecureRandomUtils.nextBytes(48);
        EncryptorService service = new EncryptorService(key);
        assertEquals("text", new EncryptorService(key.clone()).decrypt(service.encrypt("text")));

        // Drives the exposed cipher by hand: size the buffer with getOutputSize, call processBytes
        // and then doFinal at the running offset, trim to the real length, and Base64-encode as
        // the byte-array decrypt expects.
        BufferedBlockCipher cipher = service.getCipherForEncryption();
        byte[] cipherText = new byte[cipher.getOutputSize(BYTES.length)];
        int length = cipher.processBytes(BYTES, 0, BYTES.length, cipherText, 0);
        length += cipher.doFinal(cipherText, length);
        byte[] encrypted = Base64.encodeBase64(Arrays.copyOf(cipherText, length));
        assertArrayEquals(BYTES, service.decrypt(encrypted));

        // The decryption cipher reverses the raw ciphertext from before Base64, so both ciphers
        // use the service's key and settings.
        cipher = service.getCipherForDecryption();
        byte[] plain = new byte[cipher.getOutputSize(length)];
        int plainLength = cipher.processBytes(cipherText, 0, length, plain, 0);
        plainLength += cipher.doFinal(plain, plainLength);
        assertArrayEquals(BYTES, Arrays.copyOf(plain, plainLength));
    }

    @Test
    void propertyValuesCarryThePrefixAndSurvivePropertyFileEscapes() throws Exception {
        PropertyEncryptorService service = new PropertyEncryptorService(new File(dir, "key"));
        // The text contains = and @. An already prefixed value comes back as the same instance,
        // and text without the prefix decrypts to itself.
        String encrypted = service.encrypt("p@ss=word");
        assertTrue(encrypted.startsWith(PropertyEncryptorService.ENCRYPTION_PROPERTY_PREFIX));
        assertSame(encrypted, service.encrypt(encrypted));
        assertEquals("p@ss=word", service.decrypt(encrypted));
        assertEquals("plain", service.decrypt("plain"));

        // Properties.store writes the value with at least one = escaped as a backslash pair, and
        // decrypt still recovers the text from that escaped form.
        Properties properties = new Properties();
        properties.setProperty("password", encrypted);
        StringWriter writer = new StringWriter();
        properties.store(writer, null);
        String written = writer.toString().lines().filter(line -> line.startsWith("password="))
                .findFirst().get().substring("password=".length());
        assertTrue(written.contains("\\="));
        assertEquals("p@ss=word", service.decrypt(written));
    }

    @Test
    void secureRandomValuesHaveTheAskedLengthAndAlphabet() {
        // Lengths 1 to 9 include lengths that are not multiples of four; strings must use the
        // standard or the URL-safe Base64 alphabet and have exactly the requested length.
        for (int length = 1; length <= 9; length++) {
            assertTrue(SecureRandomUtils.nextString(length).matches("[A-Za-z0-9+/]{" + length + "}"));
            assertTrue(SecureRandomUtils.nextStringURLSafe(length).matches("[A-Za-z0-9_-]{" + length + "}"));
            assertEquals(length, SecureRandomUtils.nextBytes(length).length);
        }
    }
}
