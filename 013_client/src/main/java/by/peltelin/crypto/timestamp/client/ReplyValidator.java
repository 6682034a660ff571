/*
 * Checks a time-stamp reply held since construction. validateStatus looks only at the PKI status
 * and whether a token exists. validate(Query) runs a fixed sequence of checks on the token against
 * the query: CMS structure, signed attributes, the digest of the encapsulated content, the
 * signing-certificate binding, the signature, the certificate path, the extended key usage, and
 * finally the parsed TSTInfo. It returns at the first failure with a single reason, and reports
 * success only when every check passes. validate does not call validateStatus, so a caller wanting
 * both must call each.
 */
package by.peltelin.crypto.timestamp.client;

import by.peltelin.crypto.cert.verify.CertVerify;
import by.peltelin.crypto.cert.verify.CertVerifyResult;
import by.peltelin.crypto.cmp.PKIStatusInfo;
import by.peltelin.crypto.pkcs.pkcs7.PKCS7;
import by.peltelin.crypto.pkcs.pkcs7.SignerInfo;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attribute;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;
import by.peltelin.crypto.pkcs.pkcs9.attributes.ESSCertificateId;
import by.peltelin.crypto.pkcs.pkcs9.attributes.SigningCertificateInfoAttribute;
import by.peltelin.crypto.timestamp.Query;
import by.peltelin.crypto.timestamp.Reply;
import by.peltelin.crypto.timestamp.TimestampTokenInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import sun.security.pkcs.ContentInfo;
import by.peltelin.crypt.util.OidUtil;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.X500Name;

public class ReplyValidator {
    
    /**
     * Compared as a dotted string because getExtendedKeyUsage returns the purposes as strings.
     */
    private static final ObjectIdentifier EXTKEYUSAGE_TIMESTAMPING_OID = OidUtil.of(new int[]{1, 3, 6, 1, 5, 5, 7, 3, 8});
    private Reply reply;

    public ReplyValidator(Reply reply) {
        this.reply = reply;
    }

    /**
     * Passes only when the status is GRANTED or GRANTED_WITH_MODS and a token is present; a
     * refused status records the fail-info set and then each free-text string as separate reasons.
     */
    public ValidationResult validateStatus() {

        ValidationResult result = new ValidationResult(true);
        PKIStatusInfo.PKIStatus status = reply.getStatus().getStatus();
        if (status != PKIStatusInfo.PKIStatus.GRANTED && status != PKIStatusInfo.PKIStatus.GRANTED_WITH_MODS) {
            result.setResult(false);
            result.addReason("FailInfo: " + reply.getStatus().getFailInfoSet());
            for (String msg : reply.getStatus().getFreeText()) {
                result.addReason("StatusString: " + msg);
            }
        } else if (reply.getToken() == null) {
            result.setResult(false);
            result.addReason("Status is OK, but the TimestampToken is not present");
        }

        return result;
    }

    /**
     * Each check relies on the ones before it, for example the first SignerInfo is read only after
     * the count is proven to be exactly 1.
     */
    public ValidationResult validate(Query query) throws GeneralSecurityException, IOException {
        PKCS7 token = reply.getToken();
        if (token == null) {
            return new ValidationResult("Token is not present");
        }
        if (token.getVersion().intValue() != 3) {
            return new ValidationResult("Version of CMS should be 3");
        }
        // Only the first listed digest algorithm is compared with the query's; further entries are
        // not examined.
        AlgorithmId[] algs = token.getDigestAlgorithmIds();
        if (algs.length == 0) {
            return new ValidationResult("There are no digest algorithms in CMS");
        }
        AlgorithmId queryAlg = query.getMessage().getHashAlg();
        if (!queryAlg.equals(algs[0])) {
            return new ValidationResult("CMS digest algorithm should equal to the Query's one");
        }
        // The encapsulated content must be a TSTInfo, since later steps digest and parse those
        // same bytes.
        if (!token.getContentInfo().getContentType().equals(ContentInfo.TIMESTAMP_TOKEN_INFO_OID)) {
            return new ValidationResult("eContentType should be id-ct-TSTInfo");
        }
        if (token.getSignerInfos().length != 1) {
            return new ValidationResult("Count of SignerInfos in CMS should be 1");
        }
        SignerInfo si = token.getSignerInfos()[0];
        // The signer must have hashed with the same algorithm the query used for its imprint.
        if (!si.getDigestAlgorithmId().equals(queryAlg)) {
            return new ValidationResult("SignerInfo digest algorithm should equal to the Query's one");
        }
        PKCS9Attributes attrs = si.getAuthenticatedAttributes();
        PKCS9Attribute contentType = attrs.getAttribute(PKCS9Attribute.CONTENT_TYPE_OID);
        if (contentType == null) {
            return new ValidationResult("Attribute ContentType is not present");
        }
        if (!ContentInfo.TIMESTAMP_TOKEN_INFO_OID.equals(contentType.getValue().getOID())) {
            return new ValidationResult("ContentType attribute value should be id-ct-TSTInfo");
        }
        // SigningTime is required to be present, but its value is not compared with anything.
        PKCS9Attribute signingTime = attrs.getAttribute(PKCS9Attribute.SIGNING_TIME_OID);
        if (signingTime == null) {
            return new ValidationResult("Attribute SigningTime is not present");
        }

        PKCS9Attribute messageDigest = attrs.getAttribute(PKCS9Attribute.MESSAGE_DIGEST_OID);
        if (messageDigest == null) {
            return new ValidationResult("Attribute MessageDigest is not present");
        }
        // Hashing the encapsulated content with the query's algorithm and matching it against the
        // signed MessageDigest attribute ties the signed attributes to the TSTInfo that is parsed
        // later.
        byte[] digest = computeDigest(token.getContentInfo().getContentBytes(), queryAlg.getName());
        if (!Arrays.equals(messageDigest.getValue().getOctetString(), digest)) {
            return new ValidationResult("MessageDigest attribute value should is not equal to digest the Token ContentInfo value");
        }
        X509Certificate cert = null;
        // The certificate is searched for in the token only when the query asked for it with
        // certReq true; if certReq is null or false, cert stays null and validation ends with "TSA
        // certificate not found".
        if (query.getCertReq() != null && query.getCertReq()) {
            cert = si.getCertificate(token);
        }
        if (cert == null) {
            return new ValidationResult("TSA certificate not found");
        }
        // An attribute of another class throws ClassCastException.
        SigningCertificateInfoAttribute sci = (SigningCertificateInfoAttribute) attrs.getAttribute(PKCS9Attribute.SIGNING_CERTIFICATE_OID);
        if (sci == null) {
            return new ValidationResult("Attribute SigningCert is not present");
        }
        // Exactly one ESSCertificateId is accepted, and it must describe the certificate found
        // above.
        if (sci.getCertificateIds().length != 1) {
            return new ValidationResult("Count of Certificates in SigningCertificateInfo attribute value should be 1");
        }

        ESSCertificateId certId = sci.getCertificateIds()[0];
        byte[] certHash = certId.getCertHash();
        // The certificate hash is always computed with SHA-1 over the certificate's encoding,
        // whatever algorithm the query used.
        byte[] certDigest = computeDigest(cert.getEncoded(), "SHA-1");

        if (!Arrays.equals(certDigest, certHash)) {
            return new ValidationResult("ESSCertificateId cert hash does not equal to TSA cert hash");
        }
        // Serial number and issuer are optional in the ESSCertificateId; each is compared only
        // when present.
        if (certId.getSerialNumber() != null && !certId.getSerialNumber().equals(cert.getSerialNumber())) {
            return new ValidationResult("Serial number of Certificate in SigningCertificateInfo attribute value should equal to the TSA's");
        }
        if (certId.getIssuer() != null && !certId.getIssuer().equals(cert.getIssuerDN())) {
            return new ValidationResult("Issuer of Certificate in SigningCertificateInfo attribute value should equal to the TSA's");
        }
        
        // A null result from verify is taken as a failed signature; anything else counts as
        // verified.
        if (token.verify() == null) {
            return new ValidationResult("Could not verify signature");
        }
        
        /* certificate validation - START */
        KeyStore ks = KeyStore.getInstance("AvRoot");
        // The key store is loaded with no stream and no password and then serves as the trust
        // anchors for path building, while the added CertStore is also searched while building the
        // path.
        ks.load(null, null);
        PKIXBuilderParameters params = new PKIXBuilderParameters(ks, null);
        CertStore cs = CertStore.getInstance("AvCA", null);
        params.addCertStore(cs);
        CertVerify cv = new CertVerify(params, true);
        CertVerifyResult cvr = cv.verify(cert);
        
        // The failure message carries the current date, the result code and one line per error,
        // using an exception's message or any other object's toString.
        if (!cvr.isCertValid()) {
            StringBuilder errMsg = new StringBuilder();
            errMsg.append("TSA certificate was NOT valid on ").append(new Date()).append(", code: ").append(cvr.getResultCode()).append(".");
            if (cvr.getErrors() != null) {
                for (Object e : cvr.getErrors()) {
                    errMsg.append("\n");
                    if (e instanceof Exception) {
                        errMsg.append(((Exception) e).getMessage());
                    } else {
                        errMsg.append(e.toString());
                    }
                }
            }
            return new ValidationResult(errMsg.toString());
        }
        /* certificate validation - END */
        
        /* checking certificate extended-key-usage - START */
        List<String> eku = cert.getExtendedKeyUsage();
        // The certificate must carry the extended key usage extension, and it must list the
        // time-stamping purpose.
        if (eku == null || !eku.contains(EXTKEYUSAGE_TIMESTAMPING_OID.toString())) {
            return new ValidationResult("TSA certificate does not contain 'timestamping' extended key usage");
        }
        /* checking certificate extended-key-usage - END */
        
        TimestampTokenInfo ti = new TimestampTokenInfo(token.getContentInfo().getContentBytes());
        // TSTInfo is parsed from the same content bytes whose digest was checked above, and its
        // version must be 1.
        if (ti.getVersion().intValue() != 1) {
            return new ValidationResult("Version of TimestampTokenInfo should be 1");
        }
        // The whole imprint must match the query's, both the hash algorithm and the hash value.
        if (!ti.getMessage().equals(query.getMessage())) {
            return new ValidationResult("MessageImprint should equal to the Query's one");
        }
        // The nonce is checked only when the query sent one; if the query had none, any nonce in
        // the reply is ignored.
        if (query.getNonce() != null && !query.getNonce().equals(ti.getNonce())) {
            return new ValidationResult("Nonce shuld equal to the Query's one");
        }
        // The TSA name is optional; when present it must be a directory name equal to the
        // certificate's subject.
        if (ti.getTsa() != null) {
            GeneralNameInterface gni = ti.getTsa().getName();
            if (!(gni instanceof X500Name)) {
                return new ValidationResult("TSA field should be an instance of X500Name");
            }
            if (!((X500Name) gni).equals(cert.getSubjectDN())) {
                return new ValidationResult("TSA field should equal to the TSA's certificate subject");
            }
        }

        return new ValidationResult(true);
    }

    /**
     * Hashes the whole array in one pass with a new MessageDigest for the named algorithm.
     */
    private static byte[] computeDigest(byte[] data, String algName) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance(algName);
        md.reset();
        md.update(data);
        return md.digest();
    }
}
