package Manager;

import LocalKeys.NXTDiffieHellmanKey;
import LocalKeys.NXTLocalKeyPair;

/**
 * Hands out the local RSA and Diffie-Hellman key objects.
 */
public class NXTLocalKeyManager {

    public NXTLocalKeyPair getLocalKeyManager() {
        return new NXTLocalKeyPair();
    }

    public NXTDiffieHellmanKey getDHKeyManager() {
        return new NXTDiffieHellmanKey();
    }
}
