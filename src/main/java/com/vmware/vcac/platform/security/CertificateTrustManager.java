/*
 * Trusts one fixed X509Certificate given at construction. It uses the superclass's no-argument
 * constructor and overrides getTrustedCertificate, so no CertificateHandle is consulted.
 */
package com.vmware.vcac.platform.security;

import java.security.cert.X509Certificate;

/**
 * Responsible for verifying incoming certificates using a single, trusted certificate.
 */
public class CertificateTrustManager extends CertificateHandleTrustManager {
    private final X509Certificate trustedCertificate;

    public CertificateTrustManager(X509Certificate trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    @Override
    protected X509Certificate getTrustedCertificate() {
        return this.trustedCertificate;
    }
}
