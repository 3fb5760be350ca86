package Certificate;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

/**
 * A certificate of the store, as selected by its index.
 */
public class NXTCertificate {

    private final Certificate selectedCert;

    public NXTCertificate(Certificate cert) {
        selectedCert = cert;
    }

    /**
     * @return Base64 of the X.509 encoding of the certificate's public key
     */
    public String GetPubKey() {
        return Base64.getEncoder().encodeToString(selectedCert.getPublicKey().getEncoded());
    }

    public Certificate getSelectedCert() {
        return selectedCert;
    }

    public boolean isCertificateExpired() {
        return ((X509Certificate) selectedCert).getNotAfter().before(new Date());
    }
}
