/*
 * Part of the stand-in for the USB eToken and its ActiveX objects (see README): what every object
 * of the token has, its last error and the release of its resources.
 */
package etoken;

import java.security.PrivateKey;

public abstract class TokenObject {

    protected String lastError = "";
    protected PrivateKey privateKey = null;

    public String NxtGetLastError() {
        return lastError;
    }

    /** Takes the private key that NxtCertificateKeys.GetPrivKeyInfo gave. */
    public int SetPrivKeyInfo(Object privKeyInfo) {
        if (!(privKeyInfo instanceof PrivateKey)) {
            lastError = "No private key of a certificate given.";
            return 1;
        }
        privateKey = (PrivateKey) privKeyInfo;
        return 0;
    }

    /** The stand-in holds nothing outside the JVM. */
    public void ReleaseResources() {
    }

    /** Records the failure; the token's members answer 1 for it. */
    protected int fail(Exception e) {
        lastError = e.toString();
        return 1;
    }
}
