/*
 * Runs real TLS handshakes over loopback to check the trust managers, CafeKeyManager,
 * SslSocketConfigFactory and CertificateUtil.importSslCertificate. setUp fills one shared
 * in-memory store with a self-signed certificate under alias server, an unrelated one, an issuer
 * and a leaf it signed, and then starts a TlsServer that presents the server alias. Tests that
 * need another key start a server of their own and close it. A TlsServer serves one client at a
 * time on a daemon thread, records the client certificate and then writes one byte, so tests can
 * read that record once connect returns.
 */
package com.vmware.vcac.platform.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.vcac.platform.security.CertificateHandle.CertChainKeyPair;
import com.vmware.vcac.platform.security.CertificateUtil.ThumbprintAlgorithm;

/**
 * Trust managers, key manager, socket factory and certificate retrieval against TLS servers on
 * loopback ephemeral ports.
 */
class TlsTest {

    /**
     * Shared by setUp and every test. The two-argument generateCertificate stores each certificate
     * under its name, so otherCertificate and the issuer sit under the aliases other and issuer.
     */
    private static final InMemoryCertificateStore store = new InMemoryCertificateStore();
    private static X509Certificate serverCertificate;
    private static X509Certificate issuerCertificate;
    private static X509Certificate signedCertificate;
    private static X509Certificate otherCertificate;
    /**
     * Presents the certificate stored under alias server; it is opened once in setUp and closed in
     * tearDown.
     */
    private static TlsServer server;

    @BeforeAll
    static void setUp() throws Exception {
        serverCertificate = CertificateUtil.generateCertificate("localhost", "server", store).getCertificate();
        otherCertificate = CertificateUtil.generateCertificate("other", store).getCertificate();
        CertificateHandle issuer = CertificateUtil.generateCertificate("issuer", store);
        issuerCertificate = issuer.getCertificate();
        // Only the issued leaf and its private key go into the store, under alias signed, so a
        // CafeKeyManager can present it; the issuer's certificate is not added to that entry.
        CertChainKeyPair signed = issuer.generateSigned("CN=signed", issuerCertificate, issuer.getPrivateKey());
        signedCertificate = (X509Certificate) signed.getCertificateChain().iterator().next();
        store.importCertificate("signed", signedCertificate, signed.getPrivateKey());
        server = new TlsServer(new CafeKeyManager(store, "server"));
    }

    @AfterAll
    static void tearDown() throws IOException {
        server.close();
    }

    @Test
    void importsTheCertificateTheServerPresents() throws Exception {
        URL url = new URL("https://localhost:" + server.port() + "/");
        // The flag changes the result only for the self-signed server certificate here: the
        // one-argument form and false return it, and true returns null. The issued leaf below
        // comes back even with true.
        assertEquals(serverCertificate, CertificateUtil.importSslCertificate(url));
        assertEquals(serverCertificate, CertificateUtil.importSslCertificate(url, false));
        assertNull(CertificateUtil.importSslCertificate(url, true));

        try (TlsServer signedServer = new TlsServer(new CafeKeyManager(store, "signed"))) {
            URL signedUrl = new URL("https://localhost:" + signedServer.port() + "/");
            assertEquals(signedCertificate, CertificateUtil.importSslCertificate(signedUrl, true));
        }
    }

    @Test
    void thumbprintTrustManagerConnectsOnlyToTheMatchingServer() throws Exception {
        // The client side uses the SSLContext of the trust manager under test. It matches by the
        // certificate itself or by any thumbprint in a list, and lowercase hex is accepted.
        assertEquals(serverCertificate, server.connect(new ThumbprintTrustManager(serverCertificate)));
        String sha256 = CertificateUtil.computeCertificateThumbprint(serverCertificate, ThumbprintAlgorithm.SHA_256);
        List<String> thumbprints = List.of(
                CertificateUtil.computeCertificateThumbprint(otherCertificate, ThumbprintAlgorithm.SHA_256),
                sha256.toLowerCase());
        assertEquals(serverCertificate, server.connect(new ThumbprintTrustManager(thumbprints)));
        // On a mismatch the trust manager rejects the server during the handshake, and the client
        // sees this as an SSLException.
        assertThrows(SSLException.class, () -> server.connect(new ThumbprintTrustManager(otherCertificate)));
    }

    @Test
    void thumbprintsMustBeOfOneKnownAlgorithm() {
        // A list that mixes a SHA-1 and a SHA-256 thumbprint is refused in the constructor, as is
        // a string of neither form.
        List<String> mixed = List.of(CertificateUtil.computeCertificateThumbprint(otherCertificate),
                CertificateUtil.computeCertificateThumbprint(serverCertificate, ThumbprintAlgorithm.SHA_256));
        assertThrows(IllegalArgumentException.class, () -> new ThumbprintTrustManager(mixed));
        assertThrows(IllegalArgumentException.class, () -> new ThumbprintTrustManager("not a thumbprint"));
    }

    @Test
    void chainIsTrustedOnlyWhenSignedAlongToTheTrustedCertificate() throws Exception {
        // The trust manager is called directly, without a socket. A leaf that the issuer did not
        // sign is refused even though the trusted issuer follows it in the chain, and an empty
        // chain is refused.
        ThumbprintTrustManager trustIssuer = new ThumbprintTrustManager(issuerCertificate);
        trustIssuer.checkServerTrusted(new X509Certificate[] { signedCertificate, issuerCertificate }, "RSA");
        assertThrows(CertificateException.class,
                () -> trustIssuer.checkServerTrusted(new X509Certificate[] { otherCertificate, issuerCertificate }, "RSA"));
        assertThrows(CertificateException.class, () -> trustIssuer.checkServerTrusted(new X509Certificate[0], "RSA"));
        // no thumbprint: the check is off
        new ThumbprintTrustManager("").checkServerTrusted(new X509Certificate[] { otherCertificate }, "RSA");
    }

    @Test
    void certificateOfTheDefaultProviderIsTrusted() throws Exception {
        // This manager trusts only otherCertificate, yet the connection succeeds because the
        // static default provider also offers the server certificate.
        ThumbprintTrustManager trustOther = new ThumbprintTrustManager(otherCertificate);
        // The provider is static state on CafeAbstractTrustManager, so the finally block resets it
        // to null and other tests in the same JVM do not see it.
        CafeAbstractTrustManager.setDefaultSslCertificateProvider(() -> serverCertificate);
        try {
            assertEquals(serverCertificate, server.connect(trustOther));
        } finally {
            CafeAbstractTrustManager.setDefaultSslCertificateProvider(null);
        }
    }

    @Test
    void certificateTrustManagersConnectOnlyToTheMatchingServer() throws Exception {
        // CertificateHandleTrustManager trusts what a handle's alias holds, and
        // CertificateTrustManager trusts a given certificate. Pointing either at the other
        // certificate makes the handshake fail.
        assertEquals(serverCertificate, server.connect(new CertificateHandleTrustManager(new CertificateHandle(store, "server"))));
        assertEquals(serverCertificate, server.connect(new CertificateTrustManager(serverCertificate)));
        assertThrows(SSLException.class,
                () -> server.connect(new CertificateHandleTrustManager(new CertificateHandle(store, "other"))));
        assertThrows(SSLException.class, () -> server.connect(new CertificateTrustManager(otherCertificate)));
    }

    @Test
    void unsecureTrustManagerConnectsToAnyServer() throws Exception {
        // With no trust configured at all, UnsecureTrustManager still accepts the self-signed
        // server.
        assertEquals(serverCertificate, server.connect(UnsecureTrustManager.INSTANCE));
    }

    @Test
    void keyManagerPresentsTheChainUnderItsAlias() throws Exception {
        // Three constructor forms, each expected to present the leaf under signed: the alias
        // alone, the alias given twice, and an array pair with server in the first array and
        // signed in the second.
        List<CafeKeyManager> keyManagers = List.of(new CafeKeyManager(store, "signed"),
                new CafeKeyManager(store, "signed", "signed"),
                new CafeKeyManager(store, new String[] { "server" }, new String[] { "signed" }));
        for (CafeKeyManager keyManager : keyManagers) {
            try (TlsServer signedServer = new TlsServer(keyManager)) {
                assertEquals(signedCertificate, signedServer.connect(UnsecureTrustManager.INSTANCE));
            }
        }

        // on the client side, accepted by the server's UnsecureTrustManager
        SSLContext client = SSLContext.getInstance("TLS");
        // Here CafeKeyManager sits on the client side. TlsServer asks for client authentication
        // and trusts any client, so it records the leaf the client presents.
        client.init(new KeyManager[] { new CafeKeyManager(store, "signed") },
                new TrustManager[] { UnsecureTrustManager.INSTANCE }, null);
        server.connect(client.getSocketFactory());
        // The read happens after the server has stored the certificate, because the server writes
        // its byte only after that and connect waits for the byte; the field is volatile, so this
        // thread sees the value.
        assertEquals(signedCertificate, server.clientCertificate);
    }

    @Test
    void socketFactoryTrustsTheStoredServerAndPresentsTheClientKey(@TempDir File dir) throws Exception {
        InMemoryCertificateStore trustStore = new InMemoryCertificateStore();
        // While the trust alias is empty, getObject returns the JVM's default socket factory
        // instance itself.
        assertSame(SocketFactory.getDefault(), new SslSocketConfigFactory(trustStore, "trust").getObject());
        trustStore.importCertificate("trust", serverCertificate);

        // The client key lives in a JCEKS file, so the factory must load it from the file with its
        // password and type.
        File keyStoreFile = new File(dir, "client.jceks");
        FileCertificateStore clientStore = new FileCertificateStore(keyStoreFile, "secret", "JCEKS");
        X509Certificate clientCertificate = CertificateUtil.generateCertificate("client", clientStore).getCertificate();

        // The key store holds only the client entry, so both the explicit alias and null lead to
        // the same client certificate.
        for (String keyAlias : new String[] { "client", null }) {
            SslSocketConfigFactory factory = new SslSocketConfigFactory(trustStore, "trust");
            factory.setKeyStoreFile(keyStoreFile);
            factory.setKeyStorePassword("secret");
            factory.setKeyStoreType("JCEKS");
            factory.setKeyAlias(keyAlias);
            // The server must match the entry imported under trust, and the server records the
            // certificate the factory's key presents.
            assertEquals(serverCertificate, server.connect(factory.getObject()));
            assertEquals(clientCertificate, server.clientCertificate);
        }
    }

    /**
     * A TLS server on a loopback ephemeral port. It presents what its key manager chooses, accepts
     * any client certificate and records the one it received last.
     */
    static class TlsServer implements AutoCloseable {
        /**
         * Bound to port 0 on loopback, so the system picks a free port, which port() reports.
         */
        private final SSLServerSocket serverSocket;
        /**
         * Written by the serving thread and read by test threads; volatile makes the latest value
         * visible to the reader.
         */
        volatile X509Certificate clientCertificate;

        TlsServer(X509KeyManager keyManager) throws Exception {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new KeyManager[] { keyManager }, new TrustManager[] { UnsecureTrustManager.INSTANCE }, null);
            // Backlog of five. Client authentication is wanted rather than needed, so clients
            // without a key still connect, and the record then becomes null.
            serverSocket = (SSLServerSocket) context.getServerSocketFactory()
                    .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
            serverSocket.setWantClientAuth(true);
            // A daemon thread does not keep the JVM alive. The loop ends when close() makes accept
            // throw and isClosed becomes true.
            Thread thread = new Thread(this::serve);
            thread.setDaemon(true);
            thread.start();
        }

        private void serve() {
            while (!serverSocket.isClosed()) {
                // Handles one connection at a time: handshake, record the client certificate,
                // write one byte, and let try-with-resources close the socket.
                try (SSLSocket socket = (SSLSocket) serverSocket.accept()) {
                    socket.startHandshake();
                    try {
                        // getPeerCertificates throws SSLPeerUnverifiedException when the client
                        // sent no certificate. The record is then set to null, so no earlier
                        // client's certificate is left in it.
                        clientCertificate = (X509Certificate) socket.getSession().getPeerCertificates()[0];
                    } catch (SSLPeerUnverifiedException e) {
                        clientCertificate = null;
                    }
                    // The byte tells the client that the handshake and the record are done.
                    socket.getOutputStream().write(1);
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    // a handshake the client refused, or the server was closed
                }
            }
        }

        int port() {
            return serverSocket.getLocalPort();
        }

        /**
         * The client side uses the trust manager's own SSLContext.
         */
        X509Certificate connect(CafeAbstractTrustManager trustManager) throws IOException {
            return connect(trustManager.getSSLContext().getSocketFactory());
        }

        /**
         * Connects, reads the server's byte and returns the certificate the server presented.
         */
        X509Certificate connect(SocketFactory factory) throws IOException {
            // Connects to localhost by name, as the URLs in the import test do. Reading the byte
            // drives the handshake and waits for the server to finish, and a byte other than 1
            // fails the assertion.
            try (SSLSocket socket = (SSLSocket) factory.createSocket("localhost", port())) {
                assertEquals(1, socket.getInputStream().read());
                // The first element of the peer chain is the server's own certificate.
                return (X509Certificate) socket.getSession().getPeerCertificates()[0];
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the socket makes the pending accept throw, which ends the serve loop.
            serverSocket.close();
        }
    }
}
