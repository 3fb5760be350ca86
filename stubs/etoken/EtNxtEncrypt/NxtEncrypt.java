/*
 * Stand-in for the eToken's ActiveX object EtNxtEncrypt.NxtEncrypt (see README): encryption with
 * a public key, in the format of Cryptography.NXTCipher, which does the work.
 */
package EtNxtEncrypt;

import Cryptography.NXTCipher;
import etoken.TokenObject;

public class NxtEncrypt extends TokenObject {

    private final NXTCipher cipher = new NXTCipher();

    public int SetPubKey(String pubKey) {
        try {
            cipher.SetPubKey(pubKey);
            return 0;
        } catch (Exception e) {
            return fail(e);
        }
    }

    public String Encrypt(String data) {
        try {
            return cipher.Encrypt(data);
        } catch (Exception e) {
            fail(e);
            return "";
        }
    }
}
