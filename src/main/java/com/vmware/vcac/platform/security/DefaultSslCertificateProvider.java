/*
 * Declares one method that supplies a default X509 certificate for SSL.
 */
package com.vmware.vcac.platform.security;

import java.security.cert.X509Certificate;

public interface DefaultSslCertificateProvider {
	X509Certificate getDefaultSslCertificate();
}
