/*
 * Wraps one certificate as X.509 and answers its issuer and subject names, its expiry date as
 * text, and whether its key usage allows encryption or signing.
 */
package Certificate;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Reads the names, expiry date and purpose of a certificate.
 */
public class NXTCertificateInfo {

    // Positions in the key usage bits of an X.509 certificate.
    private static final int DIGITAL_SIGNATURE = 0;
    private static final int KEY_ENCIPHERMENT = 2;

    private final X509Certificate cert;

    public NXTCertificateInfo(Certificate cert) {
        this.cert = (X509Certificate) cert;
    }

    /**
     * getKeyUsage() is null when the certificate has no key usage extension, so such a certificate
     * counts as neither encryption nor signing.
     */
    private boolean hasKeyUsage(int bit) {
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage != null && keyUsage[bit];
    }

    public boolean isEncryption() {
        return hasKeyUsage(KEY_ENCIPHERMENT);
    }

    public boolean isSigning() {
        return hasKeyUsage(DIGITAL_SIGNATURE);
    }

    public String getIssuerName() {
        return cert.getIssuerX500Principal().getName();
    }

    public String getSubjectName() {
        return cert.getSubjectX500Principal().getName();
    }

    public String getExpiryDate() {
        return cert.getNotAfter().toString();
    }
}
