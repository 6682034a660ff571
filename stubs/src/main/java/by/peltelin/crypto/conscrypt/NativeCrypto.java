/*
 * Native contexts are keys into the static HANDLES table, drawn from a counter that only rises.
 * Freeing a handle removes only its table entry. The functions below do their work over the JDK
 * and Bouncy Castle, and the comments that follow note where they do less than OpenSSL does.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;
import by.peltelin.crypto.conscrypt.util.ASN1FormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AttCertIssuer;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.bouncycastle.asn1.x509.AttributeCertificateInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.V2Form;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Stand-in for the JNI class NativeCrypto of the native OpenSSL library, which cannot be had here.
 * It has only the functions the callers use and does their work in Java over the JDK and Bouncy
 * Castle: PKCS7 parse, build and signature check, attribute certificates, BIOs and the OpenSSL
 * NIDs and verify error texts. A native context is a handle (a long, never 0) to a Java object
 * kept in a table until it is freed.
 */
public final class NativeCrypto {

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private NativeCrypto() {
    }

    static long put(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, object);
        return handle;
    }

    static <T> T get(long handle, Class<T> type) {
        Object object = HANDLES.get(handle);
        if (!type.isInstance(object)) {
            throw new NullPointerException("No " + type.getSimpleName() + " at context " + handle);
        }
        return type.cast(object);
    }

    static void free(long handle) {
        HANDLES.remove(handle);
    }

    /** A BIO: reads from a stream or writes to one. */
    static final class Bio {
        final InputStream in;
        final OutputStream out;

        Bio(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }
    }

    /** A PKCS7 structure. Signed data keeps its inner content as a handle, other types keep their content. */
    private static final class Pkcs7 {
        ASN1ObjectIdentifier type;
        byte[] data;
        ASN1Encodable other;
        long content;
        boolean detached;
        boolean defaultVersion;
        final List<Long> certs = new ArrayList<Long>();
        final List<Long> crls = new ArrayList<Long>();
        final List<Long> attrCerts = new ArrayList<Long>();
        final List<Long> signers = new ArrayList<Long>();
        final long certStack = put(certs);
        final long crlStack = put(crls);
        final long attrCertStack = put(attrCerts);
        final long signerStack = put(signers);

        Pkcs7(ASN1ObjectIdentifier type) {
            this.type = type;
        }

        boolean isSigned() {
            return CMSObjectIdentifiers.signedData.equals(type);
        }
    }

    /** An attribute certificate with its validity times, which the getters hand out as contexts. */
    private static final class X509AT {
        final AttributeCertificate cert;
        final long notBefore;
        final long notAfter;

        X509AT(AttributeCertificate cert) {
            this.cert = cert;
            this.notBefore = put(cert.getAcinfo().getAttrCertValidityPeriod().getNotBeforeTime());
            this.notAfter = put(cert.getAcinfo().getAttrCertValidityPeriod().getNotAfterTime());
        }
    }

    // --- objects and NIDs

    private static final Map<Integer, String> NID_TO_OID = new HashMap<Integer, String>();
    static {
        NID_TO_OID.put(21, "1.2.840.113549.1.7.1");
        NID_TO_OID.put(22, "1.2.840.113549.1.7.2");
        NID_TO_OID.put(23, "1.2.840.113549.1.7.3");
        NID_TO_OID.put(24, "1.2.840.113549.1.7.4");
        NID_TO_OID.put(25, "1.2.840.113549.1.7.5");
        NID_TO_OID.put(26, "1.2.840.113549.1.7.6");
        NID_TO_OID.put(207, "1.2.840.113549.1.9.16.1.4");
    }

    /** @return the NID of a dotted OID, 0 (NID_undef) when unknown */
    public static int OBJ_txt2nid(String oid) {
        // Only the seven NIDs put into the table above are known, and only as dotted text.
        // OpenSSL's OBJ_txt2nid knows many more objects and also accepts short and long names,
        // which give 0 here.
        for (Map.Entry<Integer, String> e : NID_TO_OID.entrySet()) {
            if (e.getValue().equals(oid)) {
                return e.getKey();
            }
        }
        return 0;
    }

    /** @return the dotted OID of a NID, null when unknown */
    public static String OBJ_nid2txt(int nid) {
        return NID_TO_OID.get(nid);
    }

    private static int nidOf(ASN1ObjectIdentifier oid) {
        return oid == null ? 0 : OBJ_txt2nid(oid.getId());
    }

    private static ASN1ObjectIdentifier oidOf(int nid) {
        String oid = OBJ_nid2txt(nid);
        if (oid == null) {
            throw new IllegalArgumentException("Unknown NID: " + nid);
        }
        return new ASN1ObjectIdentifier(oid);
    }

    public static long DUMMY_touch(long context) {
        return context;
    }

    // --- BIO

    public static long create_BIO_OutputStream(OutputStream os) {
        return put(new Bio(null, os));
    }

    public static void BIO_write(long bio, byte[] data, int offset, int length) throws IOException {
        get(bio, Bio.class).out.write(data, offset, length);
    }

    public static void BIO_free_all(long bio) {
        free(bio);
    }

    /** Reads one ASN.1 object from the BIO, leaving what follows it in the stream. */
    private static ASN1Primitive readObject(long bio) throws IOException {
        return new ASN1InputStream(get(bio, Bio.class).in).readObject();
    }

    // --- X.509 certificates and CRLs

    public static long d2i_X509(byte[] der) {
        try {
            return put(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot parse certificate", e);
        }
    }

    public static long d2i_X509_CRL(byte[] der) {
        try {
            return put(CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot parse CRL", e);
        }
    }

    public static int sk_X509_num(long stack) {
        return get(stack, List.class).size();
    }

    public static long sk_X509_value(long stack, int i) {
        // An index out of range throws IndexOutOfBoundsException from the list, unlike OpenSSL's
        // sk_value, which returns NULL. The CRL, attribute certificate and signer stack functions
        // all pass through here.
        return (Long) get(stack, List.class).get(i);
    }

    public static int sk_X509_CRL_num(long stack) {
        return sk_X509_num(stack);
    }

    public static long sk_X509_CRL_value(long stack, int i) {
        return sk_X509_value(stack, i);
    }

    public static int sk_X509AT_num(long stack) {
        return sk_X509_num(stack);
    }

    public static long sk_X509AT_value(long stack, int i) {
        return sk_X509_value(stack, i);
    }

    public static int sk_PKCS7_SIGNER_INFO_num(long stack) {
        return sk_X509_num(stack);
    }

    public static long sk_PKCS7_SIGNER_INFO_value(long stack, int i) {
        return sk_X509_value(stack, i);
    }

    /** OpenSSL's X509_V_ERR texts, indexed by code. */
    private static final String[] VERIFY_ERRORS = {
        "ok", "unspecified certificate verification error", "unable to get issuer certificate",
        "unable to get certificate CRL", "unable to decrypt certificate's signature",
        "unable to decrypt CRL's signature", "unable to decode issuer public key",
        "certificate signature failure", "CRL signature failure", "certificate is not yet valid",
        "certificate has expired", "CRL is not yet valid", "CRL has expired",
        "format error in certificate's notBefore field", "format error in certificate's notAfter field",
        "format error in CRL's lastUpdate field", "format error in CRL's nextUpdate field", "out of memory",
        "self signed certificate", "self signed certificate in certificate chain",
        "unable to get local issuer certificate", "unable to verify the first certificate",
        "certificate chain too long", "certificate revoked", "invalid CA certificate",
        "path length constraint exceeded", "unsupported certificate purpose", "certificate not trusted",
        "certificate rejected", "subject issuer mismatch", "authority and subject key identifier mismatch",
        "authority and issuer serial number mismatch", "key usage does not include certificate signing",
        "unable to get CRL issuer certificate", "unhandled critical extension",
        "key usage does not include CRL signing", "unhandled critical CRL extension",
        "invalid non-CA certificate (has CA markings)", "proxy path length constraint exceeded",
        "key usage does not include digital signature",
        "proxy certificates not allowed, please set the appropriate flag",
        "invalid or inconsistent certificate extension", "invalid or inconsistent certificate policy extension",
        "no explicit policy", "Different CRL scope", "Unsupported extension feature",
        "RFC 3779 resource not subset of parent's resources", "permitted subtree violation",
        "excluded subtree violation", "name constraints minimum and maximum not supported",
        "application verification failure"
    };

    public static String X509_verify_cert_error_string(int code) {
        if (code >= 0 && code < VERIFY_ERRORS.length) {
            return VERIFY_ERRORS[code];
        }
        return "error number " + code;
    }

    // --- PKCS7

    public static long PKCS7_new() {
        // OpenSSL's PKCS7_new leaves the type unset until PKCS7_set_type is called. Here a new
        // structure is already signed data, with empty stacks and no content.
        return put(new Pkcs7(CMSObjectIdentifiers.signedData));
    }

    /** Frees the structure with its content and the certificates, CRLs and signers it holds. */
    public static void PKCS7_free(long ctx) {
        Object object = HANDLES.remove(ctx);
        if (object instanceof Pkcs7) {
            Pkcs7 p = (Pkcs7) object;
            for (List<Long> stack : Arrays.asList(p.certs, p.crls, p.attrCerts, p.signers)) {
                for (long h : stack) {
                    if (HANDLES.get(h) instanceof X509AT) {
                        X509AT_free(h);
                    }
                    free(h);
                }
            }
            free(p.certStack);
            free(p.crlStack);
            free(p.attrCertStack);
            free(p.signerStack);
            if (p.content != 0) {
                PKCS7_free(p.content);
            }
        }
    }

    private static Pkcs7 pkcs7(OpenSSLContext ctx) {
        return get(ctx.getContext(), Pkcs7.class);
    }

    public static long d2i_PKCS7_bio_bel(long bio) throws ASN1FormatException, IOException {
        ASN1Primitive object = readObject(bio);
        if (object == null) {
            throw new ASN1FormatException("No PKCS7 structure in the input");
        }
        try {
            return put(parsePkcs7(ContentInfo.getInstance(object)));
        } catch (IllegalArgumentException e) {
            throw new ASN1FormatException("Bad PKCS7 structure: " + e.getMessage());
        }
    }

    private static Pkcs7 parsePkcs7(ContentInfo ci) {
        Pkcs7 p = new Pkcs7(ci.getContentType());
        ASN1Encodable content = ci.getContent();
        if (!p.isSigned()) {
            if (content instanceof ASN1OctetString) {
                p.data = ((ASN1OctetString) content).getOctets();
            } else {
                p.other = content;
            }
            return p;
        }
        SignedData sd = SignedData.getInstance(content);
        p.content = put(parsePkcs7(sd.getEncapContentInfo()));
        p.detached = sd.getEncapContentInfo().getContent() == null;
        if (sd.getCertificates() != null) {
            for (ASN1Encodable c : sd.getCertificates()) {
                try {
                    if (c instanceof ASN1Sequence) {
                        p.certs.add(d2i_X509(c.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
                    } else if (c instanceof ASN1TaggedObject && ((ASN1TaggedObject) c).getTagNo() == 2) {
                        p.attrCerts.add(put(new X509AT(AttributeCertificate.getInstance(
                                ASN1Sequence.getInstance((ASN1TaggedObject) c, false)))));
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }
        }
        if (sd.getCRLs() != null) {
            for (ASN1Encodable crl : sd.getCRLs()) {
                try {
                    p.crls.add(d2i_X509_CRL(crl.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }
        }
        for (ASN1Encodable si : sd.getSignerInfos()) {
            p.signers.add(put(SignerInfo.getInstance(si)));
        }
        return p;
    }

    public static byte[] i2d_PKCS7_ctx(OpenSSLContext ctx) {
        try {
            return encodePkcs7(pkcs7(ctx)).getEncoded(ASN1Encoding.DL);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode PKCS7", e);
        }
    }

    private static ContentInfo encodePkcs7(Pkcs7 p) throws IOException {
        if (!p.isSigned()) {
            return new ContentInfo(p.type, p.data != null ? new DEROctetString(p.data) : p.other);
        }
        List<ASN1Encodable> digestAlgs = new ArrayList<ASN1Encodable>();
        ASN1EncodableVector signers = new ASN1EncodableVector();
        for (long h : p.signers) {
            SignerInfo si = get(h, SignerInfo.class);
            signers.add(si);
            if (!digestAlgs.contains(si.getDigestAlgorithm())) {
                digestAlgs.add(si.getDigestAlgorithm());
            }
        }
        ASN1EncodableVector certs = new ASN1EncodableVector();
        for (long h : p.certs) {
            certs.add(ASN1Primitive.fromByteArray(encoded(get(h, X509Certificate.class))));
        }
        for (long h : p.attrCerts) {
            certs.add(new DERTaggedObject(false, 2, get(h, X509AT.class).cert));
        }
        ASN1EncodableVector crls = new ASN1EncodableVector();
        for (long h : p.crls) {
            try {
                crls.add(ASN1Primitive.fromByteArray(get(h, X509CRL.class).getEncoded()));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        ContentInfo inner = p.content == 0 ? new ContentInfo(CMSObjectIdentifiers.data, null)
                : encodePkcs7(get(p.content, Pkcs7.class));
        if (p.detached) {
            inner = new ContentInfo(inner.getContentType(), null);
        }
        SignedData sd = new SignedData(new DLSet(digestAlgs.toArray(new ASN1Encodable[0])), inner, certs.size() == 0 ? null : new DLSet(certs),
                crls.size() == 0 ? null : new DLSet(crls), new DLSet(signers));
        ASN1Encodable body = sd;
        if (p.defaultVersion) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            ASN1Sequence seq = ASN1Sequence.getInstance(sd);
            v.add(new ASN1Integer(1));
            for (int i = 1; i < seq.size(); i++) {
                v.add(seq.getObjectAt(i));
            }
            body = new DLSequence(v);
        }
        return new ContentInfo(CMSObjectIdentifiers.signedData, body);
    }

    private static byte[] encoded(X509Certificate cert) throws IOException {
        try {
            return cert.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static int PKCS7_get_type_nid(OpenSSLContext ctx) {
        return nidOf(pkcs7(ctx).type);
    }

    public static void PKCS7_set_type(OpenSSLContext ctx, int nid) {
        // OpenSSL's PKCS7_set_type also sets up a fresh body for the new type. Here only the OID
        // changes: content, data, stacks and flags are kept, and isSigned follows the new OID.
        pkcs7(ctx).type = oidOf(nid);
    }

    public static int PKCS7_get_detached(OpenSSLContext ctx) {
        return pkcs7(ctx).detached ? 1 : 0;
    }

    public static void PKCS7_set_detached(OpenSSLContext ctx, int detached) {
        pkcs7(ctx).detached = detached == 1;
    }

    /** @return the inner content of signed data, 0 for other types or when there is none */
    public static long PKCS7_get_content(OpenSSLContext ctx) {
        Pkcs7 p = pkcs7(ctx);
        return p.isSigned() ? p.content : 0;
    }

    /** @return the content octets (of the inner content for signed data), null when there are none */
    public static byte[] PKCS7_get_data(OpenSSLContext ctx) {
        Pkcs7 p = pkcs7(ctx);
        if (p.isSigned()) {
            if (p.content == 0) {
                return null;
            }
            p = get(p.content, Pkcs7.class);
        }
        try {
            return p.data != null ? p.data.clone() : p.other != null ? p.other.toASN1Primitive().getEncoded() : null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a new, empty inner content of the given type. Only signed data takes one. */
    public static void PKCS7_content_new(OpenSSLContext ctx, int nid) {
        Pkcs7 p = pkcs7(ctx);
        // OpenSSL's PKCS7_content_new also accepts digested data. Here every type but signed data
        // throws.
        if (!p.isSigned()) {
            throw new IllegalStateException("PKCS7 type " + p.type + " does not take content");
        }
        if (p.content != 0) {
            PKCS7_free(p.content);
        }
        p.content = put(new Pkcs7(oidOf(nid)));
    }

    /** @return a BIO that collects the content until PKCS7_dataFinal */
    public static long PKCS7_dataInit(OpenSSLContext ctx, long bio) {
        pkcs7(ctx);
        // The bio argument is ignored and no digest is set up. OpenSSL's PKCS7_dataInit chains a
        // digest BIO for each signer onto the given BIO. The BIO returned here only buffers the
        // written bytes in memory.
        return put(new Bio(null, new ByteArrayOutputStream()));
    }

    public static void PKCS7_dataFinal(OpenSSLContext ctx, long bio) {
        Pkcs7 p = pkcs7(ctx);
        if (p.isSigned()) {
            if (p.content == 0) {
                p.content = put(new Pkcs7(CMSObjectIdentifiers.data));
            }
            p = get(p.content, Pkcs7.class);
        }
        // OpenSSL's PKCS7_dataFinal also computes each signer's digest and signature. This call
        // only stores the buffered bytes as the content, replacing other. The data BIO's handle
        // stays in the table.
        p.data = ((ByteArrayOutputStream) get(bio, Bio.class).out).toByteArray();
        p.other = null;
    }

    private static List<Long> signedPart(Pkcs7 p, List<Long> part) {
        // OpenSSL also lets signed-and-enveloped data take certificates, CRLs and signers. Here
        // only signed data does; any other type throws.
        if (!p.isSigned()) {
            throw new IllegalStateException("PKCS7 type " + p.type + " has no certificates, CRLs or signers");
        }
        return part;
    }

    public static void PKCS7_add_certificate(OpenSSLContext ctx, long cert) {
        Pkcs7 p = pkcs7(ctx);
        signedPart(p, p.certs).add(put(get(cert, X509Certificate.class)));
    }

    public static void PKCS7_add_crl(OpenSSLContext ctx, long crl) {
        Pkcs7 p = pkcs7(ctx);
        signedPart(p, p.crls).add(put(get(crl, X509CRL.class)));
    }

    public static void PKCS7_add_attribute_certificate(OpenSSLContext ctx, long cert) {
        Pkcs7 p = pkcs7(ctx);
        signedPart(p, p.attrCerts).add(put(new X509AT(get(cert, X509AT.class).cert)));
    }

    /** Takes over the signer context. */
    public static void PKCS7_add_signer(OpenSSLContext ctx, long signer) {
        get(signer, SignerInfo.class);
        Pkcs7 p = pkcs7(ctx);
        signedPart(p, p.signers).add(signer);
    }

    public static long PKCS7_get_certificates(OpenSSLContext ctx) {
        Pkcs7 p = pkcs7(ctx);
        return p.isSigned() ? p.certStack : 0;
    }

    public static long PKCS7_get_crls(OpenSSLContext ctx) {
        Pkcs7 p = pkcs7(ctx);
        return p.isSigned() ? p.crlStack : 0;
    }

    public static long PKCS7_get_attribute_certificates(OpenSSLContext ctx) {
        Pkcs7 p = pkcs7(ctx);
        return p.isSigned() ? p.attrCertStack : 0;
    }

    public static long PKCS7_get_signer_info(OpenSSLContext ctx) {
        Pkcs7 p = pkcs7(ctx);
        return p.isSigned() ? p.signerStack : 0;
    }

    /** The signed data is encoded with version 1, that of PKCS #7 v1.5. */
    public static void PKCS7_set_default_version(OpenSSLContext ctx) {
        pkcs7(ctx).defaultVersion = true;
    }

    public static long PKCS7_SIGNER_INFO_dup(long signer) {
        return put(get(signer, SignerInfo.class));
    }

    /**
     * @return the certificate of this message that the signer names, 0 when there is none
     */
    public static long PKCS7_cert_from_signer_info(OpenSSLContext ctx, long signer) {
        SignerIdentifier sid = get(signer, SignerInfo.class).getSID();
        for (long h : pkcs7(ctx).certs) {
            X509Certificate cert = get(h, X509Certificate.class);
            if (sid.getId() instanceof ASN1OctetString) {
                byte[] ski = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
                if (ski != null && Arrays.equals(ASN1OctetString.getInstance(ASN1OctetString.getInstance(ski).getOctets()).getOctets(),
                        ((ASN1OctetString) sid.getId()).getOctets())) {
                    return h;
                }
            } else {
                IssuerAndSerialNumber isn = IssuerAndSerialNumber.getInstance(sid.getId());
                if (isn.getSerialNumber().getValue().equals(cert.getSerialNumber())
                        && isn.getName().equals(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))) {
                    return h;
                }
            }
        }
        return 0;
    }

    /** Puts the digest in as the signer's message digest attribute, replacing any there. */
    public static void PKCS7_add1_attrib_digest(long signer, byte[] digest) {
        SignerInfo si = get(signer, SignerInfo.class);
        AttributeTable attrs = new AttributeTable(si.getAuthenticatedAttributes() == null ? new DERSet()
                : si.getAuthenticatedAttributes());
        attrs = attrs.remove(CMSAttributes.messageDigest).add(CMSAttributes.messageDigest, new DEROctetString(digest));
        HANDLES.put(signer, new SignerInfo(si.getSID(), si.getDigestAlgorithm(), new DERSet(attrs.toASN1EncodableVector()),
                si.getDigestEncryptionAlgorithm(), si.getEncryptedDigest(), si.getUnauthenticatedAttributes()));
    }

    /**
     * Signing needs the signer's private key, which only the native library holds with a signer it
     * made. Signers here come from parsed messages, so this always fails.
     */
    public static void PKCS7_SIGNER_INFO_sign(long signer) {
        get(signer, SignerInfo.class);
        throw new IllegalStateException("The signer has no private key to sign with");
    }

    /**
     * Checks the signer's signature with the certificate's key. With signed attributes the
     * signature covers them, and with compareHash their message digest must be that of data;
     * without them it covers data itself.
     *
     * @return true when the signature holds
     */
    public static boolean PKCS7_signatureVerify(long signer, X509Certificate cert, byte[] data, boolean compareHash)
            throws SignatureException {
        SignerInfo si = get(signer, SignerInfo.class);
        try {
            byte[] signed = data;
            if (si.getAuthenticatedAttributes() != null) {
                signed = si.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER);
                if (compareHash) {
                    Attribute md = new AttributeTable(si.getAuthenticatedAttributes()).get(CMSAttributes.messageDigest);
                    MessageDigest digest = MessageDigest.getInstance(
                            new DefaultAlgorithmNameFinder().getAlgorithmName(si.getDigestAlgorithm()));
                    if (md == null || !MessageDigest.isEqual(digest.digest(data),
                            ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0)).getOctets())) {
                        return false;
                    }
                }
            } else if (data == null) {
                throw new SignatureException("No content to check the signature against");
            }
            Signature sig = Signature.getInstance(new DefaultCMSSignatureAlgorithmNameGenerator()
                    .getSignatureName(si.getDigestAlgorithm(), si.getDigestEncryptionAlgorithm()));
            sig.initVerify(cert.getPublicKey());
            sig.update(signed);
            return sig.verify(si.getEncryptedDigest().getOctets());
        } catch (IOException | GeneralSecurityException e) {
            if (e instanceof SignatureException) {
                throw (SignatureException) e;
            }
            throw new SignatureException(e.getMessage(), e);
        }
    }

    // --- attribute certificates

    private static AttributeCertificate x509at(long ctx) {
        return get(ctx, X509AT.class).cert;
    }

    public static long d2i_X509AT(byte[] der) {
        return put(new X509AT(AttributeCertificate.getInstance(der)));
    }

    /** @return the context of the next attribute certificate in the BIO, 0 at its end */
    public static long d2i_X509AT_bio(long bio) throws IOException {
        ASN1Primitive object = readObject(bio);
        return object == null ? 0 : put(new X509AT(AttributeCertificate.getInstance(object)));
    }

    /** @return the context of the next PEM "ATTRIBUTE CERTIFICATE" in the BIO, 0 when there is none */
    public static long PEM_read_bio_X509AT(long bio) throws IOException {
        PemReader reader = new PemReader(new InputStreamReader(get(bio, Bio.class).in, StandardCharsets.US_ASCII));
        PemObject pem;
        while ((pem = reader.readPemObject()) != null) {
            if ("ATTRIBUTE CERTIFICATE".equals(pem.getType())) {
                return d2i_X509AT(pem.getContent());
            }
        }
        return 0;
    }

    public static byte[] i2d_X509AT(long ctx) {
        try {
            return x509at(ctx).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void X509AT_free(long ctx) {
        Object object = HANDLES.remove(ctx);
        if (object instanceof X509AT) {
            free(((X509AT) object).notBefore);
            free(((X509AT) object).notAfter);
        }
    }

    public static int X509AT_cmp(long a, long b) {
        return Arrays.compare(i2d_X509AT(a), i2d_X509AT(b));
    }

    /** @return the DER of the first attribute of that type, null when there is none */
    public static byte[] X509AT_get_attr_oid(long ctx, String oid) {
        for (ASN1Encodable a : x509at(ctx).getAcinfo().getAttributes()) {
            org.bouncycastle.asn1.x509.Attribute attr = org.bouncycastle.asn1.x509.Attribute.getInstance(a);
            if (attr.getAttrType().getId().equals(oid)) {
                try {
                    return attr.getEncoded(ASN1Encoding.DER);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** @return the extension value as a DER OCTET STRING, null when there is none */
    public static byte[] X509AT_get_ext_oid(long ctx, String oid) {
        AttributeCertificateInfo info = x509at(ctx).getAcinfo();
        if (info.getExtensions() == null) {
            return null;
        }
        Extension ext = info.getExtensions().getExtension(new ASN1ObjectIdentifier(oid));
        try {
            return ext == null ? null : ext.getExtnValue().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the DER of the first directory name of the issuer, null when it has none */
    public static byte[] X509AT_get_issuer_name(long ctx) {
        AttCertIssuer issuer = x509at(ctx).getAcinfo().getIssuer();
        GeneralNames names = issuer.getIssuer() instanceof V2Form ? ((V2Form) issuer.getIssuer()).getIssuerName()
                : GeneralNames.getInstance(issuer.getIssuer());
        if (names != null) {
            for (GeneralName name : names.getNames()) {
                if (name.getTagNo() == GeneralName.directoryName) {
                    try {
                        return name.getName().toASN1Primitive().getEncoded(ASN1Encoding.DER);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }

    public static byte[] X509AT_get_serialNumber(long ctx) {
        return x509at(ctx).getAcinfo().getSerialNumber().getValue().toByteArray();
    }

    public static long X509AT_get_notBefore(long ctx) {
        return get(ctx, X509AT.class).notBefore;
    }

    public static long X509AT_get_notAfter(long ctx) {
        return get(ctx, X509AT.class).notAfter;
    }

    public static void ASN1_GENERALIZEDTIME_to_Calendar(long time, Calendar calendar) {
        try {
            calendar.setTime(get(time, ASN1GeneralizedTime.class).getDate());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad time", e);
        }
    }

    public static String get_X509_sig_alg_oid(long ctx) {
        return x509at(ctx).getSignatureAlgorithm().getAlgorithm().getId();
    }

    public static byte[] get_X509AT_cert_info_enc(long ctx) {
        try {
            return x509at(ctx).getAcinfo().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] get_X509AT_signature(long ctx) {
        return x509at(ctx).getSignatureValue().getOctets();
    }

    /**
     * @throws IllegalStateException when the signature does not verify with the key
     */
    public static void X509AT_verify(long ctx, OpenSSLContext key) {
        AttributeCertificate ac = x509at(ctx);
        try {
            Signature sig = Signature.getInstance(Platform.oidToAlgorithmName(get_X509_sig_alg_oid(ctx)));
            sig.initVerify(get(key.getContext(), PublicKey.class));
            sig.update(get_X509AT_cert_info_enc(ctx));
            if (!sig.verify(ac.getSignatureValue().getOctets())) {
                throw new IllegalStateException("attribute certificate signature did not verify");
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Prints the certificate as text. The flags are not used. */
    public static void X509AT_print_ex(long bio, long ctx, long nmflag, long certflag) {
        AttributeCertificateInfo info = x509at(ctx).getAcinfo();
        PrintStream out = new PrintStream(get(bio, Bio.class).out, true);
        out.println("Attribute Certificate:");
        out.println("    Version: " + (info.getVersion().getValue().intValue() + 1));
        out.println("    Serial Number: " + new BigInteger(X509AT_get_serialNumber(ctx)));
        byte[] issuer = X509AT_get_issuer_name(ctx);
        out.println("    Issuer: " + (issuer == null ? "" : X500Name.getInstance(issuer)));
        Calendar calendar = Calendar.getInstance();
        ASN1_GENERALIZEDTIME_to_Calendar(X509AT_get_notBefore(ctx), calendar);
        out.println("    Not Before: " + calendar.getTime());
        ASN1_GENERALIZEDTIME_to_Calendar(X509AT_get_notAfter(ctx), calendar);
        out.println("    Not After : " + calendar.getTime());
        for (ASN1Encodable a : info.getAttributes()) {
            org.bouncycastle.asn1.x509.Attribute attr = org.bouncycastle.asn1.x509.Attribute.getInstance(a);
            out.println("    Attribute " + attr.getAttrType() + ": " + attr.getAttrValues());
        }
        out.println("    Signature Algorithm: " + get_X509_sig_alg_oid(ctx));
    }
}
