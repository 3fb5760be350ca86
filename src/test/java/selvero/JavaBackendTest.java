/*
 * Sends each job as a JSON request with ns, type and data to ClientManager.processRequest, with
 * the backend set to java. It checks the parsed answer against keys read straight from the PKCS#12
 * store named by nxt.keystore. CppBackendTest also uses its static helpers, so changing them
 * changes both suites.
 */
package selvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the Java backend, through ClientManager as Main hands each request to it, on the
 * certificates of stubs/etoken/token.p12.
 */
public class JavaBackendTest {

    private static KeyStore token;

    @BeforeClass
    public static void selectJavaBackend() throws Exception {
        ClientManager.cryptoType = "java";
        token = token();
    }

    /** The certificate store that nxt.keystore names. */
    static KeyStore token() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A new store is loaded on every call from the path in the nxt.keystore property.
        store.load(new FileInputStream(System.getProperty("nxt.keystore")), "123456".toCharArray());
        return store;
    }

    /**
     * A null data becomes JSON null in the request; the reply string is parsed back into a
     * JSONObject for the assertions.
     */
    static JSONObject request(String type, String data) {
        JSONObject request = new JSONObject();
        request.put("ns", "my.cryptography");
        request.put("type", type);
        request.put("data", data);
        return (JSONObject) JSONValue.parse(ClientManager.processRequest(request.toJSONString()));
    }

    static String publicKey(String alias) throws Exception {
        // This is the same Base64 of the X.509 encoding that the backends answer for pubKey, so
        // the strings can be compared directly.
        return Base64.getEncoder().encodeToString(token().getCertificate(alias).getPublicKey().getEncoded());
    }

    static String decrypt(Key key, String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // A single doFinal, so the cipher text must fit in one RSA block.
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    @Test
    public void certificatesAreListedAndSelectedByPurposeAndExpiry() {
        assertCertificatesListedAndSelected();
    }

    /** The list and selection codes that both backends give for token.p12. */
    static void assertCertificatesListedAndSelected() {
        String list = (String) request("getCertList", null).get("certList");
        assertTrue(list, list.startsWith("1. CN=Encryption Test,O=Selvero\n2. CN=Signing Test,O=Selvero\n3. CN=Expired Encryption"));
        // json-simple reads whole numbers as Long, hence the long array; the codes are checked in
        // order for certificates 1 to 5.
        long[] expected = {5, 6, 45, 46, 0};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], request("setSelectedCert", Integer.toString(i + 1)).get("returnStatus"));
        }
    }

    @Test
    public void keysAndDetailsAreThoseOfTheChosenCertificate() throws Exception {
        // certPubKey takes a 0-based index, so 0 gives 1-encryption, while 2 given to pubKey gives
        // 2-signing.
        assertEquals(publicKey("1-encryption"), request("certPubKey", "0").get("pubKey"));
        assertEquals(publicKey("2-signing"), request("pubKey", "2").get("pubKey"));
        String details = (String) request("certEncDetails", "1").get("certDetails");
        // Inside the details text the key appears with each slash written as \/, as in JSON
        // output, so the expected key is escaped the same way.
        assertTrue(details, details.contains("CN=Encryption Test") && details.contains(publicKey("1-encryption").replace("/", "\\/")));
        details = (String) request("certSignDetails", "2").get("certDetails");
        assertTrue(details, details.contains("CN=Signing Test"));
    }

    @Test
    public void encryptionIsOpenedByTheCertificatesPrivateKey() throws Exception {
        Key key = token.getKey("1-encryption", "123456".toCharArray());
        JSONObject fields = new JSONObject();
        fields.put("pubKey", publicKey("1-encryption"));
        fields.put("bid", "1000 EUR");
        // The answer holds the bid encrypted under the given public key; the matching private key
        // from the store turns it back into the plain value.
        assertEquals("1000 EUR", decrypt(key, (String) request("encrypt", fields.toJSONString()).get("bid")));
        String encrypted = (String) request("encryptDataUsingLocalKey", "tender#" + publicKey("1-encryption")).get("encryptedKey");
        assertEquals("tender", decrypt(key, encrypted));
    }

    @Test
    public void aWrongKeyIsRefused() {
        // A key that is not valid Base64 X.509 gives an empty answer object, and an empty
        // encryptedKey for the local-key job.
        assertEquals("{}", request("encrypt", "{\"pubKey\":\"bad\",\"bid\":\"1\"}").toJSONString());
        assertEquals("", request("encryptDataUsingLocalKey", "tender#wrong").get("encryptedKey"));
    }

    @Test
    public void signaturesOfTheSigningCertificateAreVerified() throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) token.getKey("2-signing", "123456".toCharArray()));
        signer.update("offer".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // Both entries carry the same signature; only the text of the changed entry differs, so
        // that entry must be rejected.
        String data = "{\"pubKey\":\"" + publicKey("2-signing") + "\",\"good\":{\"text\":\"offer\",\"signed_text\":\"" + signature
                + "\"},\"changed\":{\"text\":\"offer!\",\"signed_text\":\"" + signature + "\"}}";
        // decData holds the result for each entry as JSON text, which is parsed here again.
        JSONObject answer = (JSONObject) JSONValue.parse((String) request("veryfySignedData", data).get("decData"));
        assertEquals("TRUE", answer.get("good"));
        assertEquals("FALSE", answer.get("changed"));
    }

    @Test
    public void localKeysAreAnRsaPair() throws Exception {
        JSONObject keys = request("getLocalKeys", null);
        // Encrypting with kp_pub and opening with kp_pvt shows that the two keys form one pair.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode((String) keys.get("kp_pvt"))));
        String encrypted = (String) request("encryptDataUsingLocalKey", "local#" + keys.get("kp_pub")).get("encryptedKey");
        assertEquals("local", decrypt(key, encrypted));
    }

    @Test
    public void aTenderKeyLockedWithOneDiffieHellmanPairIsUnlockedWithTheOther() {
        JSONObject keys = request("getDHKeys", null);
        JSONObject lock = new JSONObject();
        lock.put("dh_kp1_pvt", keys.get("dh_kp1_pvt"));
        // The tender key is locked with the private key of pair 1 and the public key of pair 2,
        // and unlocked below with the other two halves; Diffie-Hellman makes both give the same
        // shared key.
        lock.put("dh_kp2_pub", keys.get("dh_kp2_pub"));
        lock.put("encryptedTenderKey", "tender key");
        lock.put("userId", "7");
        JSONObject locked = request("lockTenderKey", lock.toJSONString());
        // userId comes back unchanged beside the locked key.
        assertEquals("7", locked.get("userId"));
        JSONObject unlock = new JSONObject();
        unlock.put("dh_kp2_pvt", keys.get("dh_kp2_pvt"));
        unlock.put("dh_kp1_pub", keys.get("dh_kp1_pub"));
        unlock.put("lockedEncryptedTenderKey", locked.get("lockedEncryptedTenderKey"));
        assertEquals("tender key", request("unlockTenderKey", unlock.toJSONString()).get("unlockedEncryptedTenderKey"));
    }

    @Test
    public void networkInfoAnswersWhereTheHostHasNoHardwareAddress() {
        // Here the host name resolves to 127.0.0.1, whose interface has none.
        assertTrue(request("networkInfo", null).containsKey("ipAddress"));
    }

    @Test
    public void updatesAreNeededOnlyForANewerVersion() {
        // The number in the package name decides: update_3 needs an update and update_2 does not;
        // Update answers updated for update_2 and invalid url for update_1.
        assertEquals("true", request("IsUpdateNeeded", "http://updates.example/update_3.zip").get("UpdateNeeded"));
        assertEquals("false", request("IsUpdateNeeded", "http://updates.example/update_2.zip").get("UpdateNeeded"));
        assertEquals("updated", request("Update", "http://updates.example/update_2.zip").get("msg"));
        assertEquals("invalid url", request("Update", "http://updates.example/update_1.zip").get("msg"));
    }
}
