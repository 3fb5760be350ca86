/*
 * Stand-in for the eToken's ActiveX object EtNxtHash.NxtHash (see README): the SHA-256, lower-case
 * hex, of all data added, computed by Cryptography.NXTHash.
 */
package EtNxtHash;

import Cryptography.NXTHash;
import etoken.TokenObject;

public class NxtHash extends TokenObject {

    private final StringBuilder data = new StringBuilder();

    /** @return "0" on success */
    public String AddHashData(String text) {
        data.append(text);
        return "0";
    }

    public String Hash() {
        try {
            return new NXTHash().makeSHA2Hash(data.toString());
        } catch (Exception e) {
            fail(e);
            return "";
        }
    }
}
