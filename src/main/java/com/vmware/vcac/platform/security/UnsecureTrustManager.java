package com.vmware.vcac.platform.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.annotation.Immutable;
import org.apache.http.conn.ssl.NoopHostnameVerifier;

/**
 * A {@link javax.net.ssl.X509TrustManager X509TrustManager} implementation that accepts all
 * server certificates.
 *
 * It also accepts all client certificates and any host name.
 *
 */
@Immutable
public final class UnsecureTrustManager extends CafeAbstractTrustManager {

    public static final UnsecureTrustManager INSTANCE = new UnsecureTrustManager();

    private UnsecureTrustManager() {
        // singleton
    }

    @Override
    protected boolean isCertificateTrusted(X509Certificate cert, String authType)
            throws CertificateException {
        return true;
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return NoopHostnameVerifier.INSTANCE;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // does NOT perform any checks
    }
}
