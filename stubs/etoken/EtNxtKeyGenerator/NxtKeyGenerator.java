/*
 * Stand-in for the eToken's ActiveX object EtNxtKeyGenerator.NxtKeyGenerator (see README): a new
 * RSA key pair, made by LocalKeys.NXTLocalKeyPair, exported as Base64 text files.
 */
package EtNxtKeyGenerator;

import LocalKeys.NXTLocalKeyPair;
import etoken.TokenObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NxtKeyGenerator extends TokenObject {

    private final NXTLocalKeyPair keyPair = new NXTLocalKeyPair();

    /** The real token takes a key id; the stand-in makes a 2048-bit pair for any. */
    public int GenerateKeys(int keyId) {
        try {
            keyPair.generateKeyPair();
            return 0;
        } catch (Exception e) {
            return fail(e);
        }
    }

    public int ExportPubKey(String path) {
        return export(path, keyPair.getPublicKey());
    }

    public int ExportPrivKey(String path) {
        return export(path, keyPair.getPrivateKey());
    }

    private int export(String path, String key) {
        try {
            Files.write(Paths.get(path), key.getBytes(StandardCharsets.US_ASCII));
            return 0;
        } catch (Exception e) {
            return fail(e);
        }
    }
}
