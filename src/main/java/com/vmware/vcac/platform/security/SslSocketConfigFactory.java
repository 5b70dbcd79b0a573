/*
 * Builds a Spring-managed SocketFactory for TLS connections. getObject first asks the trust store
 * for the certificate under the trust alias and returns the plain default SocketFactory if there
 * is none. Otherwise it loads optional client key managers from a key store file configured
 * through setters and initializes a TLS SSLContext with both.
 */
package com.vmware.vcac.platform.security;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.util.Assert;

/**
 * Creates a new <code>SocketFactory</code> according to the configuration composed with a trusted certificate keystore,
 * trust alias and client certificate (optional particular). If no trusted certificate exists then it
 * returns default <code>SocketFactory</code>.
 *
 */
public class SslSocketConfigFactory implements FactoryBean<SocketFactory> {
    private static final Logger logger = LoggerFactory.getLogger(SslSocketConfigFactory.class);

    // Trusted certificate keystore
    private final String trustAlias;
    /**
     * The only source of the trusted certificate, looked up by trustAlias on each getObject call.
     */
    private final ICertificateStore trustCertStore;

    // Client certificate
    private File keyStoreFile;
    /**
     * Must be non-null whenever keyStoreFile exists, because getKeyManagers converts it or hands
     * it to FileCertificateStore.
     */
    private String keyStorePassword;
    private String keyStoreType;
    /**
     * Decides which key-manager path is used: null loads the whole key store, while a value
     * selects one entry.
     */
    private String keyAlias;

    public SslSocketConfigFactory(ICertificateStore trustCertStore, String trustAlias) {
        Assert.notNull(trustCertStore, "'trustCertStore' must not be null.");
        Assert.notNull(trustAlias, "'trustAlias' must not be null.");
        
        this.trustCertStore = trustCertStore;
        this.trustAlias = trustAlias;
    }

    /**
     * The setters must be called before this method, since it reads their fields directly.
     */
    @Override
    public SocketFactory getObject() throws Exception {
        // Retrieve trust manager
        X509TrustManager[] trustManagers = getTrustManagers();
        // Without a trusted certificate the result is a non-TLS factory, and only a warning is
        // logged.
        if (trustManagers == null) {
            logger.warn("No SSL TrustManager configured with trustCertStore: [{}] and trust alias: [{}]. Returing default (non-SSL) SocketFactory.",
                    trustCertStore, trustAlias);
            return SocketFactory.getDefault();
        }

        // Retrieve key manager(s)
        KeyManager[] keyManagers = getKeyManagers();
        // Null key managers are still passed on, so the connection is made without this factory
        // supplying a client certificate.
        if (keyManagers == null) {
            logger.warn("No KeyManager with keyStoreFile: [{}] and key alias: [{}] for client SSL certificate configured.", keyStoreFile, keyAlias);
        }

        // Create new SSL context
        SSLContext sslContext = getSslContext(trustManagers, keyManagers);
        return sslContext.getSocketFactory();
    }

    private SSLContext getSslContext(X509TrustManager[] trustManagers, KeyManager[] keyManagers) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Any failure, such as an unknown protocol or bad managers, is wrapped in
            // IllegalStateException.
            sslContext.init(keyManagers, trustManagers, new SecureRandom());
            return sslContext;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to initialize SSL context", e);
        }
    }

    private KeyManager[] getKeyManagers() throws Exception {
        // A null or missing file is not an error here; only a warning is logged.
        if (keyStoreFile != null && keyStoreFile.exists()) { //keyStoreFile may be specified via configuration
            if (keyAlias == null) {
                // The key manager has no key alias.
                logger.info("The Key Manager [{}] has no certificate alias configured.", keyStoreFile);
                char[] keyPassphrase = keyStorePassword.toCharArray();

                // A null type falls back to the JVM default, matching FileCertificateStore.
                KeyStore ks = KeyStore.getInstance(keyStoreType == null ? KeyStore.getDefaultType()
                        : keyStoreType);
                try (FileInputStream input = new FileInputStream(keyStoreFile)) {
                    ks.load(input, keyPassphrase);
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                // The store passphrase is also used as the key password, so every key in the file
                // must share it.
                kmf.init(ks, keyPassphrase);

                return kmf.getKeyManagers();
            } else {
                // The key manager has a key alias.
                ICertificateStore keyStore = new FileCertificateStore(keyStoreFile,
                        keyStorePassword, keyStoreType);
                // FileCertificateStore reads key entries with the store password, so a differently
                // protected key fails there rather than returning null.
                if (keyStore.getPrivateKey(keyAlias) == null) {
                    logger.warn(
                            "The ssl client certificate private key for keystore file [{}] and alias [{}] doesn't exists.",
                            keyStoreFile, keyAlias);
                    return null;
                }

                // The store and alias are handed to CafeKeyManager, which takes the place of a
                // KeyManagerFactory on this path.
                return new X509KeyManager[] { new CafeKeyManager(keyStore, keyAlias) };
            }
        } else {
            logger.warn("The SSL client certificate keystore file [{}] doesn't exists.",
                    keyStoreFile);
            return null;
        }
    }

    private X509TrustManager[] getTrustManagers() {
        X509Certificate trustedCert = trustCertStore.getCertificate(trustAlias);
        if (trustedCert == null) {
            logger.warn("Trusted certificate with alias [{}] from keystore [{}] doesn't exist.", trustAlias, trustCertStore);
            return null;
        }
        // Exactly one trusted certificate is passed to ThumbprintTrustManager; no other trust
        // material is combined with it.
        return new X509TrustManager[] { new ThumbprintTrustManager(trustedCert) };
    }

    public Class<?> getObjectType() {
        return SocketFactory.class;
    }

    public boolean isSingleton() {
        // Spring therefore creates the SocketFactory once and caches it; later changes to the
        // store or setters do not affect that instance.
        return true;
    }

    public void setKeyStoreFile(File keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }
}
