/*
 * Implements CryptLib on top of the NXT certificate and cryptography managers.
 * SetSelectedCertificate looks up a certificate and stores it in selectedCert, and the details and
 * public-key methods read that shared field; their indexed overloads select first, so the
 * selection persists after they return. NxtEncrypt takes a cipher from the cryptography manager on
 * each call, NxtDecrypt uses the one taken at construction, and verification uses the manager's
 * signing helper. Checked crypto failures are logged at SEVERE and turned into an empty string
 * rather than thrown.
 */
package selvero;

import Certificate.NXTCertificate;
import Certificate.NXTCertificateInfo;

import Cryptography.NXTCipher;
import Cryptography.NXTHash;
import Cryptography.NXTSignVerification;

import Exception.NXTException;

import Manager.NXTCertificateManager;
import Manager.NXTCryptographyManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JavaCryptoLib implements CryptLib {
    
    NXTCertificateManager certMgr = null;
    NXTCipher cipher =null;
    NXTCryptographyManager cryptMgr = new NXTCryptographyManager();
    /**
     * Certificate from the last SetSelectedCertificate call, or null when that lookup found none.
     */
    NXTCertificate selectedCert = null; 
    /**
     * Reported by getLoadNativeLib; the constructor sets it to true.
     */
    boolean loadNativeLib =false;
    /**
     * Starts at -1; after a selection it holds the caller's index minus one.
     */
    int index=-1;
    
    public JavaCryptoLib()
    {
        certMgr = new NXTCertificateManager();
        cipher = cryptMgr.getCipherManager();
    loadNativeLib = true;
           
    }

    /**
     * Shifts the index down by one, so a caller's 3 is stored as 2 before it reaches
     * GetSelectedCertificate.
     */
    private void setSelectedIndex(int index) 
    {    this.index = index;
         this.index--;
    }
        
    @Override
    public String GetCertificateList() {
        
        return certMgr.GetCertificateList();
    }

    /**
     * Status codes: for an encryption certificate 5, or 45 when expired; for a signing certificate
     * 6, or 46 when expired; 0 when no certificate is found or it is neither. Encryption is tested
     * first, so a certificate reporting both kinds gets 5 or 45.
     */
    @Override
    public int SetSelectedCertificate(int index) {
        
        setSelectedIndex(index);
        certMgr.GetCertificateList();
        selectedCert = certMgr.GetSelectedCertificate(this.index);
        // selectedCert stays null here, so later GetPubKey calls return an empty string until
        // another selection succeeds.
        if(null == selectedCert) {
            return 0;
        }
        
        NXTCertificateInfo certInfo = new NXTCertificateInfo(selectedCert.getSelectedCert());
        
        if(certInfo.isEncryption()) {
                if(selectedCert.isCertificateExpired()) {
                    return 45;
                }
            return 5;
        } else if(certInfo.isSigning()) {
                if(selectedCert.isCertificateExpired()) {
                    return 46;
                }
            return 6;
        }
        
        return 0;
    }

    /**
     * Selects the certificate at selCertIndex, then returns a JSON array holding one object with
     * SubjectName, ProviderName, PubKey and ExpiryDate, or an empty string when nothing is at that
     * index.
     */
    @Override
    public String GetCertificateDetails(boolean isEncryptionCert, int selCertIndex) {
        SetSelectedCertificate(selCertIndex);
        if (null == selectedCert) {
            return "";
        }
        String pubKey = selectedCert.GetPubKey();
        NXTCertificateInfo certInfo = new NXTCertificateInfo(selectedCert.getSelectedCert());
        String providerName = certInfo.getIssuerName();
        String cert_name = certInfo.getSubjectName();
        String cert_date = certInfo.getExpiryDate();
        
        JSONObject obj=new JSONObject();
        obj.put("SubjectName",cert_name);
        obj.put("ProviderName", providerName);
        obj.put("PubKey", pubKey);
        obj.put("ExpiryDate", cert_date);
        
        JSONArray array = new JSONArray();
        array.add(obj);
        return array.toJSONString();
    }

    /**
     * Selecting first means the key comes from the certificate at selCertIndex, and that selection
     * stays in effect for later calls.
     */
    @Override
    public String GetPubKey(boolean isEncryptionCert, int selCertIndex) {
        SetSelectedCertificate(selCertIndex);
        return GetPubKey( isEncryptionCert);
    }

    /**
     * Loads strPubKey into a cipher fetched for this call and encrypts strData with it. Each
     * listed checked exception is logged at SEVERE and the method returns the empty string it
     * started with, so a failure yields "" rather than an exception.
     */
    @Override
    public String NxtEncrypt(String strPubKey, String strData) {
        String encriptedData = "";
        try {
            NXTCipher cipher = cryptMgr.getCipherManager();
            cipher.SetPubKey(strPubKey);
            encriptedData = cipher.Encrypt(strData);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeySpecException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchPaddingException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalBlockSizeException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BadPaddingException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NXTException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        }
        return encriptedData;
    }

    @Override
    public String GetPubKey(boolean isEncryptionCert) {
       
        // Empty string when no certificate is selected.
        return null == selectedCert ? "" : selectedCert.GetPubKey();
    }

    /**
     * Gives the same four fields as the indexed overload, but as hand-built text with
     * single-quoted values taken from the current selectedCert instead of a JSON library array.
     */
    @Override
    public String GetCertificateDetails(boolean isEncryptionCert) {
        String details = "";
        Certificate cert = selectedCert.getSelectedCert();
        NXTCertificateInfo certInfo = new NXTCertificateInfo(cert);
        if(null != certInfo) {
            String cert_date = certInfo.getExpiryDate();
            String cert_name = certInfo.getSubjectName();
            String providerName = certInfo.getIssuerName();
            String pubKey = selectedCert.GetPubKey();
            details = "[{SubjectName:'"+cert_name+"',ProviderName:'"+providerName+
                      "',PubKey:'"+pubKey+"',ExpiryDate:'"+cert_date+"'}]";
        }
        return details;
    }

    public Object NxtSetCertPvtKey() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public Object NxtSetCertPvtKey(String obj) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Decrypts with the cipher taken from the cryptography manager in the constructor rather than
     * one fetched per call; any listed checked exception is logged and an empty string is
     * returned.
     */
    @Override
    public String NxtDecrypt(Object objDecrypt, String strEncrypted) {
        String decStr = "";
        try {
            decStr = cipher.Decrypt(strEncrypted);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchPaddingException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalBlockSizeException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BadPaddingException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NXTException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        }
        return decStr;
    }

    /**
     * Swaps the argument order so the key reaches NxtEncrypt as its public key and the data as the
     * text to encrypt.
     */
    @Override
    public String EncryptDataUsingLocalKey(String dataToEncrypt, String keyForEncryption) {
        return NxtEncrypt(keyForEncryption, dataToEncrypt);
    }

    @Override
    public String generateKeyPair(String[] keys) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String signData(String index, String dataToSign) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Reads the plain text from the map's "text" entry and the signature from "signed_text", loads
     * pubKey into the signing helper and returns "TRUE" or "FALSE". Any exception, such as a
     * ClassCastException when a value is not a String, is logged and yields an empty string.
     */
    @Override
    public String verifySignedData(String pubKey, Map dataToSign) {
        String retString = "";
        try {
            String testToVerify = (String) dataToSign.get("text");
            String signedText = (String) dataToSign.get("signed_text");
            certMgr.GetCertificateList();

            NXTSignVerification signMgr = cryptMgr.getSigningManger();
            signMgr.SetPubKey(pubKey);
            if (signMgr.verifySignData(testToVerify, signedText)) {
                System.out.println("Signature verified successfully");
                retString = "TRUE";
            } else {
                System.out.println("Sign verification failed.");
                retString = "FALSE";
            }
        } catch (Exception ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        }
        return retString;
    }

    @Override
    public boolean getLoadNativeLib() {
        return loadNativeLib;
    }

    @Override
    public String getEtokenInfo() {
        return "";
    }

    @Override
    public String getError() {

        return "";
    }

    @Override
    public Object _NxtSetCertPvtKey() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object _NxtSetCertPvtKey(int index) {
      return NxtSetCertPvtKey();
    }

    /**
     * Not part of CryptLib; returns the result of the hash helper's makeSHA2Hash for data, or null
     * when NoSuchAlgorithmException is raised.
     */
    public String GetHash(String data) {
        try {
            NXTHash hash = cryptMgr.getHashManger();
        return hash.makeSHA2Hash(data);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(JavaCryptoLib.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    public String AddHash(String data) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String GetHash() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String signData(Object objSign, String pubKey, String dataToSign) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
