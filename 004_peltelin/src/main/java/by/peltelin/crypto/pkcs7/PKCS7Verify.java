/*
 * Checks one signer of a parsed PKCS7 structure against its signature, using external data when
 * the content is detached, and retrieves that signer's certificate from the structure.
 */
package by.peltelin.crypto.pkcs7;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

public class PKCS7Verify {
    private PKCS7 pkcs7;
    private byte[] data;

    public PKCS7Verify(PKCS7 pkcs7) {
        this.pkcs7 = pkcs7;
    }

    /**
     * The data supplies content the PKCS7 does not carry.
     */
    public PKCS7Verify(PKCS7 pkcs7, byte[] data) {
        this.pkcs7 = pkcs7;
        this.data = data;
    }

    /**
     * Returns true when PKCS7.verify returns the SignerInfo and false when it returns null. A
     * missing algorithm becomes SignatureException.
     */
    public boolean verify(SignerInfo signerInfo) throws SignatureException {
        try {
            SignerInfo signerInfoVerified = this.pkcs7.verify(signerInfo, this.data);
            if (signerInfoVerified != null)
                return true;
            else
                return false;
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureException("No such algorithm. " + e.getMessage());
        }
    }

    /**
     * Looks up the signer's certificate among those in this PKCS7.
     */
    public X509Certificate getCertificate(SignerInfo signer) throws IOException {
        return signer.getCertificate(pkcs7);
    }

}
