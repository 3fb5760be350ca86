/*
 * Encrypts and decrypts UTF-8 text in two ways: RSA with a public key set from Base64 X.509 text,
 * and AES-CBC with a secret key passed to each call. The RSA methods keep their keys in fields, so
 * SetPubKey must run before Encrypt(String), and each instance holds its own keys. The AES methods
 * keep no state: the IV made at encryption travels in front of the cipher text, and decryption
 * reads it back from there. Every result, and every cipher text taken in, is Base64.
 */
package Cryptography;

import Exception.NXTException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * RSA encryption with a public key (RSA/ECB/PKCS1Padding, Base64), and AES encryption with a
 * shared secret key (AES/CBC/PKCS5Padding, the IV before the cipher text, Base64).
 */
public class NXTCipher {

    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String PROVIDER = "SunJCE";
    private static final int AES_BLOCK_SIZE = 16;

    private PublicKey publicKey = null;
    private PrivateKey privateKey = null;

    /**
     * @param pubKey Base64 of the X.509 encoding of an RSA public key
     */
    public void SetPubKey(String pubKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA", "SunRsaSign");
        try {
            // The MIME decoder accepts Base64 split over lines; a malformed string becomes
            // InvalidKeySpecException, so bad key text and a bad key encoding reach the caller as
            // the same checked exception.
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(pubKey)));
        } catch (IllegalArgumentException ex) {
            throw new InvalidKeySpecException("The public key is not Base64.", ex);
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the data with the public key, block by block where the data is
     * longer than one RSA block.
     */
    public String Encrypt(String data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, NXTException {
        if (publicKey == null) {
            throw new NXTException("No public key set for encryption.");
        }
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] plain = data.getBytes(StandardCharsets.UTF_8);
        // PKCS#1 v1.5 padding takes 11 bytes, so one block holds the modulus length in bytes minus
        // 11: a 2048-bit key gives 256 - 11 = 245.
        int blockSize = (((RSAKey) publicKey).getModulus().bitLength() + 7) / 8 - 11;
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // The offset == 0 test makes empty data still yield one encrypted block. With 500 bytes
        // and 245-byte blocks the chunks are 245, 245 and 10, giving three 256-byte blocks, 768
        // bytes before Base64.
        for (int offset = 0; offset == 0 || offset < plain.length; offset += blockSize) {
            encrypted.writeBytes(cipher.doFinal(plain, offset, Math.min(blockSize, plain.length - offset)));
        }
        return Base64.getEncoder().encodeToString(encrypted.toByteArray());
    }

    /**
     * Decrypts, with the private key, what Encrypt(String) made.
     */
    public String Decrypt(String data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, NXTException {
        if (privateKey == null) {
            throw new NXTException("No private key set for decryption.");
        }
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    /**
     * Encrypts the UTF-8 bytes of the data with a secret key.
     */
    public String Encrypt(SecretKey key, String data) throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION, PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Init without an IV lets the provider choose a random one, which is read back here so it
        // can be sent with the cipher text.
        byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The IV goes first: a 5-byte text pads to one 16-byte block, so the output is 16 + 16 =
        // 32 bytes, or 44 Base64 characters.
        out.writeBytes(iv);
        out.writeBytes(encrypted);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Decrypts, with the same secret key, what Encrypt(SecretKey, String) made.
     */
    public String Decrypt(SecretKey key, String data) throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] encrypted = Base64.getMimeDecoder().decode(data);
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION, PROVIDER);
        try {
            // The first 16 bytes are the IV; the parameter exception is rethrown as
            // InvalidKeyException so the method declares no further exception type.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(encrypted, AES_BLOCK_SIZE)));
        } catch (InvalidAlgorithmParameterException ex) {
            throw new InvalidKeyException(ex);
        }
        return new String(cipher.doFinal(encrypted, AES_BLOCK_SIZE, encrypted.length - AES_BLOCK_SIZE), StandardCharsets.UTF_8);
    }
}
