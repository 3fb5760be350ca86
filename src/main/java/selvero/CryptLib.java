/*
 * Declares the service's crypto operations: listing and selecting certificates, reading their
 * details and public keys, encrypting, decrypting, signing, verifying, hashing and reporting
 * errors or token info. Results come back mostly as strings, and overloads taking an index select
 * a certificate before acting.
 */
package selvero;

import java.util.Map;

public interface CryptLib {
    public boolean getLoadNativeLib();
    public String GetCertificateList();
    /**
     * Returns an int status rather than the certificate; 0 means nothing usable was found at the
     * index.
     */
    public int SetSelectedCertificate(int index);
    public String GetCertificateDetails(boolean isEncryptionCert);
    
    public String GetCertificateDetails(boolean isEncryptionCert, int selCertIndex);//GetCertDetailsAtIndex
    public String GetPubKey(boolean isEncryptionCert);
    public String GetPubKey(boolean isEncryptionCert, int selCertIndex);
    public String NxtEncrypt (String strPubKey,String strData);
    public Object NxtSetCertPvtKey(String obj);
    public String NxtDecrypt(Object objDecrypt, String strEncrypted);
    public String EncryptDataUsingLocalKey(String dataToEncrypt, String keyForEncryption);
    public String generateKeyPair(String[] keys);
    public String signData(Object objSign,String pubKey,String dataToSign);
    public String verifySignedData(String pubKey,Map dataToSign);
    public String AddHash(String data);
    public String GetHash();
    public String getError();
    public String getEtokenInfo();
    public Object _NxtSetCertPvtKey();
    public Object _NxtSetCertPvtKey(int index);
}
