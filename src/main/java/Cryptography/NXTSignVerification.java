/*
 * Holds one RSA public key, set from Base64 X.509 text, and checks SHA256withRSA signatures over
 * the UTF-8 bytes of a text against it; SetPubKey must be called before verifySignData.
 */
package Cryptography;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verifies SHA256withRSA signatures (Base64) over the UTF-8 bytes of a text.
 */
public class NXTSignVerification {

    private PublicKey publicKey = null;

    /**
     * @param pubKey Base64 of the X.509 encoding of an RSA public key
     */
    public void SetPubKey(String pubKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(pubKey)));
    }

    public boolean verifySignData(String text, String signedText) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        // verify answers false when the signature does not match the text under this key; the MIME
        // decoder also accepts Base64 split over lines.
        return signature.verify(Base64.getMimeDecoder().decode(signedText));
    }
}
