/*
 * Keeps X.509 certificates and private keys in a Java KeyStore mirrored to a single file and
 * guarded by one password. The constructor loads the file, or writes a new empty store there if
 * the file does not exist. Every import or delete changes the in-memory KeyStore and then
 * immediately rewrites the whole file through save. When the class is initialized, a BouncyCastle
 * security provider is looked up and registered with the JVM if it is not already present.
 */
package com.vmware.vcac.platform.security;

import com.vmware.vcac.platform.util.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

public class FileCertificateStore implements ICertificateStore  {
	// ************************************************************************
	// CONSTANTS
	// ************************************************************************
	private static final String BOUNCYCASTLE_PROVIDER = "BC";
    /**
     * Loaded reflectively, so BouncyCastle is only needed on the runtime classpath, not at compile
     * time.
     */
    private static final String BOUNCYCASTLE_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	/**
	 * Resolved once when the class is initialized; a failure here surfaces as
	 * CertificateStoreException during class initialization.
	 */
	private static final Provider defaultProvider = getDefaultProvider();

	// ************************************************************************
	// MEMBER FIELDS
	// ************************************************************************
	private final File storeFile;
	/**
	 * Used both to open and store the file and as the protection password of every private-key
	 * entry, so keys written by importCertificate can be read back by getPrivateKey.
	 */
	private final char[] password;

	/**
	 * Replaced by load or initEmptyKeystore; all other methods read it.
	 */
	private KeyStore keyStore;
	private final String keystoreType;

	// ************************************************************************
	// INTERNAL METHODS
	// ************************************************************************

	/** Determines the default security provider to be used by <code>FileCertificateStore</code> objects.
	 */
	private static Provider getDefaultProvider() {
        // Reuses a provider already registered under the "BC" name, so repeated registration is
        // avoided.
        Provider provider = Security.getProvider(BOUNCYCASTLE_PROVIDER);
        if(provider == null) {
    		try {
    		    // Any failure to find or instantiate the class is rethrown as
    		    // CertificateStoreException instead of falling back to another provider.
    		    Class<?> clazz = Class.forName(BOUNCYCASTLE_CLASS);
    		    provider = (Provider) clazz.newInstance();
                Security.addProvider(provider);
            } catch (ClassNotFoundException | InstantiationException
                    | IllegalAccessException e) {
                throw new CertificateStoreException("Unable to add class '" + BOUNCYCASTLE_CLASS
                        + "' as a Security provider, reason : " + e.getMessage(), e);
            }
        }

		return provider;
	}

	static Provider getSecurityProvider() {
	    return defaultProvider;
	}

	/** Opens or creates a key store for the given file using the platform default type. */
	public FileCertificateStore(File storeFile, String password) {
		// Delegates with the JVM default key store type.
		this(storeFile, password, KeyStore.getDefaultType());
	}

	/** Opens or creates a key store for the given file using the specified type.
	 *
	 * @param storeFile the key store file. Must not be <code>null</code>.
	 * @param password the password to read the specified key store. Must not be <code>null</code>.
	 * @param keystoreType the key store type name. Use <code>null</code> for default type.
	 *
	 * @throws IllegalArgumentException if <code>storeFile</code> or <code>password</code> is <code>null</code>.
	 */
	public FileCertificateStore(File storeFile, String password, String keystoreType) {
        Assert.notNull(storeFile, "'storeFile' must not be null.");
        Assert.notNull(password, "'password' must not be null.");

        this.storeFile = storeFile;
        this.password = password.toCharArray();
        // A null type is resolved here once, so load, initEmptyKeystore and toString always see a
        // concrete type name.
        if(keystoreType == null) {
        	this.keystoreType = KeyStore.getDefaultType();
        }
        else {
        	this.keystoreType = keystoreType;
        }

        // Must run last, after storeFile, password and keystoreType are set, because load reads
        // all three.
        load();
	}

	// ************************************************************************
	// INTERNAL METHODS
	// ************************************************************************

	void load() {
		// The file is opened before the KeyStore is created, so a missing file goes straight to
		// the FileNotFoundException branch and keyStore is then set by initEmptyKeystore.
		try (InputStream input = new FileInputStream(storeFile)) {
        	keyStore = KeyStore.getInstance(keystoreType);

			// A wrong password or a corrupt file is reported by KeyStore.load as an IOException
			// and ends in CertificateStoreException.
			keyStore.load(input, password);
        } catch(FileNotFoundException ex) {
        	// Initialize empty store
        	initEmptyKeystore();
		} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
			throw new CertificateStoreException(String.format("Unable to open certificate store at %s, reason: %s", storeFile.getAbsolutePath(), e.getMessage()), e);
		}
	}

	void save() {
    	// FileOutputStream truncates the file, so every call rewrites the complete store from
    	// memory.
    	try (OutputStream output = new FileOutputStream(storeFile)) {
    		keyStore.store(output, password);
		} catch (KeyStoreException e) {
			// KeyStore.store throws KeyStoreException only when the store was never loaded.
			throw new IllegalStateException("The certificate store was not initialized.", e);
		} catch (IOException|NoSuchAlgorithmException|CertificateException e) {
			throw new CertificateStoreException(String.format("Unable to save certificate store at %s, reason: %s", storeFile.getAbsolutePath(), e.getMessage()), e);
		}
    }

	@Override
	public PrivateKey getPrivateKey(String alias) {
		try {
			// Uses the store password as the key password, matching how importCertificate writes
			// key entries; the KeyStore returns null for an unknown alias.
			return (PrivateKey)keyStore.getKey(alias, password);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
            throw new CertificateStoreException(e);
        }
	}

	@Override
	public List<X509Certificate> getCertificateChain(String alias) {
		try {
			// The KeyStore returns null both for an unknown alias and for a certificate-only
			// entry, since only key entries carry a chain.
			Certificate[] certificateChain = keyStore.getCertificateChain(alias);
			if(certificateChain == null) {
				return null;
			}

			List<X509Certificate> certificateList = new ArrayList<>();

			for(Certificate certificate : certificateChain) {
				// Assumes every certificate in the chain is X.509.
				certificateList.add((X509Certificate)certificate);
			}

			return certificateList;
		} catch (KeyStoreException e) {
			throw new IllegalStateException("The certificate store was not initialized", e);
		}
	}

	private void initEmptyKeystore() {
        // Creates the file on disk so the next load finds a valid, empty store instead of a
        // missing file.
        try (OutputStream output = new FileOutputStream(storeFile)) {
            keyStore = KeyStore.getInstance(keystoreType);
            // The null argument makes the KeyStore start empty rather than read any input.
            keyStore.load(null);
            keyStore.store(output, password);
        } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
            throw new CertificateStoreException(String.format("Unable to initialize empty certificate store at %s, reason: %s", storeFile.getAbsolutePath(), e.getMessage()), e);
        }
    }

	@Override
	public X509Certificate getCertificate(String certificateAlias) {

	    try {
            // For a key entry the KeyStore returns the first certificate of its chain; for a
            // certificate-only entry, that certificate; otherwise null.
            return (X509Certificate) keyStore.getCertificate(certificateAlias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
	}

	@Override
	public void importCertificate(String alias, X509Certificate certificate, PrivateKey privateKey) {
		try {
			// Removing the old entry first lets an alias switch between a certificate-only entry
			// and a key entry.
			keyStore.deleteEntry(alias);
			keyStore.setKeyEntry(alias, privateKey, password, ArrayUtil.asArray(certificate));
			save();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}


	@Override
	public void importCertificate(String alias, X509Certificate certificate) {
		try {
			// Same delete-then-set order as the key variant, so a key stored earlier under this
			// alias is dropped.
			keyStore.deleteEntry(alias);
			keyStore.setCertificateEntry(alias, certificate);
			save();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}


	@Override
	public void deleteCertificate(String alias) {
        try {
            // The file is rewritten even when the alias did not exist.
            keyStore.deleteEntry(alias);
            save();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
	public String toString() {
		// The password is left out of the string on purpose.
		return "FileCertificateStore [storeFile=" + storeFile + ", keystoreType=" + keystoreType + "]";
	}
}
