package com.vmware.vcac.platform.security;

/**
 * A certificate store could not be opened, read or written, or a certificate could not be generated.
 */
public class CertificateStoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CertificateStoreException(String message) {
        super(message);
    }

    public CertificateStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateStoreException(Throwable cause) {
        super(cause);
    }
}
