package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.NativeCrypto;
import by.peltelin.crypto.conscrypt.OpenSSLBIOInputStream;
import by.peltelin.crypto.conscrypt.OpenSSLCRLHolder;
import by.peltelin.crypto.conscrypt.OpenSSLPKCS7Context;
import by.peltelin.crypto.conscrypt.OpenSSLX509Certificate;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateHolder;
import by.peltelin.crypto.conscrypt.util.ASN1FormatException;
import by.peltelin.crypto.conscrypt.x509.x509at.X509AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * PKCS7 cryptographic message syntax.
 * 
 * <p>
 * Classes for representing the PKCS 7 cryptographic message syntax. The main class is {@link PKCS7}, which contains {@link ContentInfo},
 * {@link SignerInfo} and {@link PKCS7ContentType}
 * </p>
 * 
 * <p>
 * A <code>PKCS7</code> object consists of the following:
 * <ul>
 * <li>A ContentInfo field that contains the content of the object and content type identifier (PRCSData, PKCSDigestedData, etc.
 * {@link PKCS7ContentType}).</li>
 * <li>An optional SignerInfo field, used to interpret the digital signature associated with the content.</li>
 * <li>An optional set of X.509 certificates and a set of X.509 CRLs.</li>
 * </ul>
 * </p>
 * 
 * @see SignerInfo
 * @see ContentInfo
 * @see PKCS7ContentType
 * @see X509Certificate
 */

public class PKCS7 {
    /**
     * A OpenSSL CMS context
     */
    private OpenSSLPKCS7Context pkcs7Ctx;
    /**
     * Type of PKCS7 object
     */
    private PKCS7ContentType type;
    /**
     * Content of this object
     */
    private ContentInfo contentInfo;
    /**
     * Represent the detached digital signature for out of band.
     */
    private boolean isDetached;
    /**
     * List of certificates, which can be included in this object.
     */
    private Set<OpenSSLX509CertificateHolder> certificates;
    /**
     * List of crls, which can be included in this object.
     */
    private Set<OpenSSLCRLHolder> crls;
    /**
     * A list of SignerInfos, which is contains a list of digital signature(s) on the content. This field is optional.
     */
    private SignerInfo[] signerInfos;
    /**
     * A list of attribute certificates, which can be included in this object.
     */
    private Set<X509AttributeCertificate> atCertificates;
    /**
     * Auxiliary field, consist of links to source SignerInfos for update.
     */
    private HashMap<SignerInfo, Long> currentSignerInfo;

    private void initCtx() {
        pkcs7Ctx = new OpenSSLPKCS7Context();
    }

    /**
     * create PKCS7 structure from Bytes stream
     * 
     * @param in
     *            define stream where from not decoded bytes stream
     * @throws ASN1FormatException
     *             if cms structure has incorrect asn1 format
     * @throws PKCS7Exception
     *             error on cms structure parsing
     * @throws IOException
     */
    public PKCS7(InputStream in) throws ASN1FormatException, PKCS7Exception, IOException {
        OpenSSLBIOInputStream bioIS = null;
        try {
            // The BIO wrapper is released and closed in the finally block even when decoding or
            // any parse step throws.
            bioIS = new OpenSSLBIOInputStream(in, true);
            pkcs7Ctx = new OpenSSLPKCS7Context(NativeCrypto.d2i_PKCS7_bio_bel(bioIS.getBioContext()));
            // The type is parsed first. Certificate, attribute certificate and CRL fields stay
            // null when the message has no such stack, and the getters turn that into empty
            // arrays.
            parsetype();
            parseContentInfo();
            parseSignerInfos();
            parseCertificates();
            parseAttributeCertificates();
            parseCrls();
            pkcs7Ctx.dummyTouch();
        } finally {
            if (bioIS != null) {
                bioIS.release();
                bioIS.close();
            }
        }
    }

    /**
     * Create PKCS7 structure from Bytes stream represented as byte array<br>
     * see<br>
     * {@link #PKCS7(InputStream)}
     * 
     * @param bytes
     * @throws ASN1FormatException
     * @throws PKCS7Exception
     * @throws IOException
     */
    public PKCS7(byte[] bytes) throws ASN1FormatException, PKCS7Exception, IOException {
        this(new ByteArrayInputStream(bytes));
    }

    /**
     * Create empty cms structure, which need to filling
     */
    public PKCS7() {
        // The native structure starts empty, and the Java fields stay null until the setters are
        // called.
        pkcs7Ctx = new OpenSSLPKCS7Context(NativeCrypto.PKCS7_new());
    }

    /**
     * Create a <code>CMSSignedData</code> object with a few structures from source <tt>CMSSignedData</tt> object. Typically is used to
     * Counter-signs some fields in <tt>CMSSignedData</tt> object.
     * 
     */
    public PKCS7(PKCS7ContentType type, ContentInfo contentInfo, boolean isDetached, X509Certificate[] certificates, X509CRL[] crls,
            SignerInfo[] signerInfos) throws PKCS7Exception {
        initCtx();
        setType(type);
        // setSignerInfos must run before setSignerInfoDigests. It fills currentSignerInfo, which
        // setSignerInfoDigests uses to find the duplicated native signer for each source
        // SignerInfo.
        setSignerInfos(signerInfos);
        setCertificates(certificates);
        setCrls(crls);
        setContentInfo(contentInfo);
        setDetached(isDetached);
        setSignerInfoDigests(signerInfos);
    }

    /**
     * Create a <code>CMSSignedData</code> object with the specified embedded certificate, signer information objects.
     * 
     * @param contentInfo
     *            an encapsulated <tt>ContentInfo</tt> object.
     * @param certificates
     *            an array of <tt>X509Certificate</tt> that includes every certificate needed to verify all signer information objects.
     *            This can be an empty array if all signer information is self-contained (i.e., no certificates need to be downloaded for
     *            signature validation).
     * @param signerInfos
     *            an array of <tt>SignerInfo</tt> that stores the cryptographic operations producing a CMS binary message. This must
     *            contain at least one element.
     * @throws PKCS7Exception
     *             thrown if an internal CMS error occurs.
     */
    public PKCS7(ContentInfo contentInfo, X509Certificate[] certificates, SignerInfo[] signerInfos) throws PKCS7Exception {
        initCtx();
        setContentInfo(contentInfo);
        setCertificates(certificates);
        // Signer infos are duplicated into the context. Unlike the six-argument constructor, no
        // prehashed digest is applied or re-signed here.
        setSignerInfos(signerInfos);

    }

    /**
     * Create a <code>CMSSignedData</code> object with pairs of
     * <code>certificates<code> and <code>crls</code>
     * The certificates and crls are added to the <code>CMSSignedData</code> object.
     * </p>
     * 
     * @throws PKCS7Exception
     */
    public PKCS7(X509Certificate[] certificates, X509CRL[] crls) throws PKCS7Exception {
        initCtx();
        // Builds a message that carries only certificates and CRLs, with no content or signers.
        setCertificates(certificates);
        setCrls(crls);

    }

    public OpenSSLPKCS7Context getPKCS7Context() {
        return pkcs7Ctx;
    }

    /*
     * getters and setters with ASN-decoding
     */

    /**
     * 
     * 
     * @return the <code>ContentInfo</code> object of this message.
     */
    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public void setContentInfo(ContentInfo contentInfo) throws PKCS7Exception {
        this.contentInfo = contentInfo;
        // contentInfo and its content must not be null, because the type NID and the content
        // length are read without checks. The content is written through a native BIO and then
        // finalized into the context.
        NativeCrypto.PKCS7_content_new(pkcs7Ctx, contentInfo.getContentType().getOid().getNid());
        long bioRef = 0;
        try {
            bioRef = NativeCrypto.PKCS7_dataInit(pkcs7Ctx, 0);
            NativeCrypto.BIO_write(bioRef, contentInfo.getContent(), 0, contentInfo.getContent().length);
            NativeCrypto.PKCS7_dataFinal(pkcs7Ctx, bioRef);
            pkcs7Ctx.dummyTouch();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The BIO is freed whether or not the write succeeded. Zero means dataInit returned no
            // BIO.
            if (bioRef != 0)
                NativeCrypto.BIO_free_all(bioRef);
        }

    }

    /**
     * Define digital signature style. There is two variant of signature:
     * <ul>
     * <li>detached - <code>SignerInfo</code> does not store original data. Original data must be received separately, that requires
     * additional bandwidth
     * <li>embedded signature</code>
     * </ul>
     * 
     * @return <code>true</code> if content information does not include data which was signed.
     */
    public boolean isDetached() {
        return isDetached;
    }

    public void setDetached(boolean isDetached) {
        this.isDetached = isDetached;
        // The Java flag and the native flag are set together. The native side takes 1 for detached
        // and 0 for embedded.
        NativeCrypto.PKCS7_set_detached(pkcs7Ctx, isDetached ? 1 : 0);
        pkcs7Ctx.dummyTouch();
    }

    /**
     * 
     * @return PKCS #7 content type
     * @see PKCS7ContentType
     */
    public PKCS7ContentType getType() {
        return type;
    }

    public void setType(PKCS7ContentType type) {
        this.type = type;
        // type must not be null, because its NID is read unguarded.
        NativeCrypto.PKCS7_set_type(pkcs7Ctx, type.getOid().getNid());
        pkcs7Ctx.dummyTouch();
    }

    /**
     * 
     * @return an array of attribute certificates, which are attached to this CMSSignedData object.
     */
    public X509AttributeCertificate[] getAttributeCertificates() {
        // Returns a fresh array on each call. It is never null and is empty when nothing was
        // parsed or set.
        if (atCertificates != null && atCertificates.size() > 0) {
            return atCertificates.toArray(new X509AttributeCertificate[0]);
        }
        return new X509AttributeCertificate[0];
    }

    /**
     * Set attribute certificates in DER-encoded form. Attribute certificates owned only by ASN- encoded form, non-encoded value of
     * certificates does not store.
     * 
     * @param certificates
     */
    public void setAttributeCertificates(X509AttributeCertificate... certificates) {
        // Only the Java-side set is replaced. Nothing here removes entries the native context
        // already holds.
        atCertificates = new HashSet<X509AttributeCertificate>();
        for (X509AttributeCertificate cert : certificates) {

            try {
                // Each certificate is decoded again from its encoding, so the set holds new native
                // objects rather than the caller's instances.
                X509AttributeCertificate attrCertCopy = new X509AttributeCertificate(NativeCrypto.d2i_X509AT(cert.getEncoded()), true);
                atCertificates.add(attrCertCopy);
                // certificates set previously also must modified:
                NativeCrypto.PKCS7_add_attribute_certificate(pkcs7Ctx, attrCertCopy.getContext());
            } catch (Exception e) {
                // Any failure stops the loop. Certificates handled before it stay in both the set
                // and the context.
                throw new IllegalArgumentException("Can not parse certificate", e);
            }
        }
        pkcs7Ctx.dummyTouch();

    }

    /**
     * Get certificates in form of ASN-encoded data
     * 
     * @return
     * @see OpenSSLX509Certificate
     */
    public X509Certificate[] getCertificates() {
        // toArray into X509Certificate[] requires every holder to be an X509Certificate, otherwise
        // it throws ArrayStoreException. Returns a fresh array, never null.
        if (certificates != null && certificates.size() > 0) {
            return certificates.toArray(new X509Certificate[0]);
        }
        return new X509Certificate[0];
    }

    /**
     * set certificate in ASN- decoded form <code>X509Certificate</code>. <code>X509Certificate</code> provided by default JCE service
     * provider form underline ASN-encoding
     * 
     * @param certificates
     */
    public void setCertificates(X509Certificate... certificates) {
        this.certificates = new HashSet<OpenSSLX509CertificateHolder>();
        for (X509Certificate cert : certificates) {
            try {
                // The certificate is re-decoded from DER. Only CertificateEncodingException is
                // turned into IllegalArgumentException, and certificates already added stay added.
                OpenSSLX509CertificateHolder h = new OpenSSLX509CertificateHolder(NativeCrypto.d2i_X509(cert.getEncoded()), true);
                this.certificates.add(h);
                // certificates set previously also must modified:
                NativeCrypto.PKCS7_add_certificate(pkcs7Ctx, h.getContext());
                h.dummyTouch();
            } catch (CertificateEncodingException e) {
                throw new IllegalArgumentException("Can not parse certificate", e);
            }
        }
        pkcs7Ctx.dummyTouch();

    }

    /**
     * Sets the issuer certificate of each SignerInfo from the certificates of this message and sets the default PKCS7 version.
     * 
     * @throws CertificateEncodingException
     */
    public void convertFromCMS() throws CertificateEncodingException {
        // getting issuer certificates:
        for (SignerInfo si : getSignerInfos()) {

            // getCertificate returns null when no certificate in this message matches the signer,
            // so the issuer may be set to null.
            X509Certificate issuer = getCertificate(si);
            si.setIssuerCert(issuer);
        }

        // The version is reset only after every issuer has been assigned.
        NativeCrypto.PKCS7_set_default_version(pkcs7Ctx);
        pkcs7Ctx.dummyTouch();

    }

    /**
     * 
     * @return a list of CRLs for this CMSSignedData object.
     */
    public X509CRL[] getCrls() {
        // Same contract as getCertificates: a fresh array that is never null. Each holder must be
        // an X509CRL, or toArray throws ArrayStoreException.
        if (crls != null && crls.size() > 0) {
            return crls.toArray(new X509CRL[0]);
        }
        return new X509CRL[0];
    }

    public void setCrls(X509CRL... crls) {
        this.crls = new HashSet<OpenSSLCRLHolder>();
        for (X509CRL crl : crls) {
            try {
                // Each CRL is re-decoded from its encoding. An encoding failure stops the loop and
                // leaves the earlier CRLs added.
                OpenSSLCRLHolder h = new OpenSSLCRLHolder(NativeCrypto.d2i_X509_CRL(crl.getEncoded()), true);
                this.crls.add(h);
                // crls set previously also must be modified:
                NativeCrypto.PKCS7_add_crl(pkcs7Ctx, h.getContext());
            } catch (CRLException e) {
                throw new IllegalArgumentException("Can not parse CRL", e);
            }
        }
        pkcs7Ctx.dummyTouch();
    }

    /**
     * @return a list of SignerInformation objects for this CMSSignedData object.
     */
    public SignerInfo[] getSignerInfos() {
        // Returns the stored array itself, not a copy. For a parsed message it has one entry per
        // native signer, possibly zero.
        return signerInfos;
    }

    /**
     * All SignerInfos, which contain setted digest, must be re-signed
     * 
     * @param signerInfos
     * @throws PKCS7Exception
     */
    private void setSignerInfoDigests(SignerInfo[] signerInfos) throws PKCS7Exception {
        for (SignerInfo si : signerInfos) {
            if (si.getDigest() != null) {
                // Only SignerInfos passed to setSignerInfos have a duplicated context. Any other
                // SignerInfo carrying a digest makes this throw.
                if (currentSignerInfo.get(si) == null) {
                    throw new PKCS7Exception("Error set prehashed digest");
                } else {
                    long curCtx = currentSignerInfo.get(si).longValue();
                    // The digest attribute is added before signing so that the new signature
                    // covers it. Only the duplicate is changed, never the source SignerInfo's
                    // context.
                    NativeCrypto.PKCS7_add1_attrib_digest(curCtx, si.getDigest());
                    NativeCrypto.PKCS7_SIGNER_INFO_sign(curCtx);
                }

            }
        }

    }

    /**
     * Set signerInfos , modification of signerInfos <code>List</code> does not provide modification of internal <code>SignerInfo</code>
     * . List of source <code>SignerInfo</code> objects stored separately by then.
     * 
     * @param signerInfos
     */
    public void setSignerInfos(SignerInfo[] signerInfos) {
        // Stores the caller's array as is. Each SignerInfo is duplicated and the duplicate goes
        // into the context, so later changes to the source do not reach the message.
        this.signerInfos = signerInfos;
        // update each signerInfo object from responding context
        if (currentSignerInfo == null) {
            // The map is created once and kept across calls, so repeated calls add more native
            // signers and more entries.
            currentSignerInfo = new HashMap<SignerInfo, Long>();
        }
        for (SignerInfo si : signerInfos) {
            long signerCtx = NativeCrypto.PKCS7_SIGNER_INFO_dup(si.getContext());
            NativeCrypto.PKCS7_add_signer(pkcs7Ctx, signerCtx);
            // Keyed by the source object. If an equal SignerInfo appears twice, both duplicates
            // are added natively but only the last one stays in the map.
            currentSignerInfo.put(si, signerCtx);
        }

        pkcs7Ctx.dummyTouch();
    }

    /**
     * the method is used to return any X.509 certificate for the signer associated with signerInformation of this CMSSignedData
     * object.
     * 
     * @param si
     *            of type <code>SignerInfo</code> (usually obtained from {@link #getSignerInfos()})
     * @return the matching certificate if one is available null otherwise.
     */
    public X509Certificate getCertificate(SignerInfo si) {
        // Looks for the signer's certificate among this message's certificates. Zero means there
        // is no match.
        long certCtx = NativeCrypto.PKCS7_cert_from_signer_info(pkcs7Ctx, si.getContext());
        si.dummyTouch();
        pkcs7Ctx.dummyTouch();
        if (certCtx != 0) {
            // Returns a certificate rebuilt from its DER encoding rather than the native object
            // itself.
            OpenSSLX509CertificateHolder temp = new OpenSSLX509CertificateHolder(certCtx, false);
            try {
                return OpenSSLX509Certificate.fromX509Der(temp.getEncoded());
            } catch (CertificateEncodingException e) {
                // An encoding failure is only printed. Callers get null, the same as when there is
                // no match.
                e.printStackTrace();
                return null;
            }
        }
        return null;

    }

    /**
     * Verify the digital signature on a CMSSignedData message with embedded originator data.
     * 
     * @return the result of verifying the given <code>SignerInfo</code>
     */
    public SignerInfo verify(SignerInfo info, byte[] bytes) throws PKCS7Exception, SignatureException {
        // Returns whatever SignerInfo.verify returns. verify(byte[]) treats null as not verified.
        return info.verify(this, bytes);
    }

    /**
     * Verify the digital signature from ASN-message with detached data
     * 
     * @return a verified SignerInformation structure if one is available <code>null</code> otherwise.
     * @throws PKCS7Exception
     */
    public SignerInfo verifyDetached(SignerInfo info) throws PKCS7Exception {
        return info.verifyWithoutHashComparing(this);
    }

    /**
     * Check any of signature entries (structures which contains in encapsulated data)
     * 
     * @return the list of verified SignerInformation objects (note, users should check the participant certificates to see if it is to be
     *         trusted), or <code>null</code> if none was verified.
     * @throws PKCS7Exception
     * @throws SignatureException
     */
    public SignerInfo[] verify(byte[] bytes) throws PKCS7Exception, SignatureException {
        // Signers that return null are dropped, and an exception from any signer stops the loop.
        // When none verified, the result is null, never an empty array.
        List<SignerInfo> res = new ArrayList<SignerInfo>();
        for (SignerInfo si : signerInfos) {
            SignerInfo signerInfo = verify(si, bytes);
            if (signerInfo != null)
                res.add(signerInfo);
        }
        return res.size() == 0 ? null : res.toArray(new SignerInfo[0]);
    }

    public SignerInfo[] verify() throws PKCS7Exception, SignatureException {
        // Passes null as the data to each signer's verify.
        return verify(null);
    }

    /**
     * 
     * @return an ASN.1 encoded representation of this object.
     */
    public byte[] getEncoded() {
        // Encodes the native context, so the result reflects every change the setters made there.
        byte[] value = NativeCrypto.i2d_PKCS7_ctx(pkcs7Ctx);
        pkcs7Ctx.dummyTouch();
        return value;

    }

    /*
     * Getting structures from native binary CMS context
     */
    /**
     * initialization of following data
     * 
     * <code>PKCS7ContentType type</code>
     */
    private void parsetype() {
        type = PKCS7ContentType.getByNid(NativeCrypto.PKCS7_get_type_nid(pkcs7Ctx));
    }

    /**
     * initialization of following data
     * <p>
     * <code>ContentInfo contentInfo</code>
     * </p>
     * <p>
     * <code>boolean isDetached</code>
     * </p>
     * 
     * @throws PKCS7Exception
     */
    private void parseContentInfo() throws PKCS7Exception {
        // The native value 1 means detached, and any other value is treated as embedded.
        isDetached = NativeCrypto.PKCS7_get_detached(pkcs7Ctx) == 1;
        long pkcs7ContentRef = NativeCrypto.PKCS7_get_content(pkcs7Ctx);
        contentInfo = new ContentInfo();
        // Without inner content the ContentInfo gets no content type.
        if (pkcs7ContentRef != 0) {
            OpenSSLPKCS7Context pkcs7ontent = new OpenSSLPKCS7Context(pkcs7ContentRef, false);
            PKCS7ContentType type = PKCS7ContentType.getByNid(NativeCrypto.PKCS7_get_type_nid(pkcs7ontent));
            if (type != null) {
                contentInfo.setContentType(type);
            } else {
                throw new PKCS7Exception("Unknow PKCS7 type: " + NativeCrypto.PKCS7_get_type_nid(pkcs7ontent));
            }

        }
        // the content is read repeatedly until a non-empty result is returned
        if (!isDetached)
            for (int i = 0; i < 100; i++) {
                byte[] content = NativeCrypto.PKCS7_get_data(pkcs7Ctx);
                contentInfo.setContent(content);
                if (content != null && content.length > 0)
                    break;
            }

    }

    private void parseSignerInfos() {
        long signersStack = NativeCrypto.PKCS7_get_signer_info(pkcs7Ctx);
        // The array always matches the native stack size, so a message without signers gives an
        // empty array, not null.
        int signersNum = NativeCrypto.sk_PKCS7_SIGNER_INFO_num(signersStack);
        signerInfos = new SignerInfo[signersNum];
        for (int i = 0; i < signersNum; i++) {
            long signer = NativeCrypto.sk_PKCS7_SIGNER_INFO_value(signersStack, i);
            // Each SignerInfo wraps the pointer taken from the stack, without decoding a copy.
            signerInfos[i] = new SignerInfo(signer);
        }
    }

    /**
     * Decode list of attribute certificates from underling context
     */
    private void parseAttributeCertificates() {
        long stackOfCertificates = NativeCrypto.PKCS7_get_attribute_certificates(pkcs7Ctx);
        // A zero stack leaves atCertificates null, and getAttributeCertificates maps that to an
        // empty array.
        if (stackOfCertificates != 0) {
            atCertificates = new HashSet<X509AttributeCertificate>();
            int certsNum = NativeCrypto.sk_X509AT_num(stackOfCertificates);
            for (int i = 0; i < certsNum; i++) {
                long certRef = NativeCrypto.sk_X509AT_value(stackOfCertificates, i);
                // Entries are wrapped in place, unlike setAttributeCertificates, which decodes
                // fresh copies.
                atCertificates.add(new X509AttributeCertificate(certRef, false));
            }
        }
    }

    /**
     * Decode list of certificates from underling context
     */
    private void parseCertificates() {
        long stackOfCertificates = NativeCrypto.PKCS7_get_certificates(pkcs7Ctx);
        // A zero stack leaves certificates null, and getCertificates maps that to an empty array.
        if (stackOfCertificates != 0) {
            certificates = new HashSet<OpenSSLX509CertificateHolder>();
            int certsNum = NativeCrypto.sk_X509_num(stackOfCertificates);
            for (int i = 0; i < certsNum; i++) {
                long certRef = NativeCrypto.sk_X509_value(stackOfCertificates, i);
                // Holders wrap the stack entries in place, unlike setCertificates, which decodes
                // fresh copies.
                certificates.add(new OpenSSLX509CertificateHolder(certRef, false));
            }
        }

    }

    /**
     * Decode list of crls from underling context
     */
    private void parseCrls() {
        long stackOfCrls = NativeCrypto.PKCS7_get_crls(pkcs7Ctx);
        // A zero stack leaves crls null, and getCrls maps that to an empty array.
        if (stackOfCrls != 0) {
            crls = new HashSet<OpenSSLCRLHolder>();
            int crlsNum = NativeCrypto.sk_X509_CRL_num(stackOfCrls);
            for (int i = 0; i < crlsNum; i++) {
                long crlRef = NativeCrypto.sk_X509_CRL_value(stackOfCrls, i);
                // Holders wrap the stack entries in place, unlike setCrls, which decodes fresh
                // copies.
                crls.add(new OpenSSLCRLHolder(crlRef, false));
            }
        }
    }

}
