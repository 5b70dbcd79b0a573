import java.io.File;
import java.security.cert.X509Certificate;

import com.vmware.vcac.platform.security.CertificateUtil;
import com.vmware.vcac.platform.security.FileCertificateStore;
import com.vmware.vcac.platform.security.encryption.PropertyEncryptorService;

/**
 * Keeps a self-signed certificate under an alias in a key store file, then encrypts a text with a
 * key file that lies beside the store.
 *
 * Arguments: key store file, alias, text.
 */
public class Example {

    public static void main(String[] args) {
        File storeFile = new File(args[0]).getAbsoluteFile();
        FileCertificateStore store = new FileCertificateStore(storeFile, "changeit");

        // Made when missing, reused when there.
        X509Certificate certificate = CertificateUtil.generateCertificate(args[1], store).getCertificate();
        System.out.println("Subject:    " + certificate.getSubjectX500Principal().getName());
        System.out.println("Thumbprint: " + CertificateUtil.computeCertificateThumbprint(certificate));

        PropertyEncryptorService encryptor =
                new PropertyEncryptorService(new File(storeFile.getParentFile(), storeFile.getName() + ".key"));
        String encrypted = encryptor.encrypt(args[2]);
        System.out.println("Encrypted:  " + encrypted);
        System.out.println("Decrypted:  " + encryptor.decrypt(encrypted));
    }
}
