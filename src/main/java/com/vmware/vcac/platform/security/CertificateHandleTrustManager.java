/*
 * Trusts a server chain when some entry's DER encoding equals the certificate held by a
 * CertificateHandle; the base class handles chain links, expiry and the default fallback. The
 * encoding is fetched and cached on first use, while equals and hashCode call
 * getTrustedCertificate every time.
 */
package com.vmware.vcac.platform.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.Arrays;

/**
 * Responsible for verifying incoming certificates using a single, trusted {@link CertificateHandle}.
 */
public class CertificateHandleTrustManager extends CafeAbstractTrustManager {
    private final CertificateHandle trustedCertificate;
    /**
     * Filled on the first isCertificateTrusted call and never refreshed, so replacing the handle's
     * certificate afterwards does not change what is trusted.
     */
    private byte[] encodedCertificate;

    /**
     * Leaves the handle null, for subclasses that override getTrustedCertificate.
     */
    protected CertificateHandleTrustManager() {
        this.trustedCertificate = null;
    }

    public CertificateHandleTrustManager(CertificateHandle trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    @Override
    protected boolean isCertificateTrusted(final X509Certificate cert, final String authType) throws CertificateException {
        if (encodedCertificate == null) {
            encodedCertificate = getTrustedCertificate().getEncoded();
        }

        // Compares the full encodings, so a reissued certificate with the same key does not match.
        return Arrays.areEqual(encodedCertificate, cert.getEncoded());
    }

    protected X509Certificate getTrustedCertificate() {
        return trustedCertificate.getCertificate();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getTrustedCertificate() == null) ? 0 : getTrustedCertificate().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class comparison keeps a CertificateTrustManager from equalling a
        // CertificateHandleTrustManager that holds the same certificate.
        if (getClass() != obj.getClass())
            return false;
        CertificateHandleTrustManager other = (CertificateHandleTrustManager) obj;
        if (getTrustedCertificate() == null) {
            if (other.getTrustedCertificate() != null)
                return false;
        } else if (!getTrustedCertificate().equals(other.getTrustedCertificate()))
            return false;
        return true;
    }
}
