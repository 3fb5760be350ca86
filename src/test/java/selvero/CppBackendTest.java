/*
 * Sends requests through ClientManager.processRequest with the backend set to cpp, reusing the
 * helpers of JavaBackendTest and reading private keys from the same PKCS#12 store to check the
 * answers. The etoken.picker property steers which certificate is taken when a request names none.
 * Several tests depend on request order: setSelectedCert chooses a certificate, and resetCryptoObj
 * drops the kept decryption object before the next decryption.
 */
package selvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static selvero.JavaBackendTest.publicKey;
import static selvero.JavaBackendTest.request;

import java.awt.HeadlessException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the default backend, WinCryptoLib over jacob, through ClientManager as Main hands
 * each request to it; off Windows the eToken stand-in answers on stubs/etoken/token.p12.
 */
public class CppBackendTest {

    private static KeyStore token;

    @BeforeClass
    public static void selectCppBackend() throws Exception {
        // ClientManager.cryptoType is static, so it must be set before any request of this class;
        // JavaBackendTest sets it to java in the same way.
        ClientManager.cryptoType = "cpp";
        token = JavaBackendTest.token();
    }

    @After
    public void resetPicker() {
        // Without this, a picker choice such as cancel would carry into the next test.
        System.clearProperty("etoken.picker");
    }

    private static String encrypt(String alias, String field, String text) throws Exception {
        // The JSON is built by concatenation, so the text must hold no quote or backslash; the
        // answer carries the cipher text under the same field name.
        return (String) request("encrypt", "{\"pubKey\":\"" + publicKey(alias) + "\",\"" + field + "\":\"" + text + "\"}").get(field);
    }

    private static String decData(JSONObject answer) {
        return (String) answer.get("decData");
    }

    @Test
    public void certificatesAreListedAndSelectedOnTheToken() {
        JavaBackendTest.assertCertificatesListedAndSelected();
    }

    @Test
    public void keysAndDetailsComeByIndexOrFromThePicker() throws Exception {
        // Here an index picks the certificate directly, while null leaves the choice to the
        // picker, which takes 1-encryption when the property is unset.
        assertEquals(publicKey("2-signing"), request("pubKey", "2").get("pubKey"));
        assertEquals(publicKey("1-encryption"), request("pubKey", null).get("pubKey"));
        String details = (String) request("certSignDetails", "2").get("certDetails");
        assertTrue(details, details.startsWith("[{SubjectName:'CN=Signing Test,O=Selvero',ProviderName:'CN=Signing Test"));
        assertEquals("", request("certSignDetails", "2").get("etokenDetails"));
        System.setProperty("etoken.picker", "2");
        assertTrue(((String) request("certEncDetails", null).get("certDetails")).contains("PubKey:'" + publicKey("2-signing")));
        // With the picker set to cancel, pubKey answers an empty string and the details answer
        // carries return code 1.
        System.setProperty("etoken.picker", "cancel");
        assertEquals("", request("pubKey", null).get("pubKey"));
        assertEquals("[{returnCode:'1',Error:'Certificate selection cancelled.'}]", request("certEncDetails", null).get("certDetails"));
    }

    @Test
    public void encryptedFieldsAreDecryptedOnTheToken() throws Exception {
        request("setSelectedCert", "1");
        // The bid is sent encrypted with the public key of 1-encryption, and decData is the same
        // JSON with the plain value.
        String data = "{\"bid\":\"" + encrypt("1-encryption", "bid", "1000 EUR") + "\"}";
        assertEquals("{\"bid\":\"1000 EUR\"}", decData(request("decrypt", data)));
        // Until reset, the decryption object is kept; the picker then chooses the key.
        request("resetCryptoObj", null);
        // The index field is left out of the decrypted JSON; only the bid comes back.
        data = "{\"index\":\"1\",\"bid\":\"" + encrypt("1-encryption", "bid", "900 EUR") + "\"}";
        assertEquals("{\"bid\":\"900 EUR\"}", decData(request("decrypt", data)));
        request("resetCryptoObj", null);
        request("setSelectedCert", "1");
        assertEquals("{\"bid\":\"900 EUR\"}", decData(request("_decrypt", data)));
    }

    @Test
    public void fieldsAreHashedTogether() throws Exception {
        request("setSelectedCert", "1");
        // The expected value is the SHA-256 of the field values joined in order, "a" + "b" = "ab",
        // as lower-case hex.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("ab".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        for (int i = 0; i < 2; i++) {
            assertEquals(hex.toString(), request("hash", "{\"x\":\"a\",\"y\":\"b\"}").get("hash"));
        }
        // The certificate selected before the hash still decrypts after it.
        request("resetCryptoObj", null);
        assertEquals("{\"bid\":\"1 EUR\"}", decData(request("decrypt", "{\"bid\":\"" + encrypt("1-encryption", "bid", "1 EUR") + "\"}")));
    }

    @Test
    public void theTokensSignatureIsVerifiedByTheJavaBackend() throws Exception {
        request("setSelectedCert", "2");
        JSONObject data = new JSONObject();
        data.put("pubKey", publicKey("2-signing"));
        data.put("dataToSign", "offer");
        // The signData field holds a JSON string literal, so it is parsed once more to get the
        // Base64 signature itself.
        String signature = (String) JSONValue.parse((String) request("signData", data.toJSONString()).get("signData"));
        Map<String, String> signed = new HashMap<String, String>();
        signed.put("text", "offer");
        signed.put("signed_text", signature);
        assertEquals("TRUE", new JavaCryptoLib().verifySignedData(publicKey("2-signing"), signed));
    }

    @Test
    public void tenderKeysAreEncryptedForEachUser() throws Exception {
        File temp = new File(System.getProperty("java.io.tmpdir"));
        // Folders whose names start with keys are counted before and after, so files left behind
        // by the tender key job would fail the last assertion.
        int keyFolders = temp.list((folder, name) -> name.startsWith("keys")).length;
        // Users are separated by # and each one is a name and a Base64 public key joined by a
        // comma; the answer lists them in the same order.
        String[] entries = ((String) request("generateTenderKeyPair", "ann," + publicKey("1-encryption") + "#bob,"
                + publicKey("3-expired-encryption")).get("KPKeys")).split("#");
        String[] aliases = {"1-encryption", "3-expired-encryption"};
        for (int i = 0; i < entries.length; i++) {
            String[] entry = entries[i].split(",");
            assertEquals(i == 0 ? "ann" : "bob", entry[0]);
            PrivateKey key = (PrivateKey) token.getKey(aliases[i], "123456".toCharArray());
            byte[] encrypted = Base64.getDecoder().decode(entry[2]);
            // Each cipher block is as long as the modulus in bytes, for example 256 for a 2048-bit
            // key, so the third field is decrypted one block at a time.
            int blockSize = ((RSAKey) key).getModulus().bitLength() / 8;
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            StringBuilder tenderKey = new StringBuilder();
            for (int offset = 0; offset < encrypted.length; offset += blockSize) {
                tenderKey.append(new String(cipher.doFinal(encrypted, offset, blockSize), StandardCharsets.US_ASCII));
            }
            // The joined ASCII text must be a Base64 PKCS#8 RSA private key; generatePrivate
            // throws if it is not.
            KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(Base64.getDecoder().decode(tenderKey.toString())));
            assertEquals(entries[0].split(",")[1], entry[1]);
        }
        assertEquals(2, entries.length);
        // The tender key's files are gone.
        assertEquals(keyFolders, temp.list((folder, name) -> name.startsWith("keys")).length);
    }

    @Test(expected = HeadlessException.class)
    public void aTenderUserWithoutKeyIsRefused() {
        // Headless here, the "Tender Release Failed" dialog throws instead of waiting for a click.
        request("generateTenderKeyPair", "ann,");
    }

    @Test
    public void localKeyEncryptionAndTokenDetailsAnswer() throws Exception {
        String encrypted = (String) request("encryptDataUsingLocalKey", "tender#" + publicKey("1-encryption")).get("encryptedKey");
        // The data is the text and a public key joined by #; the private key of 1-encryption opens
        // the answer.
        assertEquals("tender", JavaBackendTest.decrypt(token.getKey("1-encryption", "123456".toCharArray()), encrypted));
        assertEquals("{\"etokenDetails\":\"\"}", request("etokenDetails", null).toJSONString());
    }
}
