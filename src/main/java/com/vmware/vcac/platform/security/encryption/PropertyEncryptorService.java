package com.vmware.vcac.platform.security.encryption;

import com.vmware.vcac.platform.util.Assert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 *
 * Service for encrypting and decrypting text using AES encryption. Encrypted text is stored in
 * Base64 format.
 *
 */
public class PropertyEncryptorService {

    public static final String ENCRYPTION_PROPERTY_PREFIX = "s2enc~";

    private final EncryptorService encryptorService;

    public PropertyEncryptorService(File encryptionKeyFile) {
        encryptorService = new EncryptorService(encryptionKeyFile);
    }

    /**
     * Encrypts the supplied string using AES and prefixes it with
     * {@link #ENCRYPTION_PROPERTY_PREFIX}. Already encrypted text is returned unchanged.
     *
     * @param text
     *            Plain text to encrypt.
     *
     * @return the encrypted data in Base64 format.
     *
     * @see #decrypt(String)
     */
    public String encrypt(String text) {
        Assert.notNull(text, "'text' must not be null.");

        if (isEncrypted(text)) {
            return text;
        }

        String encrypted = encryptorService.encrypt(text);
        return ENCRYPTION_PROPERTY_PREFIX + encrypted;
    }

    /**
     * Decrypts the supplied property.
     *
     * @param text
     *            An encrypted text starting with {@link #ENCRYPTION_PROPERTY_PREFIX}.
     *
     * @return the decrypted text.
     *
     * @see #encrypt(String)
     */
    public String decrypt(String text) {
        Assert.notNull(text, "'text' must not be null.");

        if (!isEncrypted(text)) {
            return text;
        }

        String encrypted = removePropertyEscapeCharacters(text.substring(
                ENCRYPTION_PROPERTY_PREFIX.length(), text.length()));
        return encryptorService.decrypt(encrypted);
    }

    private boolean isEncrypted(String text) {
        return text.startsWith(ENCRYPTION_PROPERTY_PREFIX);
    }

    private String removePropertyEscapeCharacters(String text) {
        try {
            String key = "key";
            String prop = key + "=" + text;
            InputStream is = new ByteArrayInputStream(prop.getBytes("UTF-8"));
            Properties pr = new Properties();
            pr.load(is);
            return pr.getProperty(key);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
