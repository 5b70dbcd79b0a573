/*
 * Manages one alias in an ICertificateStore. Lookups and deletion delegate to the store under this
 * handle's lock. generate makes an RSA key pair and a self-signed version 1 certificate and
 * imports them under the alias. generateSigned and generateSignedForClient instead make a version
 * 3 certificate signed by a given issuer, add server or client extensions, and return the chain
 * and key without touching the store. As a Spring bean, afterPropertiesSet creates the certificate
 * at startup when it is missing and createIfMissing allows it.
 */
package com.vmware.vcac.platform.security;

import com.vmware.vcac.platform.security.encryption.SecureRandomUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class CertificateHandle implements InitializingBean {

	private static final String KEY_ALGORITHM = "RSA";
	private static final String SIGNING_ALGORITHM = "SHA256withRSA";

	private static final int DEFAULT_KEY_SIZE = 2048;
	/**
	 * 730 days, counted from the backdated notBefore date.
	 */
	private static final int DEFAULT_VALIDITY_IN_DAYS = 365 * 2;

	/**
	 * Offset by which the notBefore date of generated certificates is moved back,
	 * to tolerate clock differences between machines.
	 */
	protected static final long CERTIFICATE_TOLERANCE_OFFSET = TimeUnit.DAYS.toMillis(1L);

	/**
	 * The single store entry that every lookup, delete and generate call on this handle uses.
	 */
	private final String certificateAlias;

	/**
	 * volatile so a value set on one thread is seen by the next generation on another thread; both
	 * fields are read each time a key pair or certificate is made.
	 */
	private volatile int keySize = DEFAULT_KEY_SIZE;
	private volatile int validity = DEFAULT_VALIDITY_IN_DAYS;

	private boolean createIfMissing = true;
	private String autoCreateSubjectName;
	/**
	 * Computed once in the constructor from the local host name and used when no subject name has
	 * been set.
	 */
	private final String defaultAutoCreateSubjectName;

	private final ICertificateStore store;

	/**
	 * The local host name is resolved here, so each handle looks it up once, at construction.
	 */
	public CertificateHandle(ICertificateStore store, String alias) {
		Assert.notNull(store);
		Assert.notNull(alias);
		this.store = store;
		this.certificateAlias = alias;
		this.defaultAutoCreateSubjectName = detectSubjectName();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (!exists() && isCreateIfMissing()) {
			generate(getAutoCreateSubjectName());
		}
	}

	private String detectSubjectName() {
		try {
			// Yields CN= followed by the canonical host name; a lookup failure gives CN=Unknown
			// instead of throwing an exception.
			return "CN=" + InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			return "CN=Unknown";
		}
	}

	/**
	 * The store-facing methods lock on this handle, so a generate and a lookup on the same handle
	 * never interleave.
	 */
	public synchronized boolean exists() {
		return getCertificate() != null;
	}

	public synchronized X509Certificate getCertificate() {
		return this.store.getCertificate(certificateAlias);
	}

	public synchronized List<X509Certificate> getCertificateChain() {
		return this.store.getCertificateChain(certificateAlias);
	}

	public synchronized PrivateKey getPrivateKey() {
		return this.store.getPrivateKey(certificateAlias);
	}

	public synchronized void deleteCertificate() {
		this.store.deleteCertificate(certificateAlias);
	}

	/**
	 * Takes a bare name and adds the CN= prefix, so "node1" becomes "CN=node1". Unlike
	 * afterPropertiesSet, it ignores createIfMissing.
	 */
	public synchronized CertificateHandle loadOrGenerateCertificate(String distinguishedName) {
		if (!exists()) {
			generate(String.format("CN=%s", distinguishedName));
		}
		return this;
	}

	/**
	 * Subject and issuer are the same name and the certificate is signed with its own new private
	 * key. An invalid DN makes X500Principal throw IllegalArgumentException, which is not wrapped
	 * in CertificateStoreException.
	 */
	public synchronized void generate(String distinguishedName) {
		try {
			Provider securityProvider = FileCertificateStore.getSecurityProvider();

			KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM, securityProvider);
			generator.initialize(keySize);
			KeyPair pair = generator.generateKeyPair();
			PublicKey pub = pair.getPublic();
			PrivateKey priv = pair.getPrivate();

			ContentSigner signer = new JcaContentSignerBuilder(SIGNING_ALGORITHM).setProvider(securityProvider).build(priv);

			X500Principal subjectName = new X500Principal(distinguishedName);
			// 64 random bits, so the serial is never negative.
			BigInteger serial = new BigInteger(64, SecureRandomUtils.getSecureRandom());
			Date notBefore = generateNotBeforeDate();
			// With the default 730 days, notAfter falls 729 days after the current time, because
			// notBefore is one day in the past.
			Date notAfter = generateNotAfterDate(notBefore, TimeUnit.DAYS.toMillis(validity));
			X509v1CertificateBuilder certBuilder = new JcaX509v1CertificateBuilder(subjectName, serial,
					notBefore, notAfter, subjectName, pub);
			X509CertificateHolder certificateHolder = certBuilder.build(signer);
			X509Certificate certificate = new X509CertificateObject(certificateHolder.toASN1Structure());

			this.store.importCertificate(certificateAlias, certificate, priv);
		} catch (NoSuchAlgorithmException | OperatorCreationException | CertificateParsingException e) {
			throw new CertificateStoreException(String.format("Failed to generate certificate, reason: %s", e.getMessage()), e);
		}
	}

	/**
	 * Creates a server certificate signed by the given issuer and returns it with its new key;
	 * nothing is written to the store.
	 */
	public synchronized CertChainKeyPair generateSigned(String distinguishedName, X509Certificate issuerCertificate,
			PrivateKey issuerPrivateKey) {
		try {
			return generateCertificateAndSign(distinguishedName, issuerCertificate, issuerPrivateKey,
					getServerExtensions(issuerCertificate));
		} catch (NoSuchAlgorithmException | OperatorCreationException | IOException | CertificateParsingException e) {
			throw new CertificateStoreException(String.format("Failed to generate server certificate, reason: %s", e.getMessage()), e);
		}
	}

	/**
	 * Signing uses SHA256withRSA, so issuerPrivateKey must be an RSA key. The builder takes the
	 * issuer name from issuerCertificate's subject. Returns a two-entry chain, with the new
	 * certificate first and the issuer second, together with the new private key.
	 */
	private synchronized CertChainKeyPair generateCertificateAndSign(String distinguishedName, X509Certificate issuerCertificate,
			PrivateKey issuerPrivateKey, List<ExtensionHolder> extensions) throws NoSuchAlgorithmException,
			OperatorCreationException, CertIOException, CertificateParsingException {

		Assert.notNull(issuerCertificate);
		Assert.notNull(issuerPrivateKey);

		Provider securityProvider = FileCertificateStore.getSecurityProvider();

		KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM, securityProvider);
		generator.initialize(keySize);
		KeyPair pair = generator.generateKeyPair();
		PublicKey publicKey = pair.getPublic();
		//re-create the private key with the default provider's implementation
		PrivateKey privateKey = convertToSunImpl(pair.getPrivate(), KEY_ALGORITHM);

		ContentSigner signer = new JcaContentSignerBuilder(SIGNING_ALGORITHM).setProvider(securityProvider).build(issuerPrivateKey);

		X500Principal subjectName = new X500Principal(distinguishedName);
		BigInteger serial = new BigInteger(64, SecureRandomUtils.getSecureRandom());
		Date notBefore = generateNotBeforeDate();
		Date notAfter = generateNotAfterDate(notBefore, TimeUnit.DAYS.toMillis(validity));
		JcaX509v3CertificateBuilder builder =
				new JcaX509v3CertificateBuilder(issuerCertificate, serial, notBefore, notAfter, subjectName, publicKey);

		// Each extension is added with the OID, criticality and value chosen by the profile
		// method.
		for (ExtensionHolder extension : extensions) {
			builder.addExtension(extension.getOID(), extension.isCritical(), extension.getValue());
		}

		X509CertificateHolder certificateHolder = builder.build(signer);

		X509Certificate certificate = new X509CertificateObject(certificateHolder.toASN1Structure());

		Collection<Certificate> certificateChain = new ArrayList<Certificate>(2);
		certificateChain.add(certificate);
		certificateChain.add(issuerCertificate);

		return new CertChainKeyPair(certificateChain, privateKey);
	}

	/**
	 * Works like generateSigned, but with the client-authentication extension profile.
	 */
	public synchronized CertChainKeyPair generateSignedForClient(String distinguishedName, X509Certificate issuerCertificate,
			PrivateKey issuerPrivateKey) {
		try {
			return generateCertificateAndSign(distinguishedName, issuerCertificate, issuerPrivateKey, getClientExtensions());
		} catch (NoSuchAlgorithmException | OperatorCreationException | IOException | CertificateParsingException e) {
			throw new CertificateStoreException(String.format("Failed to generate server certificate, reason: %s", e.getMessage()), e);
		}
	}

	/**
	 * Server profile: critical key usage for digital signature and key and data encipherment, and
	 * critical extended key usage for server authentication. It also adds a non-critical authority
	 * key identifier built from the issuer certificate, so the new certificate points at its
	 * signer's key.
	 */
	private List<ExtensionHolder> getServerExtensions(X509Certificate issuerCertificate) throws CertificateParsingException, IOException {
		List<ExtensionHolder> extensions = new ArrayList<ExtensionHolder>();
		extensions.add(new ExtensionHolder(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
													| KeyUsage.keyEncipherment | KeyUsage.dataEncipherment)));
		extensions.add(new ExtensionHolder(X509Extension.extendedKeyUsage, true,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth)));

		// The identifier is wrapped in an X509Extension and then converted back to its ASN.1
		// value, which is the form addExtension takes.
		X509Extension authorityKeyExtension = new X509Extension(false,
				new DEROctetString(new AuthorityKeyIdentifierStructure(issuerCertificate)));
		extensions.add(new ExtensionHolder(X509Extension.authorityKeyIdentifier, false,
				X509Extension.convertValueToObject(authorityKeyExtension)));
		return extensions;
	}

	/**
	 * Client profile: critical basic constraints marking the certificate as not a CA, critical
	 * digital-signature key usage, and critical client-authentication extended key usage. No
	 * authority key identifier is added.
	 */
	private List<ExtensionHolder> getClientExtensions() throws CertIOException {
		List<ExtensionHolder> extensions = new ArrayList<ExtensionHolder>();
		extensions.add(new ExtensionHolder(X509Extension.basicConstraints, true, new BasicConstraints(false)));
		extensions.add(new ExtensionHolder(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature)));
		extensions.add(new ExtensionHolder(X509Extension.extendedKeyUsage, true,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth)));
		return extensions;
	}
	
	/**
	 * Round-trips the key through its PKCS#8 encoding and a KeyFactory from the JVM's default
	 * provider list, so the key object is not tied to the provider that generated it.
	 */
	private PrivateKey convertToSunImpl(PrivateKey key, String algorithm) {
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(key.getEncoded());
		KeyFactory kf;
		try {
			kf = KeyFactory.getInstance(algorithm);
			return kf.generatePrivate(spec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Result of the signing methods; it keeps the collection reference it is given.
	 */
	public static class CertChainKeyPair {

		private final Collection<Certificate> certificateChain;
		private final PrivateKey privateKey;

		public CertChainKeyPair(Collection<Certificate> certificateChain, PrivateKey privateKey) {
			this.certificateChain = certificateChain;
			this.privateKey = privateKey;
		}

		public Collection<Certificate> getCertificateChain() {
			return certificateChain;
		}

		public PrivateKey getPrivateKey() {
			return privateKey;
		}
	}

	private Date generateNotBeforeDate() {
		// Backdated by CERTIFICATE_TOLERANCE_OFFSET, so a certificate made at noon has notBefore
		// at noon the previous day.
		return new Date(System.currentTimeMillis() - CERTIFICATE_TOLERANCE_OFFSET);
	}

	private Date generateNotAfterDate(Date notBefore, long validityPeriod) {
		return new Date(notBefore.getTime() + validityPeriod);
	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

	public int getKeySize() {
		return keySize;
	}

	/**
	 * Takes effect on the next generation; certificates that already exist keep their key size.
	 */
	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public int getValidity() {
		return validity;
	}

	/**
	 * In days; converted to milliseconds when a certificate is generated.
	 */
	public void setValidity(int validity) {
		this.validity = validity;
	}

	public boolean isCreateIfMissing() {
		return createIfMissing;
	}

	public void setCreateIfMissing(boolean createIfMissing) {
		this.createIfMissing = createIfMissing;
	}

	/**
	 * Falls back to the host-derived CN when no subject name has been set.
	 */
	public String getAutoCreateSubjectName() {
		return autoCreateSubjectName != null ? autoCreateSubjectName : defaultAutoCreateSubjectName;
	}

	public void setAutoCreateSubjectName(String autoCreateSubjectName) {
		// null is rejected, so this setter cannot restore the host-derived default.
		Assert.notNull(autoCreateSubjectName);
		this.autoCreateSubjectName = autoCreateSubjectName;
	}

	/**
	 * Reads the CN attribute of the stored certificate's subject. A missing entry throws
	 * CertificateStoreException rather than returning null.
	 */
	public String getSolutionUserName() {
		X509Certificate cert = getCertificate();

		if (cert == null) {
			throw new CertificateStoreException(String.format("No existing certificate with alias %s", certificateAlias));
		}

		return CertificateUtil.getAttributeFromDN(cert.getSubjectDN().getName(), "CN");
	}

	/**
	 * Holds the OID, criticality and value that generateCertificateAndSign passes to the
	 * certificate builder.
	 */
	private static class ExtensionHolder {
		private ASN1ObjectIdentifier oid;
		private boolean isCritical;
		private ASN1Encodable value;

		public ExtensionHolder(ASN1ObjectIdentifier oid, boolean isCritical, ASN1Encodable value) {
			super();
			this.oid = oid;
			this.isCritical = isCritical;
			this.value = value;
		}

		public ASN1ObjectIdentifier getOID() {
			return oid;
		}

		public boolean isCritical() {
			return isCritical;
		}

		public ASN1Encodable getValue() {
			return value;
		}
	}
}
