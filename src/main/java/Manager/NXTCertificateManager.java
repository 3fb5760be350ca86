package Manager;

import Certificate.NXTCertificate;
import Certificate.NXTCertificateInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The certificates of the PKCS#12 store named by the system properties nxt.keystore and
 * nxt.keystore.password, in the order of their aliases sorted by name.
 */
public class NXTCertificateManager {

    private final List<Certificate> certificates = new ArrayList<Certificate>();

    public NXTCertificateManager() {
        String path = System.getProperty("nxt.keystore");
        String password = System.getProperty("nxt.keystore.password", "");
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            List<String> aliases = Collections.list(store.aliases());
            Collections.sort(aliases);
            for (String alias : aliases) {
                certificates.add(store.getCertificate(alias));
            }
        } catch (Exception ex) {
            // Without a store there are no certificates; the other jobs still work.
            System.out.println("Certificate store not opened: " + ex);
        }
    }

    /**
     * @return one line per certificate: its 1-based number and subject name
     */
    public String GetCertificateList() {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < certificates.size(); i++) {
            list.append(i + 1).append(". ").append(new NXTCertificateInfo(certificates.get(i)).getSubjectName()).append("\n");
        }
        return list.toString();
    }

    /**
     * @param index 0-based position in the list
     * @return the certificate there, or null when there is none
     */
    public NXTCertificate GetSelectedCertificate(int index) {
        if (index < 0 || index >= certificates.size()) {
            return null;
        }
        return new NXTCertificate(certificates.get(index));
    }
}
