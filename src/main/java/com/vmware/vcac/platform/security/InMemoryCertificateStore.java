/*
 * Keeps private keys and one-certificate chains in two concurrent maps keyed by alias, with
 * nothing persisted. Both import methods replace whatever was stored under an alias. The
 * certificate-only import also drops any key, so the two maps stay consistent.
 */
package com.vmware.vcac.platform.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.Assert;

public class InMemoryCertificateStore implements ICertificateStore  {

	// ************************************************************************
	// MEMBER FIELDS
	// ************************************************************************
	private final Map<String, PrivateKey> keys;
	/**
	 * Every list put here holds exactly one certificate, so getCertificate can take element zero.
	 */
	private final Map<String, List<X509Certificate>> certificates;

	// ************************************************************************
	// INTERNAL METHODS
	// ************************************************************************

	/** Creates an empty in-memory certificate store. */
	public InMemoryCertificateStore() {
	    keys = new ConcurrentHashMap<>();
	    certificates = new ConcurrentHashMap<>();
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return keys.get(alias);
	}

	@Override
	public List<X509Certificate> getCertificateChain(String alias) {
		return certificates.get(alias);
	}

	@Override
	public X509Certificate getCertificate(String certificateAlias) {
	    List<X509Certificate> chain = certificates.get(certificateAlias);
	    // Returns null for an unknown alias instead of failing.
	    return chain != null ? chain.get(0) : null;
	}

	@Override
	public void importCertificate(String alias, X509Certificate certificate, PrivateKey privateKey) {
	    Assert.notNull(alias);
	    Assert.notNull(certificate);
	    Assert.notNull(privateKey);
	    keys.put(alias, privateKey);
	    // Arrays.asList gives a fixed-size list, so callers of getCertificateChain cannot add to
	    // it.
	    certificates.put(alias, Arrays.asList(certificate));
	}


	@Override
	public void importCertificate(String alias, X509Certificate certificate) {
	    Assert.notNull(alias);
	    Assert.notNull(certificate);
	    // Removing the key makes the alias certificate-only, so getPrivateKey then returns null.
	    keys.remove(alias);
	    certificates.put(alias, Arrays.asList(certificate));
	}


	@Override
	public void deleteCertificate(String alias) {
	    keys.remove(alias);
	    certificates.remove(alias);
    }


}
