package com.vmware.vcac.platform.config;

import java.net.URI;
import java.security.cert.X509Certificate;

/**
 * Interface for classes providing connection info for the component registry service.
 */
public interface ComponentRegistryConnectionInfoProvider {

	/**
	 * Gets the connection URI
	 */
	public URI getComponentRegistryUri();

	/**
	 * Gets the SSL Certificate of the Component Registry machine.
	 */
	public X509Certificate getComponentRegistrySslCertificate();
}
