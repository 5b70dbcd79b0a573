/*
 * Checks CertificateHandle and CertificateUtil.generateCertificate against an in-memory store. A
 * self-signed certificate is made once per alias and reused after that, afterPropertiesSet creates
 * one only when creation is allowed and the alias is missing, and an issuer's handle signs server
 * and client certificates. The store is an instance field, so with JUnit Jupiter's default
 * per-method lifecycle each test starts with an empty store. The helpers compare chain order,
 * signatures, signature algorithm, extended key usage and RSA moduli.
 */
package com.vmware.vcac.platform.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.vmware.vcac.platform.security.CertificateHandle.CertChainKeyPair;

class CertificateHandleTest {

    /**
     * Signature algorithm OID that every generated and issued certificate in these tests is
     * expected to carry.
     */
    private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";

    private final InMemoryCertificateStore store = new InMemoryCertificateStore();

    @Test
    void generatesSelfSignedCertificateWithItsKeyAndReusesIt() {
        // The first argument becomes both the subject CN and the solution user name, and the
        // second is the store alias under which the private key is kept.
        CertificateHandle handle = CertificateUtil.generateCertificate("Server One", "one", store);
        X509Certificate certificate = handle.getCertificate();
        assertEquals("CN=Server One", certificate.getSubjectX500Principal().getName());
        assertTrue(CertificateUtil.isSelfSigned(certificate));
        assertEquals(SHA256_WITH_RSA, certificate.getSigAlgOID());
        assertKeyPair(certificate, store.getPrivateKey("one"));
        assertEquals("Server One", handle.getSolutionUserName());

        // Generating again under an alias that already holds a certificate returns the stored
        // instance and ignores the new name "other"; loadOrGenerateCertificate on the handle
        // behaves the same way.
        assertSame(certificate, CertificateUtil.generateCertificate("other", "one", store).getCertificate());
        assertSame(certificate, handle.loadOrGenerateCertificate("other").getCertificate());

        CertificateHandle two = new CertificateHandle(store, "two");
        assertFalse(two.exists());
        // For a missing alias the solution user name is not null but throws
        // CertificateStoreException; loadOrGenerateCertificate then creates the entry and names
        // it.
        assertThrows(CertificateStoreException.class, two::getSolutionUserName);
        assertEquals("two", two.loadOrGenerateCertificate("two").getSolutionUserName());
    }

    @Test
    void afterPropertiesSetCreatesOnlyWhenAllowedAndMissing() throws Exception {
        CertificateHandle handle = new CertificateHandle(store, "auto");
        // With creation disabled, afterPropertiesSet leaves the alias missing. Once creation is
        // enabled it uses the configured subject DN, and a third call keeps the existing
        // certificate instead of replacing it.
        handle.setCreateIfMissing(false);
        handle.afterPropertiesSet();
        assertFalse(handle.exists());

        handle.setCreateIfMissing(true);
        handle.setAutoCreateSubjectName("CN=auto.example");
        handle.afterPropertiesSet();
        X509Certificate certificate = handle.getCertificate();
        assertEquals("CN=auto.example", certificate.getSubjectX500Principal().getName());

        handle.afterPropertiesSet();
        assertSame(certificate, handle.getCertificate());
    }

    @Test
    void issuesServerAndClientCertificatesSignedByTheIssuer() throws Exception {
        CertificateHandle issuer = CertificateUtil.generateCertificate("issuer", store);
        X509Certificate issuerCertificate = issuer.getCertificate();
        // Each issuing method is given its own extended key usage OID to expect, and both are
        // signed with the issuer's own certificate and private key.
        assertSigned(issuer.generateSigned("CN=server", issuerCertificate, issuer.getPrivateKey()),
                issuerCertificate, "1.3.6.1.5.5.7.3.1");
        assertSigned(issuer.generateSignedForClient("CN=client", issuerCertificate, issuer.getPrivateKey()),
                issuerCertificate, "1.3.6.1.5.5.7.3.2");
    }

    /**
     * Expects a two-element chain, the issued leaf first and the given issuer instance second. The
     * leaf must verify against the issuer's public key (verify throws otherwise), name the issuer,
     * use SHA256_WITH_RSA, carry exactly the one extended key usage, and match the pair's private
     * key.
     */
    private static void assertSigned(CertChainKeyPair pair, X509Certificate issuer, String extendedKeyUsage)
            throws Exception {
        List<Certificate> chain = new ArrayList<>(pair.getCertificateChain());
        assertEquals(2, chain.size());
        assertSame(issuer, chain.get(1));
        X509Certificate certificate = (X509Certificate) chain.get(0);
        certificate.verify(issuer.getPublicKey());
        assertEquals(SHA256_WITH_RSA, certificate.getSigAlgOID());
        assertEquals(issuer.getSubjectX500Principal(), certificate.getIssuerX500Principal());
        assertEquals(List.of(extendedKeyUsage), certificate.getExtendedKeyUsage());
        assertKeyPair(certificate, pair.getPrivateKey());
    }

    /**
     * A public key and its private key share the RSA modulus, so equal moduli show that the key
     * belongs to the certificate; the casts fail if either key is not RSA.
     */
    private static void assertKeyPair(X509Certificate certificate, PrivateKey privateKey) {
        assertEquals(((RSAPublicKey) certificate.getPublicKey()).getModulus(), ((RSAPrivateKey) privateKey).getModulus());
    }
}
