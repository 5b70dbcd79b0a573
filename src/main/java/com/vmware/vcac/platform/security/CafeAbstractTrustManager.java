/*
 * Decides whether a server's certificate chain is trusted, and supplies the matching hostname
 * verifier and TLS context. checkServerTrusted walks the chain looking for a certificate that
 * passes three tests: the subclass's isCertificateTrusted accepts it, it passes the optional
 * expiry check, and the leaf links up to it by signatures. If no entry passes, it tries a
 * process-wide default certificate from a static provider. Two JVM system properties, read once
 * when the class loads, switch on hostname verification and expiry checks. getSSLContext builds a
 * TLS context whose only trust manager is this instance.
 */
package com.vmware.vcac.platform.security;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that implements the X509TrustManager interface and provides a matching HostnameVerifier
 * and SSLContext. Host name verification and certificate expiration checks are enabled through JVM options.
 */
public abstract class CafeAbstractTrustManager implements X509TrustManager {
	private static final Logger logger = LoggerFactory.getLogger(CafeAbstractTrustManager.class);

	/**
	 * Boolean.getBoolean is true only when the property holds "true" in any letter case, and the
	 * value is fixed when the class loads, so setting the property later has no effect.
	 */
	private static final boolean SSL_REGISTERED_CERTIFICATES_HOST_CHECK_MANDATORY;
	static {
		//SSL_REGISTERED_CERTIFICATES_HOST_CHECK_MANDATORY will be set only if jvm option is set ssl.registered.certificate.host.verification.mandatory=true
		SSL_REGISTERED_CERTIFICATES_HOST_CHECK_MANDATORY =
				Boolean.getBoolean("ssl.registered.certificate.host.verification.mandatory");
	}
	
	private static final boolean SSL_REGISTERED_CERTIFICATES_EXPIRATION_VERIFICATION_MANDATORY;
	static {
		//SSL_REGISTERED_CERTIFICATES_EXPIRATION_VERIFICATION_MANDATORY will be set only if jvm option is set ssl.registered.certificate.expiration.verfication.mandatory=true
		SSL_REGISTERED_CERTIFICATES_EXPIRATION_VERIFICATION_MANDATORY =
				Boolean.getBoolean("ssl.registered.certificate.expiration.verfication.mandatory");
	}

	/**
	 * Shared by every instance of every subclass. While it is null, the fallback step in
	 * checkServerTrusted is skipped.
	 */
	private static DefaultSslCertificateProvider defaultSslCertificateProvider;

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A null or empty chain is rejected before any trust lookup.
		if (chain == null || chain.length == 0) {
			throw new CertificateException("No certificates in chain.");
		}
		// Each position is tried as a trust anchor, leaf first. Success needs three things: the
		// subclass trusts that certificate, it is inside its validity window when the expiry check
		// is on, and every certificate before it is signed by its successor. Only the anchor's own
		// dates are checked, not those of the certificates below it.
		for (int i = 0; i < chain.length; i++) {
			X509Certificate cert = chain[i];
			if (isCertificateTrusted(cert, authType) && isValidCertificate(cert) && isSignedAlongChain(chain, i)) {
				return;
			}
		}

		// As a fallback, the provider's certificate is compared byte for byte on its DER encoding
		// against each chain entry, with the same signature-link rule. isCertificateTrusted is not
		// consulted on this path.
		if (defaultSslCertificateProvider != null) {
			logger.info("Default SSL Certificate provider found...");
			X509Certificate certificate = defaultSslCertificateProvider.getDefaultSslCertificate();
			if (certificate != null && isValidCertificate(certificate)) {
				logger.info("Default SSL Certificate: {}", certificate.getSerialNumber());
				byte[] encoded = certificate.getEncoded();
				for (int i = 0; i < chain.length; i++) {
					if (Arrays.equals(encoded, chain[i].getEncoded()) && isSignedAlongChain(chain, i)) {
						return;
					}
				}
			}
		}

		// The serial and thumbprint of every entry are logged before the exception is thrown.
		logger.warn("Untrusted certificate chain:");
		for (X509Certificate cert : chain) {
			logger.warn("Untrusted certificate with serial number: [{}] and thumbprint: [{}]",
					cert.getSerialNumber(), CertificateUtil.computeCertificateThumbprint(cert));
		}

		throw new CertificateException("Untrusted certificate chain.");
	}

	/**
	 * Checks that chain[i] verifies with the public key of chain[i+1] for each i below
	 * anchorIndex. For anchorIndex 2 it checks chain[0] against chain[1]'s key and chain[1]
	 * against chain[2]'s key. For anchorIndex 0 nothing is checked and the result is true.
	 * anchorIndex must be a valid index so that i+1 stays in bounds.
	 */
	private static boolean isSignedAlongChain(X509Certificate[] chain, int anchorIndex) {
		for (int i = 0; i < anchorIndex; i++) {
			try {
				chain[i].verify(chain[i + 1].getPublicKey());
			} catch (GeneralSecurityException e) {
				logger.warn("Certificate with serial number: [{}] is not signed by the next certificate in the chain: {}.",
						chain[i].getSerialNumber(), e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * With the expiry property off, it returns true without reading the dates. Otherwise it
	 * returns false for a certificate that is expired or not yet valid.
	 */
	private boolean isValidCertificate(X509Certificate cert) {
		if (!isSslCertificateExpirationVerificationMandatory()) {
			return true;
		}
		
		try {
			cert.checkValidity();
			return true;
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			logger.warn("Certificate with serial number: [{}] and thumbprint: [{}] is expired: {}.",
					cert.getSerialNumber(), CertificateUtil.computeCertificateThumbprint(cert), e.getMessage());
		}
		return false;
	}

	protected abstract boolean isCertificateTrusted(X509Certificate cert, String authType) throws CertificateException;

	/**
	 * With the host property on, this returns HttpClient's default verifier; otherwise it returns
	 * a verifier that accepts any host name.
	 */
	public HostnameVerifier getHostnameVerifier() {
		if (isSslCertificateHostVerificationMandatory()) {
			return SSLConnectionSocketFactory.getDefaultHostnameVerifier();
		}

		return NoopHostnameVerifier.INSTANCE;
	}

	/**
	 * Each call builds a new TLS context. Passing null key managers means no local certificate is
	 * presented, and this instance replaces the default trust managers.
	 */
	public SSLContext getSSLContext() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { this }, new SecureRandom());
			return sslContext;
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			throw new IllegalStateException("Failed to initialize SSL context", e);
		}
	}

	/**
	 * Client certificates are refused in every case.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Client authentication is not supported.");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	protected static boolean isSslCertificateHostVerificationMandatory() {
		return SSL_REGISTERED_CERTIFICATES_HOST_CHECK_MANDATORY;
	}

	protected static boolean isSslCertificateExpirationVerificationMandatory() {
		return SSL_REGISTERED_CERTIFICATES_EXPIRATION_VERIFICATION_MANDATORY;
	}
	
	/**
	 * Sets the static fallback for all trust managers at once; passing null turns the fallback
	 * off.
	 */
	public static void setDefaultSslCertificateProvider(DefaultSslCertificateProvider provider) {
		defaultSslCertificateProvider = provider;
	}
}
