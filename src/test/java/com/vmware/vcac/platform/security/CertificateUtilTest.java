/*
 * Checks the text forms that CertificateUtil gives one certificate, which is generated once for
 * the whole class in an in-memory store. Thumbprints are compared with a digest over the
 * certificate's encoding, formatted by HexFormat. The Base64 form is round-tripped through
 * createCertificate, and getAttributeFromDN is probed with a plain, a repeated and a malformed
 * name.
 */
package com.vmware.vcac.platform.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.vcac.platform.security.CertificateUtil.ThumbprintAlgorithm;

class CertificateUtilTest {

    private static X509Certificate certificate;

    @BeforeAll
    static void generate() {
        certificate = CertificateUtil.generateCertificate("util", new InMemoryCertificateStore()).getCertificate();
    }

    @Test
    void thumbprintsAreColonSeparatedUpperCaseHexOfTheDigest() throws Exception {
        // The one-argument form yields the SHA-1 thumbprint. Expected strings are uppercase hex
        // bytes joined by colons, for example bytes 0x0a and 0xff give "0A:FF".
        String sha1 = CertificateUtil.computeCertificateThumbprint(certificate);
        String sha256 = CertificateUtil.computeCertificateThumbprint(certificate, ThumbprintAlgorithm.SHA_256);
        assertEquals(hex("SHA-1"), sha1);
        assertEquals(hex("SHA-256"), sha256);
        assertTrue(ThumbprintAlgorithm.SHA_1.isValid(sha1));
        // Each algorithm's isValid checks the length of its own digest, so a 32-byte SHA-256
        // thumbprint is refused where a 20-byte SHA-1 one is expected.
        assertFalse(ThumbprintAlgorithm.SHA_1.isValid(sha256));
        assertTrue(ThumbprintAlgorithm.SHA_256.isValid(sha256));

        // A string that already has thumbprint form, even in lowercase, comes back as the same
        // instance. Base64 certificate text is decoded and given its SHA-1 thumbprint, and null
        // gives null.
        String given = sha1.toLowerCase();
        assertSame(given, CertificateUtil.getCertificateThumbprint(given));
        assertEquals(sha1, CertificateUtil.getCertificateThumbprint(CertificateUtil.encodeCertificate(certificate)));
        assertNull(CertificateUtil.getCertificateThumbprint(null));
        assertTrue(CertificateUtil.isValidCertificateThumbprint(given));
        // Two bytes are too short to be a thumbprint, and null is answered with false rather than
        // an exception.
        assertFalse(CertificateUtil.isValidCertificateThumbprint("AB:CD"));
        assertFalse(CertificateUtil.isValidCertificateThumbprint(null));
    }

    private static String hex(String digest) throws Exception {
        byte[] bytes = MessageDigest.getInstance(digest).digest(certificate.getEncoded());
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(bytes);
    }

    @Test
    void base64TextRoundTripsAndBadTextIsRefused() {
        String encoded = CertificateUtil.encodeCertificate(certificate);
        assertEquals(certificate, CertificateUtil.createCertificate(encoded));
        assertTrue(CertificateUtil.isValidateBase64EncodedCertificate(encoded));
        // A thumbprint is refused as certificate text, as are text that is not Base64 and null.
        assertFalse(CertificateUtil.isValidateBase64EncodedCertificate(CertificateUtil.computeCertificateThumbprint(certificate)));
        assertFalse(CertificateUtil.isValidateBase64EncodedCertificate("no base64!"));
        assertFalse(CertificateUtil.isValidateBase64EncodedCertificate(null));

        // Well-formed Base64 whose bytes createCertificate cannot read fails with a runtime
        // exception, while null fails earlier with IllegalArgumentException.
        assertThrows(RuntimeException.class, () -> CertificateUtil.createCertificate("bm90IGEgY2VydGlmaWNhdGU="));
        assertThrows(IllegalArgumentException.class, () -> CertificateUtil.createCertificate(null));
    }

    @Test
    void attributesAreReadFromDistinguishedNames() {
        assertEquals("b", CertificateUtil.getAttributeFromDN("CN=a,OU=b", "OU"));
        // With a repeated attribute, the later value is returned: CN=a,OU=b,CN=c gives c for CN.
        assertEquals("c", CertificateUtil.getAttributeFromDN("CN=a,OU=b,CN=c", "CN"));
        // Asking for cn in CN=a throws IllegalArgumentException instead of matching CN or
        // returning null, and so does text that is not a distinguished name.
        assertThrows(IllegalArgumentException.class, () -> CertificateUtil.getAttributeFromDN("CN=a", "cn"));
        assertThrows(IllegalArgumentException.class, () -> CertificateUtil.getAttributeFromDN("not a dn", "CN"));
    }
}
