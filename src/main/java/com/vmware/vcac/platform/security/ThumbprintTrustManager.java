/*
 * Decides whether a server certificate is trusted by comparing its thumbprint with a fixed list of
 * expected thumbprints. Each constructor builds that list and then calls
 * initializeAndValidateThumbprintEncodingAlgorithm, which picks one thumbprint algorithm from the
 * format of the first entry and rejects entries of another format. isCertificateTrusted hashes the
 * received certificate with that algorithm and compares the result case-insensitively with each
 * entry. An empty list turns validation off, so every certificate is accepted.
 */
package com.vmware.vcac.platform.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 *
 * A {@link javax.net.ssl.X509TrustManager X509TrustManager} implementation which checks the
 * supplied server certificate's thumbprint against a predefined list of expected thumbprints.
 *
 *
 */
public class ThumbprintTrustManager extends CafeAbstractTrustManager {

    private static final Logger logger = LoggerFactory.getLogger(ThumbprintTrustManager.class);

    /**
     * Fixed at construction. An empty list means isCertificateTrusted accepts every certificate.
     */
    private final List<String> expectedThumbprints;

    /**
     * Set only by initializeAndValidateThumbprintEncodingAlgorithm, and it is not null once a
     * constructor returns.
     */
    private CertificateUtil.ThumbprintAlgorithm thumbprintAlgorithm;

    /**
     * Constructs an instance with the specified thumbprint.
     *
     * If the thumbprint text is not specified (or empty) the thumbprint validation will be
     * disabled.
     */
    public ThumbprintTrustManager(String expectedThumbprint) {
        if (StringUtils.hasText(expectedThumbprint)) {
            // A null or blank thumbprint gives an empty list instead, which turns validation off.
            this.expectedThumbprints = Arrays.asList(expectedThumbprint);
        } else {
            this.expectedThumbprints = Collections.emptyList();
        }
        initializeAndValidateThumbprintEncodingAlgorithm();
    }

    /**
     * Constructs an instance with the specified list of thumbprints.
     *
     * The list can be empty to disable thumbprint validation.
     */
    public ThumbprintTrustManager(List<String> expectedThumbprints) {
        Assert.notNull(expectedThumbprints, "expectedThumbprints list must not be null.");
        // The copy keeps later changes to the caller's list from changing trust decisions.
        this.expectedThumbprints = new ArrayList<>(expectedThumbprints);
        initializeAndValidateThumbprintEncodingAlgorithm();
    }

    /**
     * Construct an instance with a trusted certificate.
     *
     * It will only trust the given certificate.
     */
    public ThumbprintTrustManager(X509Certificate certificate) {
        // Delegates to the String constructor, so the algorithm is inferred from the format of the
        // computed thumbprint.
        this(CertificateUtil.computeCertificateThumbprint(certificate));
    }

    @Override
    protected boolean isCertificateTrusted(X509Certificate cert, String authType)
            throws CertificateException {

        // The warning is logged on every check, not once.
        if (expectedThumbprints.isEmpty()) {
            logger.warn("Thumbprint validation disabled");
            return true;
        }

        String receivedThumbprint = CertificateUtil.computeCertificateThumbprint(cert,
                thumbprintAlgorithm);
        // Returns on the first match. Each mismatch before it is logged at debug, so a certificate
        // matching the third entry logs two lines.
        for (String expectedThumbprint : expectedThumbprints) {
            if (expectedThumbprint.equalsIgnoreCase(receivedThumbprint)) {
                return true;
            } else {
                logger.debug("Invalid SSL thumbprint. Expected: [{}], received: [{}].",
                        expectedThumbprint, receivedThumbprint);
            }
        }

        return false;
    }

    private void initializeAndValidateThumbprintEncodingAlgorithm() {
        for (String thumbprint : expectedThumbprints) {

            // The first entry fixes the algorithm, trying SHA-256 before SHA-1. Every later entry
            // must then fit that same algorithm. For example, a SHA-256 entry followed by a SHA-1
            // entry throws the exception below.
            if (this.thumbprintAlgorithm == null) {
                if (CertificateUtil.ThumbprintAlgorithm.SHA_256.isValid(thumbprint)) {
                    this.thumbprintAlgorithm = CertificateUtil.ThumbprintAlgorithm.SHA_256;
                } else if (CertificateUtil.ThumbprintAlgorithm.SHA_1.isValid(thumbprint)) {
                    this.thumbprintAlgorithm = CertificateUtil.ThumbprintAlgorithm.SHA_1;
                } else {
                    throw new IllegalArgumentException(
                            "'thumbprint' encoding not supported. Only SHA-1 or SHA-256 supported.");
                }
            } else if (!this.thumbprintAlgorithm.isValid(thumbprint)) {
                throw new IllegalArgumentException(
                        "'thumbprint' encoding not supported. Supporting only encoding from the same type. Current encoding: "
                                + this.thumbprintAlgorithm.name());
            }
        }

        // Reached with a null algorithm only for an empty list. isCertificateTrusted returns
        // before hashing in that case, so the value only feeds equals and hashCode.
        if (this.thumbprintAlgorithm == null) {
            this.thumbprintAlgorithm = CertificateUtil.ThumbprintAlgorithm.DEFAULT;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((expectedThumbprints == null) ? 0 : expectedThumbprints.hashCode());
        result = prime * result + ((thumbprintAlgorithm == null) ? 0 : thumbprintAlgorithm.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ThumbprintTrustManager other = (ThumbprintTrustManager) obj;
        if (expectedThumbprints == null) {
            if (other.expectedThumbprints != null)
                return false;
        } else if (!expectedThumbprints.equals(other.expectedThumbprints))
            return false;
        // The algorithm values are enum constants, so comparing them by identity is enough.
        if (thumbprintAlgorithm != other.thumbprintAlgorithm)
            return false;
        return true;
    }
}
