/*
 * Gives fixed key aliases to the TLS layer and reads the certificate chain and private key for an
 * alias from an ICertificateStore. The choose methods ignore the key type, issuers and socket and
 * return the first alias in their array, so the same entry is used for every connection.
 */
package com.vmware.vcac.platform.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509KeyManager;

import org.springframework.util.Assert;

/**
 * Implements X509KeyManager which chooses which private/public key and certs to use for client and server.
 * The first configured alias is always chosen.
 */
public class CafeKeyManager implements X509KeyManager {

	private final ICertificateStore store;
	private final String[] clientAliases;
	private final String[] serverAliases;

	/**
	 * Passes a placeholder server alias, which the next constructor only checks for null.
	 */
	public CafeKeyManager(ICertificateStore store, String clientAlias) {
		this(store, clientAlias, "not-used");
	}

	/**
	 * serverAlias is checked for null but not stored. Both arrays hold clientAlias, so
	 * chooseServerAlias returns the client alias.
	 */
	public CafeKeyManager(ICertificateStore store, String clientAlias, String serverAlias) {
		Assert.notNull(store, "'certificateStore' must not be null.");
		Assert.notNull(clientAlias, "'clientAlias' must not be null.");
		Assert.notNull(serverAlias, "'serverAlias' must not be null.");
		this.store = store;
		this.clientAliases = new String[] { clientAlias };
		this.serverAliases = new String[] { clientAlias };//point to same cert
	}

	public CafeKeyManager(ICertificateStore store, String[] clientAliases, String[] serverAliases) {
		Assert.notNull(store, "'certificateStore' must not be null.");
		Assert.notNull(clientAliases, "'clientAliases' must not be null.");
		Assert.notNull(serverAliases, "'serverAliases' must not be null.");
		// Only element zero is checked, so an empty array fails here with
		// ArrayIndexOutOfBoundsException rather than an assertion error. The arrays are kept as
		// passed, not copied.
		Assert.notNull(clientAliases[0], "'clientAliases' must have at least one alias.");
		Assert.notNull(serverAliases[0], "'serverAliases' must have at least one alias.");
		this.store = store;
		this.clientAliases = clientAliases;
		this.serverAliases = serverAliases;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return clientAliases[0];
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return clientAliases;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return serverAliases[0];
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return serverAliases;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		// A null chain from the store is passed on as null. Otherwise the list is copied into an
		// array in the same order.
		List<X509Certificate> certificateChain = this.store.getCertificateChain(alias);
		if (certificateChain == null) {
			return null;
		}
		return certificateChain.toArray(new X509Certificate[certificateChain.size()]);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return this.store.getPrivateKey(alias);
	}
}
