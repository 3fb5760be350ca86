/*
 * Each getter builds a new object, so keys set on one cipher or verifier are never seen by
 * another.
 */
package Manager;

import Cryptography.NXTCipher;
import Cryptography.NXTHash;
import Cryptography.NXTSignVerification;

/**
 * Hands out the cipher, signature and hash objects.
 */
public class NXTCryptographyManager {

    public NXTCipher getCipherManager() {
        return new NXTCipher();
    }

    public NXTSignVerification getSigningManger() {
        return new NXTSignVerification();
    }

    public NXTHash getHashManger() {
        return new NXTHash();
    }
}
