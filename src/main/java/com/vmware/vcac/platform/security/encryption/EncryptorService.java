package com.vmware.vcac.platform.security.encryption;

import com.vmware.vcac.platform.util.Assert;
import com.vmware.vcac.platform.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherKeyGenerator;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Service for encrypting and decrypting text using AES encryption. Encrypted text is stored in
 * Base64 format.
 *
 */
public class EncryptorService {

    private static final Logger log = LoggerFactory.getLogger(EncryptorService.class);

    private static final int IV_LENGTH = 16;
    private static final int AES_BIT_LENGTH = 32 * 8;

    private byte[] keyBytes;
    private final File encryptionKeyFile;

    public EncryptorService(File encryptionKeyFile) {
        Assert.notNull(encryptionKeyFile, "'encryptionKeyFile' must not be null.");

        this.encryptionKeyFile = encryptionKeyFile;
    }

    public EncryptorService(byte[] keyBytes) {
        Assert.notNull(keyBytes, "'keyBytes' must not be null.");

        this.keyBytes = keyBytes;
        this.encryptionKeyFile = null;
    }

    /**
     * Encrypts the supplied string using AES. The encrypted string is not url-safe !!
     *
     * @param plainText
     *            Plain text to encrypt.
     *
     * @return the encrypted data in Base64 format.
     *
     * @see #decrypt(String)
     * @see #encrypt(byte[])
     */
    public String encrypt(String plainText) {
        if (StringUtil.isNullOrEmpty(plainText)) {
            return plainText;
        }

        byte[] plainTextBytes = StringUtil.toUTF8Bytes(plainText);
        byte[] encryptedBytes = encrypt(plainTextBytes);
        return new String(encryptedBytes);
    }

    /**
     * Encrypts the bytes from the supplied array using AES.
     *
     * @param bytes
     *            A byte array that holds the data for encryption.
     *
     * @return the encrypted data in Base64 format.
     *
     * @see #decrypt(byte[])
     */
    public byte[] encrypt(byte[] bytes) {

        if (bytes == null || bytes.length == 0) {
            return bytes;
        }

        BufferedBlockCipher cipher = getCipher(true);
        byte[] cipherText = new byte[cipher.getOutputSize(bytes.length)];
        int outputLen = cipher.processBytes(bytes, 0, bytes.length, cipherText, 0);
        try {
            outputLen += cipher.doFinal(cipherText, outputLen);
        } catch (CryptoException ce) {
            throw new RuntimeException(ce);
        }

        return Base64.encodeBase64(Arrays.copyOfRange(cipherText, 0, outputLen));
    }

    /**
     * Wraps an output stream so any writes to it will be first encrypted and then written to the
     * supplied output stream.
     *
     * @param out
     *            Output stream to wrap.
     *
     * @return an encrypting output stream.
     *
     * @see #decrypt(InputStream)
     */
    public OutputStream encrypt(OutputStream out) {
        return new CipherOutputStream(out, getCipherForEncryption());
    }

    /**
     * Wraps an input stream so any encrypted data on it will be first decrypted and then read from
     * the supplied input stream.
     *
     * @param in
     *            The input stream to wrap.
     *
     * @return a decrypting input stream.
     *
     * @see #encrypt(OutputStream)
     */
    public InputStream decrypt(InputStream in) {
        return new CipherInputStream(in, getCipherForDecryption());
    }

    /**
     * Decrypts the supplied string using AES.
     * @param encrText
     *            A Base64 formatted encrypted text.
     *
     * @return the decrypted text.
     *
     * @see #encrypt(String)
     * @see #decrypt(byte[])
     */
    public String decrypt(String encrText) {
        if (StringUtil.isNullOrEmpty(encrText)) {
            return encrText;
        }

        try {
            byte[] decryptedBytes = decrypt(encrText.getBytes("UTF-8"));
            return new String(decryptedBytes, 0, decryptedBytes.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // never happens
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Decrypts the bytes from the supplied array using AES.
     * @param encrBytes
     *            Bytes to decrypt, in Base64 format.
     *
     * @return the decrypted bytes.
     *
     * @see #encrypt(byte[])
     */
    public byte[] decrypt(byte[] encrBytes) {
        if (encrBytes == null || encrBytes.length == 0) {
            return encrBytes;
        }

        byte[] bytes = Base64.decodeBase64(encrBytes);

        BufferedBlockCipher cipher = getCipher(false);
        byte[] deCipherText = new byte[cipher.getOutputSize(bytes.length)];
        int outputLenRes = cipher.processBytes(bytes, 0, bytes.length, deCipherText, 0);
        try {
            outputLenRes += cipher.doFinal(deCipherText, outputLenRes);
        } catch (CryptoException ce) {
            throw new RuntimeException(ce);
        }

        return Arrays.copyOfRange(deCipherText, 0, outputLenRes);
    }

    /**
     * Returns a symmetric cipher initialized with the AES secret key for encryption.
     *
     * @return the cipher.
     */
    public BufferedBlockCipher getCipherForEncryption() {
        return getCipher(true);
    }

    /**
     * Returns a symmetric cipher initialized with the AES secret key for decryption.
     *
     * @return the cipher.
     */
    public BufferedBlockCipher getCipherForDecryption() {
        return getCipher(false);
    }

    public BufferedBlockCipher getCipher(boolean forEncryption) {

        assureKeyExists();

        // the first IV_LENGTH bytes hold the IV, the rest holds the AES key
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
                new AESEngine()), new PKCS7Padding());
        cipher.init(
                forEncryption,
                new ParametersWithIV(new KeyParameter(keyBytes, IV_LENGTH, keyBytes.length
                        - IV_LENGTH), keyBytes, 0, IV_LENGTH));

        return cipher;
    }

    /**
     * Generates a new AES key prefixed with a random IV.
     *
     * @return the IV followed by the key.
     */
    private static byte[] generateKey() {

        CipherKeyGenerator ckg = new CipherKeyGenerator();
        ckg.init(new KeyGenerationParameters(SecureRandomUtils.getSecureRandom(), AES_BIT_LENGTH));

        byte[] encodedKey = ckg.generateKey();
        byte[] ivData = SecureRandomUtils.nextBytes(IV_LENGTH);

        byte[] bytes = new byte[IV_LENGTH + encodedKey.length];
        System.arraycopy(ivData, 0, bytes, 0, IV_LENGTH);
        System.arraycopy(encodedKey, 0, bytes, IV_LENGTH, encodedKey.length);
        return bytes;
    }

    /**
     * If the key doesn't exist, reads it from the file key or generates a new one, writes it to the
     * file and then reads it from the file again.
     */
    private synchronized void assureKeyExists() {
        if (keyBytes == null) {
            keyBytes = readKey();
            if (keyBytes == null || keyBytes.length < IV_LENGTH) {
                log.info("Generating new key");
                byte[] newKey = generateKey();
                writeKey(newKey);

                keyBytes = readKey();
            }
        }
    }

    private byte[] readKey() {
        try {
            byte[] key = FileUtils.readFileToByteArray(encryptionKeyFile);
            log.info("Key was read from [{}].", encryptionKeyFile.getAbsolutePath());
            return key;
        } catch (IOException e) {
            // only a missing key file lets a new key be generated
            if (encryptionKeyFile.exists()) {
                throw new RuntimeException("cannot read encryption key "
                        + encryptionKeyFile.getAbsolutePath() + " (" + e.getMessage() + ")", e);
            }
        }
        return null;
    }

    private void writeKey(byte[] key) {

        String keyFilePath = encryptionKeyFile.getAbsolutePath();
        try {
            FileUtils.writeByteArrayToFile(encryptionKeyFile, key);
            log.info("New key was generated and stored to [{}].", keyFilePath);
        } catch (IOException e) {
            throw new RuntimeException("cannot store encryption key " + keyFilePath + " ("
                    + e.getMessage() + ")", e);
        }
    }
}
