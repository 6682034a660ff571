/*
 * Checks a received timestamp reply against the query that produced it and against the certificate
 * expected for the timestamp authority. The constructor stores both and logs into a security
 * provider looked up by name, using PasswordCallbackHandler to supply the slot and password.
 * validateStatus inspects only the status part of the reply. validate then checks the signed
 * token, its signer attributes, the signer certificate and the embedded token info, returning at
 * the first failed check. The client tool runs validateStatus first and calls validate only when
 * it succeeds.
 */
package by.peltelin.crypto.timestamp.client;

import by.peltelin.crypto.pkcs.pkcs7.PKCS7;
import by.peltelin.crypto.pkcs.pkcs7.SignerInfo;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attribute;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;
import by.peltelin.crypto.pkcs.pkcs9.attributes.ESSCertificateId;
import by.peltelin.crypto.pkcs.pkcs9.attributes.SigningCertificateInfoAttribute;
import by.peltelin.crypto.provider.AuthProvider;
import by.peltelin.crypto.timestamp.Query;
import by.peltelin.crypto.timestamp.Reply;
import by.peltelin.crypto.timestamp.TimestampTokenInfo;
import by.peltelin.crypto.timestamp.client.tools.PasswordCallbackHandler;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.login.LoginException;

import sun.security.pkcs.ContentInfo;
import sun.security.x509.AlgorithmId;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.X500Name;

/**
 * Represents the Timestamp Reply validator.
 */
public class ReplyValidator {

    private Reply reply;
    private X509Certificate certificate;

    /**
     * Initializes the validator with the reply to be validated and the certificate of the TSA.
     * 
     * @param reply the reply to be validated
     * @param certificate the certificate of the TSA that signed the reply
     * @throws LoginException if login to the provider fails
     */
    public ReplyValidator(Reply reply, X509Certificate certificate) throws LoginException {
        this.reply = reply;
        this.certificate = certificate;
        // The provider must be registered under this name and be an AuthProvider. A LoginException
        // from login propagates out of the constructor.
        AuthProvider jProv = (AuthProvider) Security.getProvider("AvJCEProvider");
        jProv.login(null, new PasswordCallbackHandler());
    }

    /**
     * Validates the status of the timestamp reply.
     *
     * @return result of the validation
     */
    public ValidationResult validateStatus() {

        // Starts as success and is switched to failure by either branch below. Status values 0 and
        // 1 count as granted; any other value records the fail info text and every status string
        // as reasons. A granted status still fails when no token came back.
        ValidationResult result = new ValidationResult(true);

        int status = reply.getStatus().getStatus().intValue();
        if (status != 0 && status != 1) {
            result.setResult(false);
            result.addReason("FailInfo: " + reply.getStatus().getFailInfoText());
            for (String msg : reply.getStatus().getStatusStrings()) {
                result.addReason("StatusString: " + msg);
            }
        } else if (reply.getToken() == null) {
            result.setResult(false);
            result.addReason("Status is OK, but the TimestampToken is not present");
        }

        return result;
    }

    /**
     * Validates the Timestamp Reply against the Timestamp Query.
     *
     * @param query the query to validate against
     * @return result of validation
     * @throws NoSuchAlgorithmException
     *             if algorithm is not supported
     * @throws IOException
     *             if IO error occurs
     * @throws CertificateEncodingException
     *             on error parsig certificate
     * @throws SignatureException
     *             if verifier fails to verify signature
     */
    public ValidationResult validate(Query query) throws NoSuchAlgorithmException, IOException,
            CertificateEncodingException, SignatureException {

        // check PKCS#7 object
        PKCS7 token = reply.getToken();

        // Each check below returns a result built from its message at the first mismatch, so later
        // checks assume all earlier ones passed. Only the last line reports success.
        if (token == null) {
            return new ValidationResult("Token is not present");
        }

        if (token.getVersion().intValue() != 3) {
            return new ValidationResult("Version of CMS should be 3");
        }

        AlgorithmId algs[] = token.getDigestAlgorithmIds();
        if (algs.length == 0) {
            return new ValidationResult("There are no digest algorithms in CMS");
        }

        // The query's hash algorithm is the reference for both the first CMS digest algorithm and
        // the signer's digest algorithm. Further entries in algs are not examined.
        AlgorithmId queryAlg = query.getMessage().getHashAlg();
        if (!queryAlg.equals(algs[0])) {
            return new ValidationResult("CMS digest algorithm should equal to the Query's one");
        }

        if (!token.getContentInfo().getContentType().equals(ContentInfo.TIMESTAMP_TOKEN_INFO_OID)) {
            return new ValidationResult("eContentType should be id-ct-TSTInfo");
        }

        // Exactly one signer is required, so the single SignerInfo taken next is the only one
        // whose attributes and certificate are checked.
        if (token.getSignerInfos().length != 1) {
            return new ValidationResult("Count of SignerInfos in CMS should be 1");
        }

        SignerInfo si = token.getSignerInfos()[0];

        if (!si.getDigestAlgorithmId().equals(queryAlg)) {
            return new ValidationResult("SignerInfo digest algorithm should equal to the Query's one");
        }

        PKCS9Attributes attributes = si.getAuthenticatedAttributes();

        // ContentType attribute
        PKCS9Attribute contentType = attributes.getAttribute(PKCS9Attribute.CONTENT_TYPE_OID);
        if (contentType == null) {
            return new ValidationResult("Attribute ContentType is not present");
        }

        if (!ContentInfo.TIMESTAMP_TOKEN_INFO_OID.equals(contentType.getValue().getOID())) {
            return new ValidationResult("ContentType attribute value should be id-ct-TSTInfo");
        }

        // SigningTime attribute
        PKCS9Attribute signingTime = attributes.getAttribute(PKCS9Attribute.SIGNING_TIME_OID);
        if (signingTime == null) {
            return new ValidationResult("Attribute SigningTime is not present");
        }

        // MessageDigest attribute
        PKCS9Attribute messageDigest = attributes.getAttribute(PKCS9Attribute.MESSAGE_DIGEST_OID);
        if (messageDigest == null) {
            return new ValidationResult("Attribute MessageDigest is not present");
        }

        // Recomputes the digest over the encapsulated TSTInfo bytes, using the query's algorithm
        // by name, and compares it byte for byte with the signed MessageDigest attribute.
        byte calculatedMessageDigest[] = computeDigest(token.getContentInfo().getContentBytes(), queryAlg.getName());
        if (!Arrays.equals(messageDigest.getValue().getOctetString(), calculatedMessageDigest)) {
            return new ValidationResult(
                            "MessageDigest attribute value should is not equal to digest the Token ContentInfo value");
        }

        // SigningCertificate attribute
        SigningCertificateInfoAttribute sci = (SigningCertificateInfoAttribute) attributes
                        .getAttribute(PKCS9Attribute.SIGNING_CERTIFICATE_OID);
        if (sci == null) {
            return new ValidationResult("Attribute SigningCert is not present");
        }

        if (sci.getCertificateIds().length != 1) {
            return new ValidationResult("Count of Certificates in SigningCertificateInfo attribute value should be 1");
        }

        // add the TSA's certificate when the reply was not asked to include it
        if ((query.getCertReq() == null) || (!query.getCertReq())) {
            token.putCertificate(certificate);
        }

        ESSCertificateId certID = sci.getCertificateIds()[0];

        X509Certificate tsaCertificate = null;
        byte expectedHash[] = certID.getCertHash();

        // The signing certificate attribute identifies the signer by a SHA-1 hash of its DER
        // encoding. Each certificate in the token is therefore re-encoded and hashed until one
        // matches, and the first match wins.
        for (X509Certificate cert : token.getCertificates()) {
            byte hash[] = computeDigest(cert.getEncoded(), "SHA-1");
            if (Arrays.equals(hash, expectedHash)) {
                tsaCertificate = cert;
                break;
            }
        }

        if (tsaCertificate == null) {
            return new ValidationResult("TSA certificate is not found");
        }

        // The certificate found through the hash must be the same one given to the constructor,
        // which ties the reply to the authority the caller expects.
        if (!tsaCertificate.equals(certificate)) {
            return new ValidationResult("TSA certificate should equal to the given TSA certificate");
        }

        // Serial number and issuer in the certificate id are optional, and each is compared only
        // when present. The SignerInfo serial and issuer below are always compared.
        if (certID.getSerialNumber() != null && !certID.getSerialNumber().equals(tsaCertificate.getSerialNumber())) {
            return new ValidationResult(
                            "Serial number of Certificate in SigningCertificateInfo attribute value should equal to the TSA's");
        }

        if (certID.getIssuer() != null && !certID.getIssuer().equals(tsaCertificate.getIssuerDN())) {
            return new ValidationResult(
                            "Issuer of Certificate in SigningCertificateInfo attribute value should equal to the TSA's");
        }

        // SignerInfo certificate serial number
        if (!si.getCertificateSerialNumber().equals(tsaCertificate.getSerialNumber())) {
            return new ValidationResult("SingerInfo certificate serial number should equal to the TSA's one");
        }

        // SignerInfo certificate issuer
        if (!si.getIssuerName().equals(tsaCertificate.getIssuerDN())) {
            return new ValidationResult("SignerInfo certificate issuer name should to the equal TSA's one");
        }

        // Check the signature
        if (token.verify() == null) {
            return new ValidationResult("Could not verify signature");
        }

        // check the Timestamp Token Info object
        TimestampTokenInfo tsti = new TimestampTokenInfo(token.getContentInfo().getContentBytes());

        if (tsti.getVersion().intValue() != 1) {
            return new ValidationResult("Version of TimestampTokenInfo should be 1");
        }

        if (!tsti.getMessage().equals(query.getMessage())) {
            return new ValidationResult("MessageImprint should equal to the Query's one");
        }

        // A nonce is compared only when the query carried one. A query without a nonce accepts any
        // nonce in the reply.
        if (query.getNonce() != null && !query.getNonce().equals(tsti.getNonce())) {
            return new ValidationResult("Nonce shuld equal to the Query's one");
        }

        // The tsa field is optional. When it is present, its name must be an X500Name equal to the
        // subject of the matched certificate.
        if (tsti.getTsa() != null) {
            GeneralNameInterface gni = tsti.getTsa().getName();
            if (!(gni instanceof X500Name)) {
                return new ValidationResult("TSA field should be an instance of X500Name");
            }
            if (!((X500Name) gni).equals(tsaCertificate.getSubjectDN())) {
                return new ValidationResult("TSA field should equal to the TSA's certificate subject");
            }
        }

        return new ValidationResult(true);
    }

    /**
     * Hashes data in one pass with the algorithm name as looked up through the installed
     * providers. An unknown name throws NoSuchAlgorithmException.
     */
    private static byte[] computeDigest(byte[] data, String digestAlgorithmName) throws NoSuchAlgorithmException,
                    IOException {
        MessageDigest messageDigest;
        messageDigest = MessageDigest.getInstance(digestAlgorithmName);
        messageDigest.reset();
        messageDigest.update(data);
        return messageDigest.digest();
    }

}
