package com.vmware.vcac.platform.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.binary.Base64;
import org.springframework.util.Assert;

/**
 * Utility class for certificate management.
 *
 */
public final class CertificateUtil {
	/**
	 * Upper-case digits, so computed thumbprints always come out in upper case.
	 */
	private static final String HEX = "0123456789ABCDEF";

    /**
     * Returns the value of the first RDN whose type equals attribute exactly. The comparison is
     * case-sensitive, so "cn" does not match "CN". LdapName lists RDNs right to left, so looking
     * up "CN" in "CN=a,OU=b,CN=c" returns "c". A malformed DN and a missing attribute both end in
     * IllegalArgumentException.
     */
    public static String getAttributeFromDN(String dn, String attribute) {
        try {
            LdapName subjectDn = new LdapName(dn);
            for(Rdn rdn : subjectDn.getRdns()) {
                if(rdn.getType().equals(attribute)) {
                    return rdn.getValue().toString();
                }
            }
        } catch(InvalidNameException ex) {
            throw new IllegalArgumentException(ex);
        }

        throw new IllegalArgumentException(String.format("DN %s doesn't contain attribute '%s'", dn, attribute));
    }

	/**
	 * Computes the certificate thumbprint in the default format (i.e. using the default algorithm).
	 *
	 * @param cert certificate whose thumbprint should be computed. Must not be null.
	 *
	 * @see ThumbprintAlgorithm#DEFAULT
	 */
	public static String computeCertificateThumbprint(X509Certificate cert) {
	    return computeCertificateThumbprint(cert, ThumbprintAlgorithm.DEFAULT);
	}

	/**
	 * Computes the certificate thumbprint using the given algorithm.
	 *
	 * @param cert certificate whose thumbprint should be computed. Must not be null.
	 */
	public static String computeCertificateThumbprint(X509Certificate cert, ThumbprintAlgorithm thumbprintAlgorithm) {
		if(cert == null) {
			throw new IllegalArgumentException("certificate must not be null.");
		}

		byte[] digest;
		try {
			// An unknown digest name is a platform problem rather than bad input, hence
			// IllegalStateException.
			MessageDigest md = MessageDigest.getInstance(thumbprintAlgorithm.getAlgorithmName());
			digest = md.digest(cert.getEncoded());
		} catch(NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		} catch(CertificateEncodingException ex) {
			throw new IllegalArgumentException(ex);
		}

		// Produces colon-separated hex pairs. SHA-1 gives 20 bytes, so 40 digits plus 19 colons
		// makes 59 characters. SHA-256 gives 32 bytes, so 64 digits plus 31 colons makes 95. These
		// are the lengths ThumbprintAlgorithm accepts.
		StringBuilder thumbprint = new StringBuilder();

		int len = digest.length;
		for(int i = 0; i < len; ++i) {
			if(i > 0) {
				thumbprint.append(':');
			}
			byte b = digest[i];
			// The mask widens the signed byte to an int in 0..255 first. A byte of 0xAB (-85)
			// yields nibbles 10 and 11 and appends "AB", never a negative index.
			thumbprint.append(HEX.charAt((b & 0xF0) >> 4));
			thumbprint.append(HEX.charAt((b & 0x0F)));
		}

		return thumbprint.toString();
	}

	/**
	 * Return Thumbprint for a given certificate string.
	 * If the certificate string is thumbprint it will be returned only.
	 * @param sslTrust Certificate string (base64 encoded) or certificate thumbprint
	 * @return certificate thumbprint in XX:YY format given lower/upper case xx:yy/XX:YY
	 */
	public static String getCertificateThumbprint(String sslTrust) {
		if (sslTrust == null) {
			return null;
		}
		// A value already in thumbprint form is returned as given, keeping its case. Anything else
		// must be Base64 of a certificate, or createCertificate throws.
		if (isValidCertificateThumbprint(sslTrust)) {
			return sslTrust;
		} else {
			return computeCertificateThumbprint(CertificateUtil.createCertificate(sslTrust));
		}
	}

	/**
     * Checks whether a given certificate thumbprint has valid format.
     *
     * @param thumbPrint the thumbprint to be checked. May be null.
	 *
     * @return <code>true</code> if <code>thumbPrint</code> is a valid thumbprint.
     */
	public static boolean isValidCertificateThumbprint(String thumbPrint) {
		return ThumbprintAlgorithm.isValidThumbprint(thumbPrint);
	}

	/**
	 * Encodes a java.security.cert.Certificate as a string
	 * using Base-64 encoding.
	 *
	 * @param cert the certificate to be encoded
	 * @return the certificate encoded as a base-64 string
	 */
	public static String encodeCertificate(X509Certificate cert)
	{
		Assert.notNull(cert, "cert should not be null.");
		try {
			// Single-line Base64 of the DER encoding, with no line breaks.
			return new String(Base64.encodeBase64(cert.getEncoded()));
		} catch(CertificateEncodingException e) {
			throw new IllegalArgumentException("Certificate cannot be encoded");
		}
	}

	/**
	 *  Decodes a base64 string representing a certificate
	 *  and creates an X509Certificate instance.
	 *
	 * @param sslTrust Certificate string (base64 encoded)
	 * @return the certificate decoded and created
	 */
	public static X509Certificate createCertificate(String sslTrust)
	{
		Assert.notNull(sslTrust, "sslTrust should not be null.");

		// The decoded bytes must hold one X.509 certificate. Any parse failure is rethrown as a
		// RuntimeException with an empty message.
		byte[] certDecoded = Base64.decodeBase64(sslTrust.getBytes());
		try{
			//Get the certificate
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certDecoded));
		}catch(CertificateException e){
			throw new RuntimeException("",e);
		}
	}

	/**
	 * Checks characters only, not that the text decodes to a certificate.
	 */
	public static boolean isValidateBase64EncodedCertificate(String sslTrust) {
	    if (sslTrust == null) {
	        return false;
	    }

	    // Tested first because a thumbprint written as 59 hex digits is also valid Base64 text.
	    if (isValidCertificateThumbprint(sslTrust)) {
	        // This might be a thumbprint
	        return false;
	    }

	    return Base64.isBase64(sslTrust);
	}

	public static X509Certificate importSslCertificate(URL url) {
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        return retrieveSslCertificate(url.getHost(), port);
    }

    public static X509Certificate retrieveSslCertificate(String host, int port) {
        X509Certificate[] certificates = null;

        try {
            certificates = new SslCertificateResolver(host, port).connect(true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // A null or empty array counts as failure. Otherwise only the first certificate is kept.
        if (certificates == null || certificates.length == 0) {
            throw new IllegalStateException("Importing ssl certificate failed for server: " + host + ":" + port);
        }

        return certificates[0];
    }

    public static X509Certificate importSslCertificate(URL url, boolean rejectSelfSigned) {
        X509Certificate importedSslCertificate = importSslCertificate(url);
        // A self-signed certificate gives null rather than an exception, so callers passing true
        // must check for null.
        if (!rejectSelfSigned) {
            return importedSslCertificate;
        }

        if (isSelfSigned(importedSslCertificate)) {
            return null;
        }

        return importedSslCertificate;
    }

    /**
     * A certificate counts as self-signed when its own public key verifies its signature. A
     * signature or key mismatch means not self-signed. Other verification errors become
     * IllegalStateException.
     */
    public static boolean isSelfSigned(X509Certificate cert) {
      try {
        // Try to verify certificate signature with its own public key
        PublicKey key = cert.getPublicKey();
        cert.verify(key);
        return true;
      } catch (SignatureException sigEx) {
        // Invalid signature --> not self-signed
        return false;
      } catch (InvalidKeyException keyEx) {
        // Invalid key --> not self-signed
        return false;
      } catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException e) {
          throw new IllegalStateException("Verifying if ssl certificate is self signed failed for certificate: " + cert.getSubjectDN(), e);
      }

    }

    /**
     * Each constant pairs a MessageDigest name with a whole-string pattern for its thumbprint
     * text, which is 59 or 95 characters of hex digits and colons.
     */
    public static enum ThumbprintAlgorithm {
        SHA_1("SHA-1", "[a-fA-F0-9:]{59}"),
        SHA_256("SHA-256", "[a-fA-F0-9:]{95}");

        public static final ThumbprintAlgorithm DEFAULT = SHA_1;

        private final String algorithmName;
        private final String thumbprintRegex;

        private ThumbprintAlgorithm(String algorithmName, String thumbprintRegex) {
            this.algorithmName = algorithmName;
            this.thumbprintRegex = thumbprintRegex;
        }

        public String getAlgorithmName(){
            return algorithmName;
        }

        public boolean isValid(String thumbPrint) {
            if (thumbPrint == null) {
                return false;
            }
            return thumbPrint.matches(this.thumbprintRegex);
        }

        public static boolean isValidThumbprint(String thumbPrint) {
            if (thumbPrint == null) {
                return false;
            }
            // The two lengths never overlap, so the order of these checks does not change the
            // result.
            return SHA_256.isValid(thumbPrint) || SHA_1.isValid(thumbPrint);
        }
    }

	public static CertificateHandle generateCertificate(String alias, ICertificateStore certificateStore) {
        return generateCertificate(alias, alias, certificateStore);
    }

    /**
     * An existing entry under alias is reused as it is, even if its subject differs. Only a
     * missing entry is generated, with "CN=" put in front of subjectName.
     */
    public static CertificateHandle generateCertificate(String subjectName, String alias, ICertificateStore certificateStore) {
        CertificateHandle certificateHandle = new CertificateHandle(certificateStore, alias);
        if (!certificateHandle.exists()) {
            certificateHandle.generate("CN=" + subjectName);
        }

        return certificateHandle;
    }

	/**
	 * No instances; every member is static.
	 */
	private CertificateUtil() {
	}
}
