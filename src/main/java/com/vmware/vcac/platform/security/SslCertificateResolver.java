package com.vmware.vcac.platform.security;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Retrieves the certificate chain that a TLS server presents.
 */
public class SslCertificateResolver {

    private final String host;
    private final int port;

    public SslCertificateResolver(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Opens a TLS connection to the server, completes the handshake and closes the connection again.
     *
     * @param trustAll <code>true</code> accepts whatever certificate the server presents (see
     *            {@link UnsecureTrustManager}); <code>false</code> uses the JVM's default trust.
     *
     * @return the certificate chain as the server presented it, the server's own certificate first.
     */
    public X509Certificate[] connect(boolean trustAll) throws IOException {
        SSLSocketFactory factory = trustAll ? UnsecureTrustManager.INSTANCE.getSSLContext().getSocketFactory()
                : (SSLSocketFactory) SSLSocketFactory.getDefault();
        try (SSLSocket socket = (SSLSocket) factory.createSocket(host, port)) {
            socket.startHandshake();
            Certificate[] certificates = socket.getSession().getPeerCertificates();
            return Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
        }
    }
}
