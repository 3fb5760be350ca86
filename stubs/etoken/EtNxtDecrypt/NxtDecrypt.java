/*
 * Stand-in for the eToken's ActiveX object EtNxtDecrypt.NxtDecrypt (see README): decryption with
 * the private key of a token certificate, RSA/ECB/PKCS1Padding block by block, of Base64 text.
 */
package EtNxtDecrypt;

import etoken.TokenObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.util.Base64;

import javax.crypto.Cipher;

public class NxtDecrypt extends TokenObject {

    public String Decrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] encrypted = Base64.getMimeDecoder().decode(data);
            int blockSize = (((RSAKey) privateKey).getModulus().bitLength() + 7) / 8;
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            for (int offset = 0; offset < encrypted.length; offset += blockSize) {
                plain.writeBytes(cipher.doFinal(encrypted, offset, Math.min(blockSize, encrypted.length - offset)));
            }
            return new String(plain.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            fail(e);
            return "";
        }
    }
}
