/*
 * Stand-in for the eToken's ActiveX object EtNxtSignHash.NxtSignHash (see README): SHA256withRSA
 * signatures, Base64, with the private key of a token certificate.
 */
package EtNxtSignHash;

import etoken.TokenObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

public class NxtSignHash extends TokenObject {

    /** The public key names the certificate on a real token; here the key set above signs. */
    public String SignHash(String data, String pubKey) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            fail(e);
            return "";
        }
    }
}
