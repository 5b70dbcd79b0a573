package com.vmware.vcac.platform.security;

/**
 * Specifies how SSL certificates should be trusted.
 *
 */
public enum SslCertificateTrust {
    /**
     * Only the constant names are defined here; the code that reads them gives them meaning.
     */
    ALWAYS_TRUST, REJECT_SELF_SIGNED_CERTS;
}
