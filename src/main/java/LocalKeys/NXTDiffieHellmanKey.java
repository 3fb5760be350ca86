package LocalKeys;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.AlgorithmParameterGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Diffie-Hellman key pairs, and the AES key that one side's private key and the other side's
 * public key agree on. Keys are Base64 of X.509 (public) and PKCS#8 (private).
 */
public class NXTDiffieHellmanKey {

    // Small enough that new parameters are made within a second.
    private static final int KEY_SIZE = 1024;
    private static final int AES_KEY_BYTES = 16;

    private PublicKey publicKey = null;
    private PrivateKey privateKey = null;

    private void generateKeyPair(DHParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(params);
        KeyPair keyPair = generator.generateKeyPair();
        publicKey = keyPair.getPublic();
        privateKey = keyPair.getPrivate();
    }

    /**
     * Makes a key pair on new parameters.
     */
    public void generateKeyPair() throws NoSuchAlgorithmException, InvalidParameterSpecException, InvalidAlgorithmParameterException {
        AlgorithmParameterGenerator paramGenerator = AlgorithmParameterGenerator.getInstance("DH");
        paramGenerator.init(KEY_SIZE);
        generateKeyPair(paramGenerator.generateParameters().getParameterSpec(DHParameterSpec.class));
    }

    /**
     * Makes a key pair on the parameters of the given public key.
     */
    public void generateSecondaryDHKeyPair(String firstPubKey) throws NoSuchAlgorithmException, InvalidKeySpecException,
            InvalidAlgorithmParameterException {
        setPublicKey(firstPubKey);
        generateKeyPair(((DHPublicKey) publicKey).getParams());
    }

    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    public String getPrivateKey() {
        return Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    public void setPrivateKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        privateKey = KeyFactory.getInstance("DH").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
    }

    public void setPublicKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        publicKey = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
    }

    /**
     * @return the AES key from the SHA-256 of the secret that the private and public key agree on
     */
    public SecretKey getSharedKey() throws NoSuchAlgorithmException, InvalidKeyException {
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        return new SecretKeySpec(Arrays.copyOf(digest, AES_KEY_BYTES), "AES");
    }
}
