/*
 * Round-trips entries through FileCertificateStore, for the default and three named key store
 * types, and through InMemoryCertificateStore. Entries made by generateCertificate carry a private
 * key and a one-element chain, while importCertificate adds only a certificate, so its chain and
 * key read back as null. The file tests open the file again to show that imports and deletes reach
 * the disk, and that a wrong password fails on opening.
 */
package com.vmware.vcac.platform.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

class CertificateStoreTest {

    @TempDir
    File dir;

    /**
     * A null type goes straight to the three-argument constructor, and reopening then uses the
     * two-argument one. A file written with a null type must therefore be readable as the default
     * type.
     */
    @ParameterizedTest
    @NullSource
    @ValueSource(strings = { "JKS", "JCEKS", "PKCS12" })
    void fileStoreKeepsWhatWasImportedWhenOpenedAgain(String type) {
        File file = new File(dir, "store");
        FileCertificateStore store = new FileCertificateStore(file, "secret", type);
        // Constructing the store creates the file at once, before anything is imported, and the
        // empty store answers null for an unknown alias.
        assertTrue(file.isFile());
        assertNull(store.getCertificate("beta"));

        X509Certificate certificate = CertificateUtil.generateCertificate("beta", store).getCertificate();
        store.importCertificate("trusted", certificate);

        // the two-argument constructor opens the default type
        FileCertificateStore reopened = type == null ? new FileCertificateStore(file, "secret")
                : new FileCertificateStore(file, "secret", type);
        assertEquals(certificate, reopened.getCertificate("beta"));
        assertEquals(List.of(certificate), reopened.getCertificateChain("beta"));
        assertArrayEquals(store.getPrivateKey("beta").getEncoded(), reopened.getPrivateKey("beta").getEncoded());
        assertEquals(certificate, reopened.getCertificate("trusted"));
        assertNull(reopened.getCertificateChain("trusted"));
        assertNull(reopened.getPrivateKey("trusted"));

        reopened.deleteCertificate("beta");
        assertNull(reopened.getCertificate("beta"));
        FileCertificateStore afterDelete = type == null ? new FileCertificateStore(file, "secret")
                : new FileCertificateStore(file, "secret", type);
        assertNull(afterDelete.getCertificate("beta"));
        assertEquals(certificate, afterDelete.getCertificate("trusted"));

        // Opening an existing file with a wrong password throws CertificateStoreException rather
        // than starting an empty store.
        assertThrows(CertificateStoreException.class, () -> new FileCertificateStore(file, "wrong", type));
    }

    @Test
    void inMemoryStoreAnswersFromMemory() {
        InMemoryCertificateStore store = new InMemoryCertificateStore();
        X509Certificate certificate = CertificateUtil.generateCertificate("alpha", store).getCertificate();
        assertNotNull(store.getPrivateKey("alpha"));
        assertEquals(List.of(certificate), store.getCertificateChain("alpha"));

        store.importCertificate("trusted", certificate);
        assertEquals(certificate, store.getCertificate("trusted"));
        assertNull(store.getPrivateKey("trusted"));
        assertNull(store.getCertificate("unknown"));
        assertNull(store.getCertificateChain("unknown"));
        // Importing a bare certificate over an alias that held a key entry replaces the whole
        // entry, so the private key is gone afterwards.
        CertificateUtil.generateCertificate("beta", store);
        store.importCertificate("beta", certificate);
        assertNull(store.getPrivateKey("beta"));

        // Deleting an alias removes its certificate and its private key together.
        store.deleteCertificate("alpha");
        assertNull(store.getCertificate("alpha"));
        assertNull(store.getPrivateKey("alpha"));
    }
}
