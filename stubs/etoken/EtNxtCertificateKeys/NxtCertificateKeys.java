/*
 * Stand-in for the eToken's ActiveX object EtNxtCertificateKeys.NxtCertificateKeys (see README):
 * the certificates and private keys of the PKCS#12 file named by nxt.keystore, the token's
 * certificate picker answered by the setting etoken.picker ("cancel", or a 1-based index, default 1).
 */
package EtNxtCertificateKeys;

import Certificate.NXTCertificate;
import Certificate.NXTCertificateInfo;
import Manager.NXTCertificateManager;
import etoken.TokenObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

public class NxtCertificateKeys extends TokenObject {

    private final NXTCertificateManager certificates = new NXTCertificateManager();
    private NXTCertificate selected = null;

    public int DisplayCertificates() {
        String choice = System.getProperty("etoken.picker", "1");
        if (choice.equals("cancel")) {
            lastError = "Certificate selection cancelled.";
            return 1;
        }
        SetSelCertIndex(choice);
        return 0;
    }

    public String GetCertificateStr() {
        return certificates.GetCertificateList();
    }

    /**
     * @return 5 encryption, 6 signing, 45 and 46 the same expired, 0 none
     */
    public int SetSelCertIndex(String index) {
        selected = certificates.GetSelectedCertificate(Integer.parseInt(index) - 1);
        if (selected == null) {
            return 0;
        }
        NXTCertificateInfo info = new NXTCertificateInfo(selected.getSelectedCert());
        int purpose = info.isEncryption() ? 5 : info.isSigning() ? 6 : 0;
        return purpose != 0 && selected.isCertificateExpired() ? purpose + 40 : purpose;
    }

    public String ExpiryDate() {
        return new NXTCertificateInfo(selected.getSelectedCert()).getExpiryDate();
    }

    public String SubjectName() {
        return new NXTCertificateInfo(selected.getSelectedCert()).getSubjectName();
    }

    public String IssuerName() {
        return new NXTCertificateInfo(selected.getSelectedCert()).getIssuerName();
    }

    public String GetPubKey() {
        return selected.GetPubKey();
    }

    /**
     * @return the private key of the selected certificate, or null
     */
    public PrivateKey GetPrivKeyInfo() {
        char[] password = System.getProperty("nxt.keystore.password", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("nxt.keystore"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            return (PrivateKey) store.getKey(store.getCertificateAlias(selected.getSelectedCert()), password);
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }
}
