package com.vmware.vcac.platform.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Alias-keyed certificates with optional private keys. Importing under an existing alias replaces
 * that entry. The getters return null for an unknown alias rather than throwing.
 */
public interface ICertificateStore {

	/**
	 * Loads a private key from this keystore.
	 *
	 * @param alias alias of a key entry in this keystore.
	 *
	 * @return a private key with the alias <code>alias</code> if exists. Otherwise it returns <code>null</code>.
	 */
	PrivateKey getPrivateKey(String alias);

	/**
	 * Returns the certificate chain for the alias <code>alias</code>.
	 *
	 * @param alias alias of a key entry in this keystore.
	 *
	 * @return <code>null</code> if there is no such entry or it was loaded from file
	 * where only public certificates were stored.
	 */
	List<X509Certificate> getCertificateChain(String alias);


	 /**
     * Load X509Certificate with the given alias
     *
     * @param certificateAlias
     * @return X509Certificate or null otherwise
     */
	X509Certificate getCertificate(String certificateAlias);

	/**
	 * Stores a certificate and its private key under a specific alias.
	 * If the entry already exists then it and its private key are overwritten.
	 *
	 * @param alias certificate alias.
	 * @param certificate certificate to store.
	 * @param privateKey private key to store.
	 */
	void importCertificate(String alias, X509Certificate certificate, PrivateKey privateKey);

	/**
	 * @param alias certificate alias to be deleted
	 */
	void deleteCertificate(String alias);

	/**
	 * Stores a certificate under a specific alias. If the alias already exists
	 * then its entry is replaced.
	 *
	 * @param alias certificate alias.
	 * @param certificate certificate to store.
	 */
	void importCertificate(String alias, X509Certificate certificate);
}
