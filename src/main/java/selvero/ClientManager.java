/*
 * Turns JSON requests from a client into certificate, encryption, signing, key-exchange, update
 * and system-information operations, and returns each result as a JSON string. processRequest
 * parses the request, calls init to choose a CryptLib implementation from the static cryptoType,
 * and then branches on the request's type field when its namespace is my.cryptography. Each branch
 * calls either the shared lib or the key, cipher, certificate and update managers. Two pieces of
 * static state persist across requests: lib, which is reused while it reports its native library
 * as loaded, and Main.cryptoObj, a private-key handle that decrypt requests cache and several
 * other request types clear. cryptoType must be set before the first request, because init fails
 * while it is null.
 */
package selvero;

import Certificate.NXTCertificate;

import Cryptography.NXTCipher;

import LocalKeys.NXTDiffieHellmanKey;
import LocalKeys.NXTLocalKeyPair;

import Manager.NXTCertificateManager;
import Manager.NXTCryptographyManager;
import Manager.NXTLocalKeyManager;

import Notification.SystemInfo;

import UpdateManager.NxtUpdateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.swing.JOptionPane;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * All members are static, so every caller shares one crypto wrapper and one cached private-key
 * handle.
 */
public class ClientManager {

    /**
     * Built lazily by init and reused across requests. The hash branch sets it back to null after
     * a failure, so the next init builds a fresh instance.
     */
    private static CryptLib lib = null;

    /**
     * Selects the wrapper that init builds: "java" gives JavaCryptoLib, "cpp" gives WinCryptoLib,
     * and null makes init report an error and return false.
     */
    public static String cryptoType = null;

    /**
     * Returns true without rebuilding when a wrapper already exists and says its native library
     * loaded. Otherwise it constructs a new wrapper on every call, so a wrapper whose load failed
     * is retried on the next request. Returns false only when cryptoType is null or a constructor
     * throws; the message is printed, not rethrown.
     */
    public static boolean init() {

        // Both conditions are needed: an existing wrapper whose native load failed is replaced
        // rather than reused.
        if (lib != null && lib.getLoadNativeLib()) {
            return true;
        }

        try {
            // The null checks come first so that a null cryptoType reaches the explicit error
            // branch instead of throwing from equals.
            if (null != cryptoType && cryptoType.equals("java")) {
                lib = new JavaCryptoLib();
            } else if (null != cryptoType && cryptoType.equals("cpp")) {
                lib = new WinCryptoLib();
            } else if (null == cryptoType) {
                // Caught just below, which turns a missing selection into a printed message and a
                // false return.
                throw new Exception("crypto type not selected");
            }

            return true;
        } catch (Exception ex) {
            System.out.println("Error in loading crypto wrapper lib: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Expects reqString to be one JSON object with ns, type and usually data. For example,
     * {"ns":"my.cryptography","type":"getCertList"} yields {"certList":"..."}. Returns an empty
     * string when the namespace differs, the type is missing, the wrapper is not loaded and has no
     * error text, or the chosen branch sets no response.
     */
    public static String processRequest(String reqString) {
        System.out.println("Request from client recieved: " + reqString);

        // Wrapping the text in brackets makes the parser return an array whose first element is
        // the request object. For example, {"ns":"x"} becomes [{"ns":"x"}].
        Object obj = JSONValue.parse("[" + reqString + "]");
        JSONArray array = (JSONArray) obj;
        JSONObject aToken = (JSONObject) array.get(0);
        String lNS = (String) aToken.get("ns");
        String lType = (String) aToken.get("type");
        // Starts empty, so any type that matches no branch, or whose branch sets nothing, is
        // answered with an empty string.
        String lResponse = "";
        JSONObject jobj;

        // The boolean result is ignored; the check on lib.getLoadNativeLib below decides whether
        // the request proceeds.
        init();

        if (lType != null && "my.cryptography".equals(lNS)) {
            // When the native library did not load, the wrapper's error text is returned as
            // {"error":...}, or an empty string when there is none.
            if (!lib.getLoadNativeLib()) {
                String err = lib.getError();
                if (!err.isEmpty()) {
                    jobj = new JSONObject();
                    jobj.put("error", err);
                    lResponse = JSONValue.toJSONString(jobj);
                    return lResponse;
                } else {
                    return "";
                }
            } else {
                System.out.println("Crypto wrapper loaded successfully");

                // Returns the wrapper's certificate list as a single string value under certList.
                if ("getCertList".equals(lType)) {
                    String certificateList = lib.GetCertificateList();

                    jobj = new JSONObject();
                    jobj.put("certList", certificateList);
                    lResponse = JSONValue.toJSONString(jobj);
                } else if ("IsUpdateNeeded".equals(lType)) {
                    jobj = new JSONObject();
                    String data = (String) aToken.get("data");
                    if (!data.isEmpty()) {
                        int serverVersion = NxtVersion.getVersionNumberFromURL(data);
                        int installedVersion = NxtVersion.versionNumber;
                        if (installedVersion < serverVersion) {
                            jobj.put("UpdateNeeded", "true");
                        } else {
                            NxtUpdateManager mgr = new NxtUpdateManager();
                            boolean bRet = mgr.isUpdatedRecently();
                            if (bRet) {
                                jobj.put("UpdateStatus", "recentlyUpdated");
                            }
                            jobj.put("UpdateNeeded", "false");
                        }
                    }
                    lResponse = JSONValue.toJSONString(jobj);
                } else if ("Update".equals(lType)) {
                    jobj = new JSONObject();
                    String data = (String) aToken.get("data");
                    if (!data.isEmpty()) {
                        int serverVersion = NxtVersion.getVersionNumberFromURL(data);
                        int installedVersion = NxtVersion.versionNumber;
                        if (installedVersion < serverVersion) {
                            NxtUpdateManager mgr = new NxtUpdateManager(data);
                            mgr.startUpdate();
                            jobj.put("msg", "completed");
                        } else if (installedVersion == serverVersion) {
                            jobj.put("msg", "updated");
                        } else {
                            jobj.put("msg", "invalid url");
                        }
                    }
                    lResponse = JSONValue.toJSONString(jobj);
                } else if ("setSelectedCert".equals(lType)) {
                    // data must be a decimal certificate index; the wrapper's numeric result is
                    // returned as returnStatus. Empty data leaves the response empty.
                    String data = (String) aToken.get("data");
                    if (!data.isEmpty()) {
                        int index = Integer.parseInt(data);
                        int retVal = lib.SetSelectedCertificate(index);

                        jobj = new JSONObject();
                        jobj.put("returnStatus", retVal);
                        lResponse = JSONValue.toJSONString(jobj);
                    }
                } else if ("certPubKey".equals(lType)) {
                    String data = (String) aToken.get("data");
                    if (!data.isEmpty()) {
                        int index = Integer.parseInt(data);
                        NXTCertificateManager mgr = new NXTCertificateManager();
                        NXTCertificate cert = mgr.GetSelectedCertificate(index);
                        String pubKey = cert.GetPubKey();
                        jobj = new JSONObject();
                        jobj.put("pubKey", pubKey);
                        lResponse = JSONValue.toJSONString(jobj);
                    }
                } else if ("etokenDetails".equals(lType)) {
                    JSONObject retObj = new JSONObject();
                    retObj.put("etokenDetails", lib.getEtokenInfo());
                    lResponse = JSONValue.toJSONString(retObj);
                } else if ("resetCryptoObj".equals(lType)) {
                    Main.cryptoObj = null;
                } else if ("pubKey".equals(lType)) {

                    String data = (String) aToken.get("data");
                    if (data != null && !data.isEmpty()) {
                        int index = Integer.parseInt(data);
                        String pubKey = lib.GetPubKey(true, index);
                        jobj = new JSONObject();
                        jobj.put("pubKey", pubKey);
                        lResponse = JSONValue.toJSONString(jobj);
                    } else {
                        String pubKey = lib.GetPubKey(true);
                        jobj = new JSONObject();
                        jobj.put("pubKey", pubKey);
                        lResponse = JSONValue.toJSONString(jobj);
                    }
                } else if ("hash".equals(lType)) {
                    JSONParser parser = new JSONParser();
                    ContainerFactory containerFactory = new ContainerFactory() {
                        public List creatArrayContainer() {
                            return new LinkedList();
                        }

                        // A LinkedHashMap keeps the keys in document order, which fixes the order
                        // in which values are added to the hash.
                        public Map createObjectContainer() {
                            return new LinkedHashMap();
                        }
                    };

                    JSONObject jobjRet = new JSONObject();
                    try {
                        String jsonText = (String) aToken.get("data");
                        Map json = (Map) parser.parse(jsonText, containerFactory);
                        Iterator iter = json.entrySet().iterator();
                        System.out.println("==iterate result==");
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            System.out.println(entry.getKey() + "=>" + entry.getValue());
                            String data2Hash = (String) entry.getValue();
                            String retCode = lib.AddHash(data2Hash);
                            // Any return code other than "0" stops the loop and reports an error
                            // instead of a hash.
                            if (!retCode.equals("0")) {
                                jobjRet.put("Error", "Hash generation failed.");
                                // Discarding the wrapper skips GetHash below and makes the next
                                // init build a new one.
                                lib = null;
                                break;
                            }
                        }

                        if (lib != null) {
                            jobjRet.put("hash", lib.GetHash());
                        }
                        System.out.println("==toJSONString()==");
                        System.out.println(JSONValue.toJSONString(jobjRet));
                        lResponse = JSONValue.toJSONString(jobjRet);
                    } catch (ParseException pe) {
                        System.out.println(pe);
                    }
                } else if ("encrypt".equals(lType)) {
                    String data = (String) aToken.get("data");
                    Object strObj = JSONValue.parse("[" + data + "]");
                    JSONArray encArr = (JSONArray) strObj;
                    JSONObject encObj = (JSONObject) encArr.get(0);

                    JSONObject jobjRet = new JSONObject();
                    String pubKey = (String) encObj.get("pubKey");
                    // An empty key shows a dialog on the local desktop and ends the request with
                    // an empty response.
                    if (pubKey.isEmpty()) {
                        JOptionPane.showMessageDialog(null, "Empty public key passed. Encryption failed.");
                        return "";
                    }

                    JSONParser parser = new JSONParser();
                    ContainerFactory containerFactory = new ContainerFactory() {
                        public List creatArrayContainer() {
                            return new LinkedList();
                        }

                        public Map createObjectContainer() {
                            return new LinkedHashMap();
                        }
                    };
                    try {
                        String jsonText = (String) aToken.get("data");
                        Map json = (Map) parser.parse(jsonText, containerFactory);
                        Iterator iter = json.entrySet().iterator();
                        System.out.println("==iterate result==");
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            // The key entry is skipped so that only payload fields are encrypted
                            // and echoed back.
                            if (entry.getKey().equals("pubKey")) {
                                continue;
                            }
                            System.out.println(entry.getKey() + "=>" + entry.getValue());
                            String data2Enc = (String) entry.getValue();
                            String encStr = lib.NxtEncrypt(pubKey, data2Enc);
                            // Fields whose encryption yields an empty string are left out of the
                            // response rather than failing the request.
                            if (!encStr.isEmpty()) {
                                jobjRet.put(entry.getKey(), encStr);
                            }
                        }
                        System.out.println("==toJSONString()==");
                        System.out.println(JSONValue.toJSONString(jobjRet));
                        lResponse = JSONValue.toJSONString(jobjRet);
                    } catch (ParseException pe) {
                        System.out.println(pe);
                    }
                } else if ("decrypt".equals(lType) || "_decrypt".equals(lType)) {
                    String data = (String) aToken.get("data");

                    if (Main.cryptoObj == null) {
                        if (!data.isEmpty()) {
                            Object strObj = JSONValue.parse("[" + data + "]");
                            JSONArray encArr = (JSONArray) strObj;
                            JSONObject encObj = (JSONObject) encArr.get(0);

                            String indexStr = (String) encObj.get("index");
                            // With an index, "_decrypt" still uses the fixed-name lookup while
                            // "decrypt" selects the certificate by index. Without an index, or
                            // with empty data, both use the fixed-name lookup.
                            if (indexStr != null) {
                                int index = Integer.parseInt(indexStr);
                                if ("_decrypt".equals(lType)) {
                                    Main.cryptoObj = lib.NxtSetCertPvtKey("EtNxtDecrypt.NxtDecrypt");
                                } else {
                                    Main.cryptoObj = lib._NxtSetCertPvtKey(index);
                                }
                            } else {
                                Main.cryptoObj = lib.NxtSetCertPvtKey("EtNxtDecrypt.NxtDecrypt");
                            }
                        } else {
                            Main.cryptoObj = lib.NxtSetCertPvtKey("EtNxtDecrypt.NxtDecrypt");
                        }
                        // A failed key acquisition ends the request with an empty response and
                        // leaves nothing cached, so the next decrypt tries again.
                        if (Main.cryptoObj == null) {
                            return "";
                        }
                    }

                    JSONObject jobjRet = new JSONObject();

                    JSONParser parser = new JSONParser();
                    ContainerFactory containerFactory = new ContainerFactory() {
                        public List creatArrayContainer() {
                            return new LinkedList();
                        }

                        public Map createObjectContainer() {
                            return new LinkedHashMap();
                        }
                    };
                    try {
                        String jsonText = (String) aToken.get("data");
                        Map json = (Map) parser.parse(jsonText, containerFactory);
                        Iterator iter = json.entrySet().iterator();
                        System.out.println("==iterate result==");
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            System.out.println(entry.getKey() + "=>" + entry.getValue());
                            String key = (String) entry.getKey();
                            // index and status are control fields, not ciphertexts; they are
                            // matched case-insensitively and skipped.
                            if (key.equalsIgnoreCase("index") || key.equalsIgnoreCase("status")) {
                                continue;
                            }
                            String data2Dec = (String) entry.getValue();
                            String decData = lib.NxtDecrypt(Main.cryptoObj, data2Dec);
                            // One failed field aborts the whole request with an empty response,
                            // but the cached handle is kept.
                            if (decData.isEmpty()) {
                                return "";
                            }
                            jobjRet.put(key, decData);
                        }
                        System.out.println("==toJSONString()==");
                        System.out.println(jobjRet.keySet());
                        // The decrypted map is serialized to a string before being stored, so the
                        // client must parse decData a second time. For example:
                        // {"decData":"{\"f1\":\"plain\"}","etokenDetails":...}.
                        JSONObject retObj = new JSONObject();

                        if (Main.cryptoObj != null) {
                            retObj.put("etokenDetails", lib.getEtokenInfo());
                        }
                        retObj.put("decData", JSONValue.toJSONString(jobjRet));
                        lResponse = JSONValue.toJSONString(retObj);

                    } catch (ParseException pe) {
                        System.out.println(pe);
                        // Clearing the handle here means the next decrypt acquires a new key.
                        Main.cryptoObj = null;
                    }
                } else if ("certEncDetails".equals(lType)) {
                    Main.cryptoObj = null;
                    String data = (String) aToken.get("data");

                    String cerDet = "";
                    if (data != null && !data.isEmpty()) {
                        int index = Integer.parseInt(data);
                        cerDet = lib.GetCertificateDetails(true, index);
                    } else {
                        cerDet = lib.GetCertificateDetails(true);
                    }
                    JSONObject retObj = new JSONObject();
                    retObj.put("certDetails", cerDet);
                    retObj.put("etokenDetails", lib.getEtokenInfo());
                    lResponse = JSONValue.toJSONString(retObj);
                } else if ("certSignDetails".equals(lType)) {
                    Main.cryptoObj = null;

                    String data = (String) aToken.get("data");

                    String cerDet = "";
                    if (data != null && !data.isEmpty()) {
                        int index = Integer.parseInt(data);
                        cerDet = lib.GetCertificateDetails(false, index);
                    } else {
                        cerDet = lib.GetCertificateDetails(false);
                    }
                    JSONObject retObj = new JSONObject();
                    retObj.put("certDetails", cerDet);
                    retObj.put("etokenDetails", lib.getEtokenInfo());
                    lResponse = JSONValue.toJSONString(retObj);
                } else if ("generateTenderKeyPair".equals(lType)) {
                    String data = (String) aToken.get("data");
                    String keyArr[] = data.split("#");

                    String KPKeys = lib.generateKeyPair(keyArr);
                    JSONObject retObj = new JSONObject();
                    retObj.put("KPKeys", KPKeys);
                    lResponse = JSONValue.toJSONString(retObj);
                } else if ("encryptDataUsingLocalKey".equals(lType)) {
                    String data = (String) aToken.get("data");
                    String keyArr[] = data.split("#");
                    String encKey = lib.EncryptDataUsingLocalKey(keyArr[0], keyArr[1]);
                    JSONObject retObj = new JSONObject();
                    retObj.put("encryptedKey", encKey);
                    lResponse = JSONValue.toJSONString(retObj);

                } else if ("machineInfo".equals(lType)) {
                    JSONObject machineInfo = SystemInfo.getSystemInfo();
                    lResponse = JSONValue.toJSONString(machineInfo);
                } else if ("networkInfo".equals(lType)) {
                    JSONObject networkInfo = SystemInfo.getNetworkInfo();
                    lResponse = JSONValue.toJSONString(networkInfo);
                } else if ("signData".equals(lType)) {
                    String data = (String) aToken.get("data");
                    Object strObj = JSONValue.parse("[" + data + "]");

                    JSONArray dataArr = (JSONArray) strObj;
                    JSONObject dataObj = (JSONObject) dataArr.get(0);
                    String pubKey = (String) dataObj.get("pubKey");
                    String dataToSign = (String) dataObj.get("dataToSign");

                    System.out.println("==toJSONString()==");
                    System.out.println(data);
                    Object tempObj = lib.NxtSetCertPvtKey("EtNxtSignHash.NxtSignHash");
                    String signData = lib.signData(tempObj, pubKey, dataToSign);
                    JSONObject retObj = new JSONObject();
                    retObj.put("signData", JSONValue.toJSONString(signData));
                    lResponse = JSONValue.toJSONString(retObj);
                } else if ("veryfySignedData".equals(lType)) {
                    JSONObject jobjRet = new JSONObject();

                    JSONParser parser = new JSONParser();
                    ContainerFactory containerFactory = new ContainerFactory() {
                        public List creatArrayContainer() {
                            return new LinkedList();
                        }

                        public Map createObjectContainer() {
                            return new LinkedHashMap();
                        }
                    };
                    try {
                        String jsonText = (String) aToken.get("data");
                        Map json = (Map) parser.parse(jsonText, containerFactory);
                        String pubKey = (String) json.get("pubKey");
                        Iterator iter = json.entrySet().iterator();
                        System.out.println("==iterate result==");
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            System.out.println(entry.getKey() + "=>" + entry.getValue());
                            String key = (String) entry.getKey();
                            if (entry.getKey().equals("pubKey")) {
                                continue;
                            }
                            // Every field other than pubKey must hold a JSON object, since its
                            // value is cast to a Map.
                            Map dataToSign = (Map) entry.getValue();
                            String signData = lib.verifySignedData(pubKey, dataToSign);
                            if (signData.isEmpty()) {
                                return "";
                            }
                            jobjRet.put(key, signData);
                        }
                        System.out.println("==toJSONString()==");
                        System.out.println(JSONValue.toJSONString(jobjRet));
                        JSONObject retObj = new JSONObject();
                        retObj.put("decData", JSONValue.toJSONString(jobjRet));
                        lResponse = JSONValue.toJSONString(retObj);

                    } catch (ParseException pe) {
                        System.out.println(pe);
                    }
                } else if ("getLocalKeys".equals(lType)) {
                    NXTLocalKeyManager mgr = new NXTLocalKeyManager();
                    NXTLocalKeyPair localKeyManager = mgr.getLocalKeyManager();

                    try {
                        localKeyManager.generateKeyPair();

                        String kp_pub = localKeyManager.getPublicKey();
                        String kp_pvt = localKeyManager.getPrivateKey();

                        JSONObject retObj = new JSONObject();
                        retObj.put("kp_pub", kp_pub);
                        retObj.put("kp_pvt", kp_pvt);
                        lResponse = JSONValue.toJSONString(retObj);
                    } catch (NoSuchProviderException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }

                } else if ("getDHKeys".equals(lType)) {
                    NXTLocalKeyManager mgr = new NXTLocalKeyManager();
                    NXTDiffieHellmanKey dhkey = mgr.getDHKeyManager();

                    try {
                        //generate key for user1
                        dhkey.generateKeyPair();
                        // The first pair must be read before the next call, because the same dhkey
                        // object then holds the second pair and its getters return the second
                        // pair's values.
                        String dh_kp1_pub = dhkey.getPublicKey();
                        String dh_kp1_pvt = dhkey.getPrivateKey();


                        dhkey.generateSecondaryDHKeyPair(dh_kp1_pub);

                        String dh_kp2_pub = dhkey.getPublicKey();
                        String dh_kp2_pvt = dhkey.getPrivateKey();

                        JSONObject retObj = new JSONObject();
                        retObj.put("dh_kp1_pub", dh_kp1_pub);
                        retObj.put("dh_kp1_pvt", dh_kp1_pvt);

                        retObj.put("dh_kp2_pub", dh_kp2_pub);
                        retObj.put("dh_kp2_pvt", dh_kp2_pvt);

                        lResponse = JSONValue.toJSONString(retObj);

                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidAlgorithmParameterException e) {
                        e.printStackTrace();
                    } catch (InvalidParameterSpecException e) {
                        e.printStackTrace();
                    } catch (InvalidKeySpecException e) {
                        e.printStackTrace();
                    }

                } else if ("lockTenderKey".equals(lType)) {
                    try {
                        JSONParser parser = new JSONParser();
                        ContainerFactory containerFactory = new ContainerFactory() {
                            public List creatArrayContainer() {
                                return new LinkedList();
                            }

                            public Map createObjectContainer() {
                                return new LinkedHashMap();
                            }
                        };
                        String jsonText = (String) aToken.get("data");
                        Map json = (Map) parser.parse(jsonText, containerFactory);

                        NXTLocalKeyManager mgr = new NXTLocalKeyManager();
                        NXTDiffieHellmanKey dhkey = mgr.getDHKeyManager();

                        NXTCipher cipher = new NXTCryptographyManager().getCipherManager();

                        String dh_kp1_pvt = (String) json.get("dh_kp1_pvt");
                        String dh_kp2_pub = (String) json.get("dh_kp2_pub");
                        String encryptedTenderKey = (String) json.get("encryptedTenderKey");
                        String userId = (String) json.get("userId");

                        // Both keys must be set before getSharedKey is called, because the shared
                        // key is read from them.
                        dhkey.setPrivateKey(dh_kp1_pvt);
                        dhkey.setPublicKey(dh_kp2_pub);

                        SecretKey lockKey = dhkey.getSharedKey();
                        String lockedEncryptedTenderKey = cipher.Encrypt(lockKey, encryptedTenderKey);

                        JSONObject retObj = new JSONObject();
                        retObj.put("lockedEncryptedTenderKey", lockedEncryptedTenderKey);
                        retObj.put("userId", userId);
                        lResponse = JSONValue.toJSONString(retObj);


                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidParameterSpecException e) {
                        e.printStackTrace();
                    } catch (InvalidKeySpecException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (NoSuchProviderException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                } else if ("unlockTenderKey".equals(lType)) {
                    try {
                        JSONParser parser = new JSONParser();
                        ContainerFactory containerFactory = new ContainerFactory() {
                            public List creatArrayContainer() {
                                return new LinkedList();
                            }

                            public Map createObjectContainer() {
                                return new LinkedHashMap();
                            }
                        };
                        String jsonText = (String) aToken.get("data");
                        Map json = (Map) parser.parse(jsonText, containerFactory);

                        NXTLocalKeyManager mgr = new NXTLocalKeyManager();
                        NXTDiffieHellmanKey dhkey = mgr.getDHKeyManager();
                        NXTCipher cipher = new NXTCryptographyManager().getCipherManager();

                        String dh_kp2_pvt = (String) json.get("dh_kp2_pvt");
                        String dh_kp1_pub = (String) json.get("dh_kp1_pub");
                        String lockedEncryptedTenderKey = (String) json.get("lockedEncryptedTenderKey");

                        dhkey.setPrivateKey(dh_kp2_pvt);
                        dhkey.setPublicKey(dh_kp1_pub);

                        SecretKey unlockKey = dhkey.getSharedKey();
                        String unlockedEncryptedTenderKey = cipher.Decrypt(unlockKey, lockedEncryptedTenderKey);

                        JSONObject retObj = new JSONObject();
                        retObj.put("unlockedEncryptedTenderKey", unlockedEncryptedTenderKey);
                        lResponse = JSONValue.toJSONString(retObj);


                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidKeySpecException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (NoSuchProviderException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                }
            }
        }
        // Holds the last value set by the chosen branch, or an empty string when none was set.
        return lResponse;
    }

    /**
     * Looks for nxtCrypto.config beside the code location, then in the system temporary directory.
     * It reads the number after "update_" on the file's first line. Returns 0 when neither file
     * exists, when the marker is absent, or when any exception occurs.
     */
    private static int getInstalledVersion() {
        try {
            // The code-source location is URL-encoded, so it is decoded before use; for example,
            // %20 becomes a space.
            String path = ClientManager.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            path = URLDecoder.decode(path, "UTF-8");
            Logger.getLogger(NxtUpdateManager.class.getName()).log(Level.SEVERE, null, "Path : " + path);
            int index = path.lastIndexOf("/");
            // Drops the first character and everything from the last slash onward, leaving the
            // containing folder. For example, /C:/app/nxt.jar becomes C:/app.
            String currPath = path.substring(1, index);
            String verFilePath = currPath + File.separator + "nxtCrypto.config";
            File file = new File(verFilePath);
            if (!file.exists()) {
                String tempDir = System.getProperty("java.io.tmpdir");
                verFilePath = tempDir + File.separator + "nxtCrypto.config";
                file = new File(verFilePath);
                if (!file.exists()) {
                    return 0;
                }
            }

            FileInputStream fs = new FileInputStream(verFilePath);
            BufferedReader br = new BufferedReader(new InputStreamReader(fs));

            // Only the first line is read, so the marker must appear there.
            String versionStr = br.readLine();
            br.close();
            fs.close();

            // For example, "update_ 12 " splits into "" and " 12 "; removing whitespace leaves
            // "12", which parses to 12.
            String[] splittedStr = versionStr.split("update_");
            if (splittedStr.length <= 1) {
                return 0;
            }

            String version = splittedStr[1];
            version = version.replaceAll("\\s", ""); //remove all whitespace characters
            return Integer.parseInt(version);

        } catch (Exception e) {
            System.out.println(e);
        }

        return 0;
    }

}
