/*
 * Bridges the program's CryptLib calls to Windows COM certificate and crypto objects through
 * JACOB, and also lists attached USB devices. The constructor copies the 32- or 64-bit JACOB DLL
 * out of the class resources into a temp file and loads it; any failure clears loadNativeLib,
 * which most native calls check first. Certificate work goes through the shared nxtCryptWrapper:
 * DisplayCertificates or SetSelectedCertificate must pick a certificate before its details, public
 * key or private-key info are read. The private-key info is then handed to a new decrypt or sign
 * object, which callers pass back to NxtDecrypt or signData. The inner KeyPairManager generates a
 * key pair in temporary files and encrypts the private key for each certificate in
 * generateKeyPair, and failures mostly surface as Swing dialogs plus an empty string or null.
 */
package selvero;

import com.jacob.com.LibraryLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

public class WinCryptoLib implements CryptLib {

    /**
     * Cleared when the JACOB DLL cannot be copied or loaded; while false, the methods that check
     * it skip creating new COM objects.
     */
    boolean loadNativeLib = true;
    /**
     * getError reports the unsupported-or-missing token message only while this is false.
     */
    boolean isValidToken = true;

    /**
     * Temp copy of the JACOB DLL whose path is handed to JACOB through the jacob.dll.path system
     * property.
     */
    File jacobFile;
    /**
     * Static, so the last path and content given to WriteFile are shared by every instance of this
     * class and of its key managers.
     */
    static String writtenFilePath = "";
    static String writtenContent = "";

    /**
     * Current certificate object; DisplayCertificates, GetCertificateList and
     * SetSelectedCertificate replace it, and the detail, public key and private-key calls read it.
     */
    private NxtCryptWrapper nxtCryptWrapper;
    /**
     * Separate from nxtCryptWrapper so hashing never disturbs the selected certificate.
     */
    private NxtCryptWrapper hashWrapper;
    /**
     * Last error text read right after DisplayCertificates, reported by
     * GetCertificateDetails(boolean).
     */
    private String error;

    public String getError() {
        if (!isValidToken) {
            return "Error: Either connected etoken is not supported or etoken is not connected.";
        } else {
            return "";
        }
    }

    public WinCryptoLib() throws IOException, NoSuchFieldException {
        // The boolean result is dropped; a failed load is visible afterwards only through
        // loadNativeLib.
        LoadJacobLib();
    }

    private boolean LoadJacobLib() throws IOException, NoSuchFieldException {
        try {
            // load jacob library
            InputStream inputStream = WinCryptoLib.class.getResourceAsStream("jacob-1.18-x86.dll");
            // A JVM data model of "64" switches to the x64 DLL, because a 64-bit process cannot
            // load the x86 one.
            if (System.getProperty("sun.arch.data.model").endsWith("64")) {
                // load 64 bit jacob dll
                inputStream = WinCryptoLib.class.getResourceAsStream("jacob-1.18-x64.dll");
            }
            // The DLL is packed inside the jar, so it is copied to a real file that the native
            // loader can open by path.
            jacobFile = File.createTempFile("jacob", ".dll");
            FileOutputStream outputStream = new FileOutputStream(jacobFile);
            byte[] array = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at end of stream.
            for (int i = inputStream.read(array); i != -1; i = inputStream.read(array)) {
                outputStream.write(array, 0, i);
            }
            inputStream.close();
            outputStream.close();
            try {
                // LibraryLoader.loadJacobLibrary takes the DLL location from this property.
                System.setProperty("jacob.dll.path", jacobFile.getPath());
                NativeLibraries nativeLib = new NativeLibraries();
                List<String> loadedLibList = nativeLib.getLoadedLibraries();
                boolean jacobLoaded = false;
                // The load is skipped when any already loaded library name contains "jacob", so a
                // second WinCryptoLib in the same JVM does not load the DLL again.
                for (int ctr = 0; ctr < loadedLibList.size(); ctr++) {
                    String libName = loadedLibList.get(ctr);
                    if (libName.contains("jacob")) {
                        jacobLoaded = true;
                    }
                }
                if (jacobLoaded == false) {
                    LibraryLoader.loadJacobLibrary();
                }
                return true;
            } catch (java.lang.UnsatisfiedLinkError e) {
                // UnsatisfiedLinkError is an Error, not an IOException, so it needs its own catch;
                // the user sees the message and native calls are switched off.
                loadNativeLib = false;
                JOptionPane.showMessageDialog(null, e.getMessage());
                return false;
            }

        } catch (IOException ex) {
            loadNativeLib = false;
            JOptionPane.showMessageDialog(null, ex.getMessage());
            return false;
        }
    }

    // Creates the certificate object, calls its DisplayCertificates and records the last error
    public int DisplayCertificates() {
        // Stays 0 when the native library is not loaded; callers only treat a return of 1 as
        // failure.
        int intCertCloseCode = 0;
        if (loadNativeLib == true) {
            // A fresh object on every call, so any earlier selection on the old object is
            // discarded.
            nxtCryptWrapper = new NxtCryptWrapper("EtNxtCertificateKeys.NxtCertificateKeys");
            if (nxtCryptWrapper != null) {
                intCertCloseCode = nxtCryptWrapper.ComFunctionInt("DisplayCertificates");
                error = nxtCryptWrapper.ComFunctionStr("NxtGetLastError");
            }
        }
        return intCertCloseCode;
    }

    @Override
    public String GetCertificateList() {
        if (loadNativeLib == true) {
            // When the native library is not loaded, the previous certificate object is reused.
            nxtCryptWrapper = new NxtCryptWrapper("EtNxtCertificateKeys.NxtCertificateKeys");
        }
        return nxtCryptWrapper.ComFunctionStr("GetCertificateStr");
    }

    @Override
    public String GetCertificateDetails(boolean isEncryptionCert, int selCertIndex) {
        // isEncryptionCert is not used; selecting the index replaces nxtCryptWrapper with a fresh
        // object first.
        SetSelectedCertificate(selCertIndex);
        if (nxtCryptWrapper != null) {
            String cert_date = nxtCryptWrapper.ComPropertyStr("ExpiryDate");
            String cert_name = nxtCryptWrapper.ComPropertyStr("SubjectName");
            String pubKey = nxtCryptWrapper.ComPropertyStr("GetPubKey");
            String providerName = nxtCryptWrapper.ComPropertyStr("IssuerName");

            // With subject S, issuer I, key K and date D the result is
            // [{SubjectName:'S',ProviderName:'I',PubKey:'K',ExpiryDate:'D'}]; ProviderName carries
            // the issuer name.
            return "[{SubjectName:'" + cert_name + "',ProviderName:'" + providerName + "',PubKey:'" + pubKey + "',ExpiryDate:'" + cert_date + "'}]";
        } else {
            return "";
        }
    }

    @Override
    public String GetCertificateDetails(boolean isEncryptionCert) {

        int retCode = DisplayCertificates();
        // Status 1 yields only the code and error, e.g. [{returnCode:'1',Error:'msg'}], and no
        // certificate fields are read.
        if (retCode == 1) {
            String retVal = "[{returnCode:'" + Integer.toString(retCode);
            retVal += "',Error:'" + error + "'}]";
            return retVal;
        } else {
            // Any other status reads the properties of the certificate chosen in
            // DisplayCertificates.
            String cert_date = nxtCryptWrapper.ComPropertyStr("ExpiryDate");
            String cert_name = nxtCryptWrapper.ComPropertyStr("SubjectName");
            String pubKey = nxtCryptWrapper.ComPropertyStr("GetPubKey");
            String providerName = nxtCryptWrapper.ComPropertyStr("IssuerName");
            String retVal = "[{SubjectName:'" + cert_name;
            retVal += "',ProviderName:'" + providerName;
            retVal += "',PubKey:'" + pubKey;
            retVal += "',ExpiryDate:'" + cert_date;
            // The error text is included even on success, and returnCode comes last.
            retVal += "',Error:'" + error;
            retVal += "',returnCode:'" + Integer.toString(retCode) + "'}]";
            return retVal;
        }
    }

    @Override
    public String GetPubKey(boolean isEncryptionCert, int selCertIndex) {
        SetSelectedCertificate(selCertIndex);
        // Here the public key is fetched as a COM function, while GetCertificateDetails reads the
        // same name as a property.
        String strPubKey = nxtCryptWrapper.ComFunctionStr("GetPubKey");
        // An empty key means failure: the native error is shown and the object's resources are
        // released before returning an empty string.
        if (strPubKey.equals("")) {
            JOptionPane.showMessageDialog(null, nxtCryptWrapper.ComFunctionStr("NxtGetLastError"));
            nxtCryptWrapper.ComFunction("ReleaseResources");
            return "";

        }
        return strPubKey;

    }

    @Override
    public String GetPubKey(boolean isEncryptionCert) {
        int intRetStatus = DisplayCertificates();
        // Status 1 from DisplayCertificates returns an empty key without any dialog.
        if (intRetStatus == 1) {
            return "";
        } else {
            String strPubKey = nxtCryptWrapper.ComFunctionStr("GetPubKey");
            if (strPubKey.equals("")) {
                JOptionPane.showMessageDialog(null, nxtCryptWrapper.ComFunctionStr("NxtGetLastError"));
                nxtCryptWrapper.ComFunction("ReleaseResources");
                return "";

            }
            return strPubKey;
        }
    }

    //Encryption
    @Override
    public String NxtEncrypt(String strPubKey, String strData) {

        // A fresh encrypt object is made for each call, so no key carries over between calls.
        NxtCryptWrapper objEncrypt = new NxtCryptWrapper("EtNxtEncrypt.NxtEncrypt");
        if (objEncrypt == null) {
            return "";
        }
        // Any non-zero status means the public key was rejected.
        int intRetStatus = objEncrypt.ComFunctionInt("SetPubKey", strPubKey);
        if (intRetStatus != 0) {
            JOptionPane.showMessageDialog(null, objEncrypt.ComFunctionStr("NxtGetLastError"));
            objEncrypt.ComFunction("ReleaseResources");
            objEncrypt = null;
            return "";
        }

        // An empty result is the only failure signal for encryption.
        String strEncrypted = objEncrypt.ComFunctionStr("Encrypt", strData);

        if (strEncrypted.equals("")) {
            JOptionPane.showMessageDialog(null, objEncrypt.ComFunctionStr("NxtGetLastError"));
            objEncrypt.ComFunction("ReleaseResources");
            objEncrypt = null;
            return "";
        }

        return strEncrypted;

    }

    //Not implemented; always returns an empty string
    public String NxtDecrypt(String key, String strEncrypted) {
        return "";
    }

    /**
     * true yields a decrypt object and false a hash-signing object, both holding the selected
     * certificate's private-key info.
     */
    public Object NxtSetCertPvtKey(boolean isEncryption) {
        if (isEncryption) {
            return NxtSetCertPvtKey("EtNxtDecrypt.NxtDecrypt");
        } else {
            return NxtSetCertPvtKey("EtNxtSignHash.NxtSignHash");
        }
    }

    //Passes the selected certificate's private key info to a new object of the given ActiveX name
    public Object NxtSetCertPvtKey(String objName) {
        Object objPrivKeyInfo = null;
        NxtCryptWrapper obj = null;
        // Reads the certificate picked earlier through DisplayCertificates or
        // SetSelectedCertificate.
        objPrivKeyInfo = nxtCryptWrapper.ComFunctionObj("GetPrivKeyInfo");

        if (objPrivKeyInfo == null) {
            JOptionPane.showMessageDialog(null, nxtCryptWrapper.ComFunctionStr("NxtGetLastError"));
            // Clearing the certificate object on failure means a certificate must be selected
            // again before the next call.
            nxtCryptWrapper = null;
            return null;
        }

        obj = new NxtCryptWrapper(objName);
        if (obj == null) {
            nxtCryptWrapper = null;
            return null;
        }

        //Set the selected Certificate Private Key in the new object.
        int intRetStatus = obj.ComFuntionObj("SetPrivKeyInfo", objPrivKeyInfo);
        // Non-zero status means the target object refused the key info; the caller gets null.
        if (intRetStatus != 0) {
            JOptionPane.showMessageDialog(null, obj.ComFunctionStr("NxtGetLastError"));
            obj = null;
            nxtCryptWrapper = null;
            return null;
        }
        // Returned as Object so callers can hand it back to signData or NxtDecrypt, which cast it
        // to NxtCryptWrapper.
        return obj;
    }

    //Decryption
    //Lets the user pick a certificate and returns a decryption object holding its private key
    @Override
    public Object _NxtSetCertPvtKey() {
        Object objPrivKeyInfo = null;
        NxtCryptWrapper objDecrypt = null;
        int intRetStatus = DisplayCertificates();
        // Status 1 returns null with no dialog and leaves nxtCryptWrapper set.
        if (intRetStatus == 1) {
            return objDecrypt;
        } else {
            objPrivKeyInfo = nxtCryptWrapper.ComFunctionObj("GetPrivKeyInfo");

            if (objPrivKeyInfo == null) {
                JOptionPane.showMessageDialog(null, nxtCryptWrapper.ComFunctionStr("NxtGetLastError"));
                nxtCryptWrapper = null;
                return objDecrypt;
            }

            objDecrypt = new NxtCryptWrapper("EtNxtDecrypt.NxtDecrypt");
            if (objDecrypt == null) {
                nxtCryptWrapper = null;
                return objDecrypt;
            }

            //Set the selected Certificate Private Key in decryption object.
            intRetStatus = objDecrypt.ComFuntionObj("SetPrivKeyInfo", objPrivKeyInfo);

            if (intRetStatus != 0) {
                JOptionPane.showMessageDialog(null, objDecrypt.ComFunctionStr("NxtGetLastError"));
                objDecrypt = null;
                nxtCryptWrapper = null;
                return objDecrypt;
            }
        }
        return objDecrypt;
    }

    //Decryption using certificate private key
    @Override
    public String NxtDecrypt(Object objDecrypt, String strEncrypted) {
        // A ClassCastException is thrown if objDecrypt is not an NxtCryptWrapper.
        return NxtDecrypt((NxtCryptWrapper) objDecrypt, strEncrypted);
    }

    //Decryption using certificate private key
    public String NxtDecrypt(NxtCryptWrapper objDecrypt, String strEncrypted) {
        // An empty result is treated as failure; the error is shown and an empty string returned.
        String strDecrypted = objDecrypt.ComFunctionStr("Decrypt", strEncrypted);
        if (strDecrypted.equals("")) {
            JOptionPane.showMessageDialog(null, objDecrypt.ComFunctionStr("NxtGetLastError"));
            objDecrypt.ComFunction("NxtGetLastError");
            objDecrypt = null;
            return "";
        }
        return strDecrypted;

    }

    public Object NxtSetCertPvtKey() {
        // Uses the sign-hash object name, the same as NxtSetCertPvtKey(false).
        return NxtSetCertPvtKey("EtNxtSignHash.NxtSignHash");
    }

    @Override
    public String signData(Object objSign, String pubKey, String dataToSign) {
        NxtCryptWrapper obj = (NxtCryptWrapper) objSign;
        // The native SignHash takes the data first and the public key second, the reverse of this
        // method's parameters.
        String output = obj.ComFunctionStr("SignHash", dataToSign, pubKey);
        if (output == null || output.isEmpty()) {
            JOptionPane.showMessageDialog(null, obj.ComFunctionStr("NxtGetLastError"));
            obj.ComFunction("ReleaseResources");
        }
        // The failed value, null or empty, is still returned, so callers must check it themselves.
        return output;
    }

    @Override
    public String verifySignedData(String pubKey, Map dataToSign) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    //Each entry of keys is "user,certificatePublicKey"; returns "user,pubKey,encryptedPrivKey" entries joined by '#'
    @Override
    public String generateKeyPair(String[] keys) {
        // Constructing the manager generates the key pair and reads both keys into memory before
        // anything else here runs.
        KeyPairManager keyPairGenObj = KeyManager();
        // The keys are read; their files, the private key's among them, go.
        keyPairGenObj.ReleaseResources();

        // The same generated public key is paired with every user's encrypted private key.
        String KP_pub_key = keyPairGenObj.GetPublicKey();
        String KP_pvt_keys = "";
        for (int i = 0; i < keys.length; i++) {
            // "u1,PK1" splits into user u1 and certificate key PK1; any fields after the second
            // are ignored.
            String[] key_user_arr = (keys[i].split(","));
            // An entry such as "u1," splits into a single element, because split drops trailing
            // empty strings, so it fails here.
            if (key_user_arr.length < 2 || key_user_arr[0].isEmpty() || key_user_arr[1].isEmpty()) {
                JOptionPane.showConfirmDialog(null, "Tender Release Failed: Committee certificate details not found");
                return null;
            }

            // Encrypts the generated private key with this user's certificate public key.
            String key = keyPairGenObj.GetEncryptedPrivateKey(key_user_arr[1]);
            if (key.isEmpty() || KP_pub_key.isEmpty()) {
                JOptionPane.showConfirmDialog(null, "Tender Release Failed: Tender key encryption failed");
                return null;
            }

            // Two entries give "u1,PUB,E1#u2,PUB,E2", with no '#' after the last entry.
            KP_pvt_keys += key_user_arr[0] + ',' + KP_pub_key + ',' + key;
            if (i < (keys.length - 1)) {
                KP_pvt_keys += "#";
            }


        }

        // An empty keys array returns an empty string, not null.
        return KP_pvt_keys;
    }

    /**
     * Returns null when the native library is not loaded.
     */
    public NxtCryptWrapper ActiveXObject(String activeXObjectName) {
        if (loadNativeLib == true) {
            return new NxtCryptWrapper(activeXObjectName);
        }
        return null;
    }

    //Generates the keyPair
    public KeyPairManager KeyManager() {
        // Returns null when the native library is not loaded; generateKeyPair then calls on that
        // null.
        if (loadNativeLib == true) {
            return new KeyPairManager(true);
        }
        return null;
    }

    @Override
    public String EncryptDataUsingLocalKey(String dataToEncrypt, String keyForEncryption) {
        if (loadNativeLib == true) {
            try {
                // false skips key generation; the manager only encrypts the given data with the
                // given key.
                KeyPairManager kpMgr = new KeyPairManager(false);
                return kpMgr.EncryptDataUsingKey(dataToEncrypt, keyForEncryption);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, e.getMessage());
                // Any exception shows its message and a second dialog, and the method returns
                // null.
                JOptionPane.showMessageDialog(null, "Failed to initialize applet library");
            }
        }
        return null;
    }

    //whether the native library may be used
    public boolean getLoadNativeLib() {
        return loadNativeLib;
    }

    /*
     * This class Generates the public key and private key.
     * Encrypts the private key using a public key.
     * Encrypts data with a supplied key.
     */
    public class KeyPairManager {

        /**
         * Both stay empty if the constructor stops early; EncryptDataUsingKey overwrites them with
         * caller values.
         */
        private String publicKey = "";
        private String privateKey = "";
        /**
         * Empty until the constructor builds them inside a new temp directory.
         */
        String publicKeyFileLocation = "";
        String privateKeyFileLocation = "";

        KeyPairManager(boolean generateKeys) {
            // Data-only managers make no temp directory or key files.
            if (generateKeys == false) {
                //only used to encrypt data
                return;

            }
            try {
                // The directory name starts with "keys"; both key files are placed in it so
                // ReleaseResources can remove it afterwards.
                Path keyDirectory = Files.createTempDirectory("keys");
                publicKeyFileLocation = keyDirectory.toString() + File.separator + "publicKey.b64";
                privateKeyFileLocation = keyDirectory.toString() + File.separator + "privateKey.b64";
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage());
                return;
            }
            NxtCryptWrapper objKeyGen = new NxtCryptWrapper("EtNxtKeyGenerator.NxtKeyGenerator");
            // A failed step shows the error and stops; the keys then stay empty.
            int intRetStatus = objKeyGen.ComIntFunction("GenerateKeys", 100);
            // Any non-zero status stops the constructor with the error shown and the object's
            // resources released.
            if (intRetStatus != 0) {
                JOptionPane.showMessageDialog(null, objKeyGen.ComFunctionStr("NxtGetLastError"));
                objKeyGen.ComFunction("ReleaseResources");
                return;
            }


            // The public key is exported to a file and read back from disk further down.
            intRetStatus = objKeyGen.ComFunctionInt("ExportPubKey", publicKeyFileLocation);
            if (intRetStatus != 0) {
                JOptionPane.showMessageDialog(null, objKeyGen.ComFunctionStr("NxtGetLastError"));
                objKeyGen.ComFunction("ReleaseResources");
                return;
            }

            intRetStatus = objKeyGen.ComFunctionInt("ExportPrivKey", privateKeyFileLocation);
            if (intRetStatus != 0) {
                JOptionPane.showMessageDialog(null, objKeyGen.ComFunctionStr("NxtGetLastError"));
                objKeyGen.ComFunction("ReleaseResources");
                return;
            }


            // Released only after both exports succeed.
            objKeyGen.ComFunction("ReleaseResources");

            // The exported files stay on disk after the native object is released; only
            // ReleaseResources removes them, as generateKeyPair does.
            publicKey = ReadFile(publicKeyFileLocation);
            privateKey = ReadFile(privateKeyFileLocation);
        }

        /*
         * To Encrypt the data locally using the key provided
         */
        public String EncryptDataUsingKey(String dataToEncrypt, String keyForEncryption) {
            // The data to encrypt is put in the privateKey slot, because GetEncryptedPrivateKey
            // encrypts whatever that field holds.
            publicKey = keyForEncryption;
            privateKey = dataToEncrypt;

            // Encrypts the caller's data with the caller's key through the same path used for
            // private keys.
            return GetEncryptedPrivateKey(keyForEncryption);
        }

        public String GetPublicKey() {
            return this.publicKey;
        }

        /**
         *
         * @param certPubKey
         * @return the encrypted private key using public key
         */
        public String GetEncryptedPrivateKey(String certPubKey) {
            String strEncryptedKey = "";
            // A new encrypt object per call, so each certificate key is set on a clean object.
            NxtCryptWrapper objEncrypt = new NxtCryptWrapper("EtNxtEncrypt.NxtEncrypt");
            if (objEncrypt == null) {
                JOptionPane.showMessageDialog(null, objEncrypt.ComFunctionStr("NxtGetLastError"));
                return "";
            }

            int intRetStatus = objEncrypt.ComFunctionInt("SetPubKey", certPubKey);
            if (intRetStatus != 0) {
                JOptionPane.showMessageDialog(null, objEncrypt.ComFunctionStr("NxtGetLastError"));
                objEncrypt.ComFunction("ReleaseResources");
                return "";

            }

            // Encrypts the in-memory private key read by the constructor, or the data set by
            // EncryptDataUsingKey.
            strEncryptedKey = objEncrypt.ComFunctionStr("Encrypt", privateKey);


            if (strEncryptedKey.isEmpty()) {
                JOptionPane.showMessageDialog(null, objEncrypt.ComFunctionStr("NxtGetLastError"));
                objEncrypt.ComFunction("ReleaseResources");
                return "";

            }

            return strEncryptedKey;
        }

        /**
         * File reading utility; joins the lines without separators
         */
        private String ReadFile(String filePath) {
            BufferedReader br = null;
            try {
                // A missing file shows the message and yields an empty string.
                br = new BufferedReader(new FileReader(filePath));
            } catch (FileNotFoundException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage());
                return "";
            }
            try {
                StringBuilder sb = new StringBuilder();

                // Lines are appended without separators, so a file of "AB" and "CD" lines gives
                // "ABCD".
                String line = br.readLine();

                while (line != null) {
                    sb.append(line);

                    line = br.readLine();
                }
                return sb.toString();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage());
            } finally {
                try {
                    br.close();
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(null, ex.getMessage());
                }
            }
            // Reached only after a read error, so the caller gets null rather than an empty
            // string.
            return null;
        }

        /*
         * File write utility
         */
        boolean WriteFile(String filePath, String content) {
            // The path and content are kept in the shared static fields before anything is
            // written.
            writtenFilePath = filePath;
            writtenContent = content;
            File file = new File(writtenFilePath);

            // if file doesnt exists, then create it
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(null, ex.getMessage());
                    return false;
                }
            }

            FileWriter fw = null;
            try {
                // FileWriter without append mode replaces any existing content.
                fw = new FileWriter(file.getAbsoluteFile());
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage());
                return false;
            }
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                bw.write(writtenContent);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage());
                return false;
            }
            try {
                bw.close();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage());
                return false;
            }

            return true;

        }

        private boolean DeleteFile(String filePath) {
            try {
                File file = new File(filePath);

                // File.delete returns false when the file is absent or cannot be removed.
                if (file.delete()) {
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, e.getMessage());
                return false;
            }
        }

        /*
         * Deletes the temporary key files.
         */
        void ReleaseResources() {
            // The private key file is tried only after the public key file is deleted; either
            // failure shows the same message.
            if (DeleteFile(publicKeyFileLocation)) {
                if (!DeleteFile(privateKeyFileLocation)) {
                    JOptionPane.showMessageDialog(null, "Error in releasing hard disk resources");
                } else {
                    File keyDirectory = new File(privateKeyFileLocation).getParentFile();
                    if (keyDirectory != null) {
                        // File.delete removes a directory only when it is empty, so this succeeds
                        // only once both key files are gone.
                        keyDirectory.delete();
                    }
                }

            } else {
                JOptionPane.showMessageDialog(null, "Error in releasing hard disk resources");
            }
        }
    }

    private boolean checkInXML(String vid, String pid) {
        return false;
    }

    public String getEtokenInfo() {
        String returnStr = "";

        final Context context = new Context();

        // The failure code is carried in the unchecked LibUsbException, which propagates to the
        // caller.
        int result = LibUsb.init(context);
        if (result != LibUsb.SUCCESS) {
            throw new LibUsbException("Unable to initialize libusb.", result);
        }

        // Read the USB device list
        final DeviceList list = new DeviceList();
        // The list comes from the context made above.
        result = LibUsb.getDeviceList(context, list);
        // A negative result is an error; otherwise it is the number of devices in the list.
        if (result < 0) {
            throw new LibUsbException("Unable to get device list", result);
        }

        try {
            // Collect "vid:pid" of every device, skipping vendor ids starting with ffff
            for (Device device : list) {

                // Any device whose descriptor cannot be read aborts the scan with an exception,
                // after the finally block frees the list.
                final DeviceDescriptor descriptor = new DeviceDescriptor();
                result = LibUsb.getDeviceDescriptor(device, descriptor);
                if (result != LibUsb.SUCCESS) {
                    throw new LibUsbException("Unable to read device descriptor", result);
                }
                // Prints the product id as a signed decimal, unlike the hex ids used in the
                // result.
                System.out.println(Integer.toHexString(descriptor.idVendor()) + " " + descriptor.idProduct());
                String vid = Integer.toHexString(descriptor.idVendor());
                // Masking turns the signed short back into its unsigned value, e.g. product 0x8001
                // gives "8001" instead of "ffff8001".
                String pid = Integer.toHexString(descriptor.idProduct() & 0xffff);
                // idVendor() is a short, so vendor ids of 0x8000 and above sign-extend, e.g.
                // 0x8086 gives "ffff8086"; only those are skipped.
                if(vid.startsWith("ffff")){
                    continue;
                }
                // Hex has no leading zeros, so vendor 0x0529 with product 0x0620 adds "529:620",
                // and entries are comma-joined without a trailing comma.
                if (!returnStr.isEmpty()) {
                    returnStr += "," + vid + ":" + pid;
                } else {
                    returnStr += vid + ":" + pid;
                }

            }
        } finally {
            // Ensure the allocated device list is freed, and the context with it
            LibUsb.freeDeviceList(list, true);
            // Runs even when a descriptor read throws, so the context is closed on both paths.
            LibUsb.exit(context);
        }

        return returnStr;
    }

    @Override
    public String AddHash(String data) {
        // The first call creates the hash object; later AddHash calls keep feeding it until
        // GetHash, and the selected certificate's object stays as it is.
        if (loadNativeLib == true && hashWrapper == null) {
            // The object is made only while none exists, and only when the native library is
            // loaded.
            hashWrapper = new NxtCryptWrapper("EtNxtHash.NxtHash");
        }
        return hashWrapper.ComFunctionStr("AddHashData", data);
    }

    @Override
    public String GetHash() {
        // Needs an earlier AddHash call, which creates the hash object; the next AddHash
        // starts a new one.
        String hash = hashWrapper.ComFunctionStr("Hash");
        // Dropping the object ends this hash, so later data is not mixed into it.
        hashWrapper = null;
        return hash;
    }

    //Sets the selected certificate
    @Override
    public int SetSelectedCertificate(int index) {
        
        // When loadNativeLib is false the existing nxtCryptWrapper is reused.
        if (loadNativeLib == true) {
            // Each selection starts from a fresh certificate object.
            nxtCryptWrapper = new NxtCryptWrapper("EtNxtCertificateKeys.NxtCertificateKeys");
        }
        // The certificate list is fetched on the new object, and its reply discarded, before the
        // index is set.
        nxtCryptWrapper.ComFunctionStr("GetCertificateStr");
        String retVal = nxtCryptWrapper.ComFunctionStr("SetSelCertIndex", Integer.toString(index));
        // The native reply must be numeric; anything else throws NumberFormatException.
        return Integer.parseInt(retVal);
        
    }    

    //index is ignored
    @Override
    public Object _NxtSetCertPvtKey(int index) {
        // Goes through DisplayCertificates exactly as the no-argument form does.
        return _NxtSetCertPvtKey();
    }
}
