/*
 * Builds a PKCS#7 SignedData structure with one signer over a byte array. It digests the data and
 * puts the digest, the content type and the signing time into signed attributes. It then signs the
 * DER encoding of those attributes with the private key and packs the digest algorithm, the
 * content (unless detached), the signer certificate and the SignerInfo into a PKCS7 object. Set
 * the optional providers before calling sign, which must run before getPkcs7 or getPkcs7Encoded.
 * Each sign call replaces the stored result.
 */
package by.peltelin.crypto.pkcs7;

import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class PKCS7Sign {

    private PKCS7 result;
    private PrivateKey signerPrivateKey;
    private X509Certificate signerCert;
    private String digestAlgorithmName;
    private AlgorithmId digestAlgorithmId;
    private AlgorithmId signerPrivateKeyAlgorithmID;
    private Provider signatureProvider;
    private Provider messageDigestProvider;

    /**
     * All three arguments are required and are checked here, so a null fails at construction
     * rather than during signing. An unknown digest name is only reported later, by sign.
     */
    public PKCS7Sign(PrivateKey signerPrivateKey, X509Certificate signerCert, String digestAlgorithmName) {
        if (signerPrivateKey == null) {
            throw new NullPointerException("PrivateKey signer private key cannot be null.");
        }
        if (signerCert == null) {
            throw new NullPointerException("X509Certificate signer certificate cannot be null.");
        }
        if (digestAlgorithmName == null) {
            throw new NullPointerException("Digest algorithm name cannot be null.");
        }

        this.signerPrivateKey = signerPrivateKey;
        this.signerCert = signerCert;
        this.digestAlgorithmName = digestAlgorithmName;
    }

    public void setSignatureProvider(Provider signatureProvider) {
        this.signatureProvider = signatureProvider;
    }

    public void setMessageDigestProvider(Provider messageDigestProvider) {
        this.messageDigestProvider = messageDigestProvider;
    }

    /**
     * Looks up the AlgorithmId for the digest name once and caches it. The same instance then
     * serves the SignedData digest list, the SignerInfo and the signature algorithm name. An
     * unknown name throws NoSuchAlgorithmException.
     */
    private AlgorithmId getDigestAlgorithmId() throws NoSuchAlgorithmException {
        if (digestAlgorithmId == null) {
            digestAlgorithmId = AlgorithmId.get(digestAlgorithmName);
        }
        return digestAlgorithmId;
    }

    /**
     * The digest's standard name without hyphens ("SHA-256" gives "SHA256") and a digest named
     * "SHA" becomes "SHA1", so the result reads e.g. "SHA1With" followed by the key algorithm.
     */
    private String getSignatureAlgorithmName() throws NoSuchAlgorithmException {
        String dan = getDigestAlgorithmId().getName().replace("-", "");
        if ("SHA".equalsIgnoreCase(dan)) {
            dan = "SHA1"; // replace SHA by SHA1
        }

        return dan + "With" + getSignerPrivateKeyAlgorithmID();
    }

    /**
     * A non-null field takes precedence. Otherwise the AlgorithmId is looked up from the key's
     * algorithm name on every call, and an unknown name throws NoSuchAlgorithmException.
     */
    private AlgorithmId getSignerPrivateKeyAlgorithmID() throws NoSuchAlgorithmException {
        if (signerPrivateKeyAlgorithmID != null) {
            return signerPrivateKeyAlgorithmID;
        }
        return AlgorithmId.get(this.signerPrivateKey.getAlgorithm());
    }

    /**
     * Produces attached SignedData, with the data embedded in the content.
     */
    public void sign(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        if (data == null) {
            throw new NullPointerException("Input data cannot be null.");
        }
        sign(data, false);
    }

    /**
     * When isSignDetached is true, the content is left out but the signed message digest attribute
     * still covers the data. The verifier must then supply the data separately.
     */
    public void sign(byte[] data, boolean isSignDetached) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        if (data == null) {
            throw new NullPointerException("Input data cannot be null.");
        }

        // Clearing the result first means that if any later step throws, getPkcs7 and
        // getPkcs7Encoded return null rather than the result of an earlier call.
        result = null;
        // prepare digest algorithm ID's
        AlgorithmId[] digestAlgIdArray = {this.getDigestAlgorithmId()};

        // prepare content info
        ContentInfo contentInfo = prepareContentInfo(data, isSignDetached);

        // prepare certificate chain
        X509Certificate[] signerCertChain = {this.signerCert};

        // prepare authenticated attributes, which are signed
        PKCS9Attributes authenticatedAttrs = prepareAuthentificatedAttrs(data);

        // prepare HASH(autheticatedAttrs) and encrypted digest
        byte[] encryptedDigest = prepareEncryptedDigest(authenticatedAttrs);

        // prepare SignerInfo for generating signature
        SignerInfo signerInfoSingle = prepareSignerInfo(authenticatedAttrs, encryptedDigest);
        // Exactly one signer is emitted; its certificate is the only one placed in the certificate
        // list.
        SignerInfo[] signerInfo = {signerInfoSingle};

        result = new PKCS7(digestAlgIdArray, contentInfo, signerCertChain, signerInfo);
    }

    public PKCS7 getPkcs7() {
        return result;
    }

    /**
     * Returns null when sign has not run or the last call failed. Otherwise it returns the
     * DER-encoded SignedData written by PKCS7.encodeSignedData.
     */
    public byte[] getPkcs7Encoded() throws IOException {
        if (result == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        result.encodeSignedData(out);
        return out.toByteArray();
    }

    /**
     * For attached signing, the data is wrapped as a DER OCTET STRING. For detached signing, the
     * content stays null, so the ContentInfo carries only the data content type.
     */
    private ContentInfo prepareContentInfo(byte[] data, boolean isSignDetached) throws SignatureException {
        DerValue content = null;
        if (!isSignDetached) {
            try {
                DerOutputStream contentDerEncoded = new DerOutputStream();
                contentDerEncoded.putOctetString(data);
                content = new DerValue(contentDerEncoded.toByteArray());
            } catch (IOException e) {
                throw new SignatureException("Failed to DER encode data for signing. " + e.getMessage());
            }
        }

        return new ContentInfo(ContentInfo.DATA_OID, content);
    }

    /**
     * The signer is identified by the issuer name and serial number of its certificate, which a
     * verifier uses to match the SignerInfo to the certificate.
     */
    private SignerInfo prepareSignerInfo(PKCS9Attributes authenticatedAttrs, byte[] encryptedDigest) throws SignatureException, NoSuchAlgorithmException {

        X500Name signerName;
        // The issuer DN is used directly when it already is an X500Name. Otherwise it is rebuilt
        // from the issuer principal's DER encoding, and a parse failure surfaces as
        // SignatureException.
        if (signerCert.getIssuerDN() instanceof X500Name) {
            signerName = (X500Name) signerCert.getIssuerDN();
        } else {
            try {
                signerName = new X500Name(signerCert.getIssuerX500Principal().getEncoded());
            } catch (IOException e) {
                throw new SignatureException("Failed to parse signer DN. " + e.getMessage());
            }
        }

        BigInteger signerCertSerial = signerCert.getSerialNumber();
        // The algorithm recorded in the SignerInfo is the key's own algorithm, not the combined
        // digest-with-key name used to create the signature.
        AlgorithmId signerSignatureAlg = getSignerPrivateKeyAlgorithmID();
        PKCS9Attributes unAuthenticatedAttrs = prepareUnAuthentificatedAttrs();

        return new SignerInfo(signerName, signerCertSerial, getDigestAlgorithmId(), authenticatedAttrs, signerSignatureAlg, encryptedDigest, unAuthenticatedAttrs);
    }

    /**
     * Keys implementing Pkcs11SlotIntf report their virtual slot; any other key yields 0.
     */
    private long getVirtualSlotId() {
        if (signerPrivateKey instanceof Pkcs11SlotIntf) {
            Pkcs11SlotIntf privateKey = (Pkcs11SlotIntf) signerPrivateKey;
            return privateKey.getVirtualSlotId();
        }
        return 0l;
    }

    /**
     * Hashes the whole data in one update. It then builds the three signed attributes: content
     * type set to data, signing time set to the current clock, and the message digest just
     * computed.
     */
    private PKCS9Attributes prepareAuthentificatedAttrs(byte[] data) throws SignatureException, NoSuchAlgorithmException {
        try {
            MessageDigest md = null;
            if (this.messageDigestProvider == null) {
                md = MessageDigest.getInstance(this.digestAlgorithmName);
            }
            else {
                md = MessageDigest.getInstance(this.digestAlgorithmName, this.messageDigestProvider);
            }

            // A digest implementation that implements Pkcs11SlotIntf is given the key's virtual
            // slot id before hashing, which is 0 for keys without a slot.
            if (md instanceof Pkcs11SlotIntf) {
                Pkcs11SlotIntf mdPkcs11 = (Pkcs11SlotIntf)md;
                mdPkcs11.setVirtualSlotId(getVirtualSlotId());
            }

            md.update(data);
            byte[] messageDigest = md.digest();

            PKCS9Attribute contentTypeAttr = new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID);
            PKCS9Attribute signingTimeAttr = new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date());
            PKCS9Attribute messageDigestAttr = new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, messageDigest);

            PKCS9Attribute[] authenticatedAttributesArr = {
                    contentTypeAttr,
                    signingTimeAttr,
                    messageDigestAttr
            };

            return new PKCS9Attributes(authenticatedAttributesArr);
        } catch (IllegalArgumentException e) {
            throw new SignatureException("Failed to generate PKCS9 attrinutes: " + e.getMessage());
        } catch (IOException e) {
            throw new SignatureException("Failed to generate DER encoded PKCS9 attributes: " + e.getMessage());
        }
    }

    /**
     * The signature covers the DER encoding of the signed attributes, not the data itself. The
     * data is bound only through the message digest attribute, so both must be built from the same
     * authenticatedAttrs.
     */
    private byte[] prepareEncryptedDigest(PKCS9Attributes authenticatedAttrs) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        try {
            Signature sign = null;

            String signatureAlg = getSignatureAlgorithmName();
            if (this.signatureProvider == null) {
                sign = Signature.getInstance(signatureAlg);
            }
            else {
                sign = Signature.getInstance(signatureAlg, this.signatureProvider);
            }

            // initSign must precede update; signing with a key the provider cannot use throws
            // InvalidKeyException.
            sign.initSign(this.signerPrivateKey);

            sign.update(authenticatedAttrs.getDerEncoding());
            return sign.sign();
        } catch (IOException e) {
            throw new SignatureException("Failed to DER encode PKCS9 attributes. " + e.getMessage());
        }
    }

    /**
     * Returning null makes the SignerInfo carry no unsigned attributes.
     */
    private PKCS9Attributes prepareUnAuthentificatedAttrs() {
        return null;
    }
}
