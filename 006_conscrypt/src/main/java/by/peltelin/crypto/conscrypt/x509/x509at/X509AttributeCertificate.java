/*
 * Wraps a native attribute certificate context in a Java object. The static factories read DER or
 * PEM from a stream through a native BIO, and the constructor parses the DER encoding again with
 * Bouncy Castle to cache the attribute list. Attribute lookups then use that cached array, while
 * the serial number, issuer, validity dates, signature and extensions are fetched from the native
 * context on each call. Most native accessors call dummyTouch afterwards. The native context is
 * released by close or, when the constructor registered one, by a finalizer.
 */
package by.peltelin.crypto.conscrypt.x509.x509at;

import by.peltelin.crypto.conscrypt.NativeCrypto;
import by.peltelin.crypto.conscrypt.OpenSSLBIOInputStream;
import by.peltelin.crypto.conscrypt.OpenSSLKey;
import by.peltelin.crypto.conscrypt.OpenSSLKeyHolder;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateFactory;
import by.peltelin.crypto.conscrypt.Platform;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.Attribute;
import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceReaper;
import by.peltelin.crypto.conscrypt.x500.AvX500Principal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

public class X509AttributeCertificate implements OpenSSLContext, java.lang.AutoCloseable, by.peltelin.crypto.x509.X509AttributeCertificate {
	
    /**
     * Native handle; set to 0 by close, and free treats 0 as nothing to release.
     */
    private transient long mContext;
    /**
     * Filled lazily by hashCode; null until the first call.
     */
    private transient Integer mHashCode;
    /**
     * Null when the object was built with needDelete false, so close then skips clearing the
     * finalizer.
     */
    private MyResourceFinalizer fin;
    /**
     * Attributes parsed once in the constructor, in encoding order.
     */
    private Attribute[] attributes;
    
    /**
     * Takes ownership of ctx and registers a finalizer to free it.
     */
    public X509AttributeCertificate(long ctx) {
        this(ctx, true);
    }

    public X509AttributeCertificate(long ctx, boolean needDelete) {
    	// Pending native resources are reaped before ctx is adopted; a finalizer is created only
    	// when needDelete is true, otherwise the caller remains responsible for freeing the
    	// context.
    	OpenSSLNativeResourceReaper.reap();
    	mContext = ctx;
    	if (needDelete) {
    		fin = new MyResourceFinalizer(this);
    	}
    	
    	byte[] encoded = NativeCrypto.i2d_X509AT(mContext);
    	ASN1Sequence seq = ASN1Sequence.getInstance(encoded);
    	// The first element of the outer sequence is the certificate info sequence.
    	ASN1Sequence info = ASN1Sequence.getInstance(seq.getObjectAt(0));
    	// the attributes field shifts by one when the optional version is present
    	int pos = (info.getObjectAt(0) instanceof ASN1Integer) ? 6 : 5;

    	// For example, when element 0 of info is an ASN1Integer the attributes are read from index
    	// 6; otherwise they are read from index 5.
    	ASN1Sequence attrs = ASN1Sequence.getInstance(info.getObjectAt(pos));
    	
        // Each element becomes an Attribute; an empty attributes sequence gives an empty array, so
        // every lookup returns null.
        attributes = new Attribute[attrs.size()];
        for(int i=0; i!=attrs.size(); i++) {
        	attributes[i] = Attribute.getInstance(attrs.getObjectAt(i));
        }
    }

    /**
     * Frees the native context through free, which ignores a 0 context.
     */
    private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {
        public MyResourceFinalizer(X509AttributeCertificate referent) {
            super(referent);
        }

        @Override
        public void resourceFree(long context) throws Throwable {
        	X509AttributeCertificate.free(context);
        }
    }
    
    /**
     * Skipping 0 means a second close, or a context that was never set, makes no native call.
     */
    private static void free(long context) {
    	if (context != 0) {
    		NativeCrypto.X509AT_free(context);
    	}
    }

    /**
     * The encoding is produced again from the native context on each call.
     */
    public byte[] getEncoded() throws CertificateEncodingException {
        return NativeCrypto.i2d_X509AT(mContext);
    }

    public byte[] getAttributeDER(String oid) {
       return NativeCrypto.X509AT_get_attr_oid(mContext, oid);
    }

    /**
     * Returns null when the native reader yields no context. Any exception, including ASN.1
     * parsing errors raised by the constructor, is wrapped in ParsingException, and the BIO stream
     * is released in every case.
     */
    public static X509AttributeCertificate fromX509DerInputStream(InputStream is)
            throws OpenSSLX509CertificateFactory.ParsingException {
        OpenSSLBIOInputStream bis = new OpenSSLBIOInputStream(is, true);
        try {
            long certCtx = NativeCrypto.d2i_X509AT_bio(bis.getBioContext());
            if (certCtx == 0) {
                return null;
            }
            return new X509AttributeCertificate(certCtx);
        } catch (Exception e) {
            throw new OpenSSLX509CertificateFactory.ParsingException(e);
        } finally {
            bis.release();
        }
    }
    
    /**
     * Same flow as the DER reader, but the native context comes from the PEM reader.
     */
    public static X509AttributeCertificate fromX509PemInputStream(InputStream is)
            throws OpenSSLX509CertificateFactory.ParsingException {
        OpenSSLBIOInputStream bis = new OpenSSLBIOInputStream(is, true);
        try {
            long certCtx = NativeCrypto.PEM_read_bio_X509AT(bis.getBioContext());
            if (certCtx == 0) {
                return null;
            }
            return new X509AttributeCertificate(certCtx);
        } catch (Exception e) {
            throw new OpenSSLX509CertificateFactory.ParsingException(e);
        } finally {
            bis.release();
        }
    }
    
    /**
     * Compares oid with the dotted string form of each attribute type; when types repeat, the
     * earliest match wins, and no match gives null.
     */
    public Attribute getAttribute(String oid) {
    	
    	for (Attribute attr : attributes) {
    		if (attr.getAttrType().toString().equals(oid)) {
    			return attr;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Read-only view over the cached array; any attempt to modify it throws
     * UnsupportedOperationException.
     */
    public Collection<Attribute> getAllAttributes() {
        return Collections.unmodifiableList(Arrays.asList(attributes));
    }
    
    /**
     * Returns the DER encoding of only the first value in the attribute's value set, or null if
     * the attribute is absent; an encoding failure becomes a CertificateException.
     */
    public byte[] getFirstAttributeValue(String oid) throws CertificateException {
    	Attribute attribute = getAttribute(oid);
    	if (attribute == null) {
    		return null;
    	}
    	
        try {
            return attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
		} catch (IOException e) {
			throw new CertificateException("Could not encode attribute value", e);
		}
    }

    /**
     * Returns text only when the first value is an ASN.1 string type; other value types, such as a
     * SEQUENCE, give null, as does a missing attribute.
     */
    public String getFirstAttributeValueAsString(String oid) throws CertificateException, UnsupportedEncodingException {
    	Attribute attribute = getAttribute(oid);
    	if (attribute == null) {
    		return null;
    	}
    	
    	ASN1Encodable val = attribute.getAttrValues().getObjectAt(0);
    	if (val instanceof ASN1String) {
    		return ((ASN1String)val).getString();
    	}
    	
    	return null;
    }
    
    /**
     * Verification runs in native code; a RuntimeException from the native call surfaces as a
     * CertificateException.
     */
    private void verifyOpenSSL(OpenSSLKey pkey) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        try {
            NativeCrypto.X509AT_verify(mContext, pkey.getNativeRef());
            pkey.getNativeRef().dummyTouch();
            dummyTouch();
        } catch (RuntimeException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * Falls back to the raw OID when the platform has no name for it, so verifyInternal then asks
     * Signature for that OID.
     */
    public String getSigAlgName() {
        String oid = getSigAlgOID();
        String algName = Platform.oidToAlgorithmName(oid);
        if (algName != null) {
            return algName;
        }
        return oid;
    }
    
    /**
     * BigInteger reads the bytes as big-endian two's complement: {0x00, 0x80} gives 128, while
     * {0x80} alone gives -128.
     */
    public BigInteger getSerialNumber() {
        byte[] serial = NativeCrypto.X509AT_get_serialNumber(mContext);
        dummyTouch();
        return new BigInteger(serial);
    }

    /**
     * Returns null when the native call gives no issuer bytes.
     */
    public Principal getIssuerDN() {
        byte[] issuer = NativeCrypto.X509AT_get_issuer_name(mContext);
        dummyTouch();
        if (issuer == null) {
            return null;
        }
        return new X500Principal(issuer);
    }
    
    /**
     * Unlike getIssuerDN, builds the principal from the name as reordered by
     * AvX500Principal.getReversedName.
     */
    public X500Principal getIssuerX500Principal() {
    	byte[] issuer = NativeCrypto.X509AT_get_issuer_name(mContext);
        dummyTouch();
        
        if (issuer == null) {
            return null;
        }
        AvX500Principal parser = new AvX500Principal(issuer);
        return new X500Principal(parser.getReversedName());
    }
    
    public String getSigAlgOID() {
        String sigAlg = NativeCrypto.get_X509_sig_alg_oid(mContext);
        dummyTouch();
        return sigAlg;
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        byte[] tbs = NativeCrypto.get_X509AT_cert_info_enc(mContext);
        dummyTouch();        
        return tbs;
    }

    public byte[] getSignature() {
        byte[] sign = NativeCrypto.get_X509AT_signature(mContext);
        dummyTouch();
        return sign;
    }

    public byte[] getExtensionValue(String oid) {
    	byte[] result = NativeCrypto.X509AT_get_ext_oid(mContext, oid);
        dummyTouch();
        return result;
    }

    /**
     * Checks the signature bytes against the to-be-signed encoding, using the algorithm from
     * getSigAlgName and the named provider when one is given; a false result becomes a
     * SignatureException.
     */
    private void verifyInternal(PublicKey key, String sigProvider)
            throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        Signature sig;
        if (sigProvider == null) {
            sig = Signature.getInstance(getSigAlgName());
        } else {
            sig = Signature.getInstance(getSigAlgName(), sigProvider);
        }
        sig.initVerify(key);
        sig.update(getTBSCertificate());
        if (!sig.verify(getSignature())) {
            throw new SignatureException("signature did not verify");
        }
    }

    /**
     * Keys that hold an OpenSSL key are verified natively; any other key goes through JCA
     * Signature, looked up without a provider.
     */
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        if (key instanceof OpenSSLKeyHolder) {
            OpenSSLKey pkey = ((OpenSSLKeyHolder) key).getOpenSSLKey();
            verifyOpenSSL(pkey);
            return;
        }
        verifyInternal(key, null);
    }

    @Override public long getContext() {
        return mContext;
    }

    /**
     * Checks the certificate against the current time.
     */
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    /**
     * Both bounds are inclusive: a date equal to notBefore or notAfter passes, while a date one
     * second after notAfter throws CertificateExpiredException.
     */
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        if (getNotBefore().compareTo(date) > 0) {
            throw new CertificateNotYetValidException("Attribute Certificate not valid until " + getNotBefore().toString()
                    + " (compared to " + date.toString() + ")");
        }

        if (getNotAfter().compareTo(date) < 0) {
            throw new CertificateExpiredException("Attribute Certificate expired at " + getNotAfter().toString()
                    + " (compared to " + date.toString() + ")");
        }
    }

    public Date getNotBefore() {
        // Starts from a UTC calendar with milliseconds cleared before the native conversion fills
        // in the time, so the milliseconds of the current moment stay out of the result unless the
        // conversion sets them.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.MILLISECOND, 0);
        NativeCrypto.ASN1_GENERALIZEDTIME_to_Calendar(NativeCrypto.X509AT_get_notBefore(mContext), calendar);
        dummyTouch();
        return calendar.getTime();
    }

    public Date getNotAfter() {
        // Same conversion as getNotBefore, applied to the end of the validity period.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.MILLISECOND, 0);
        NativeCrypto.ASN1_GENERALIZEDTIME_to_Calendar(NativeCrypto.X509AT_get_notAfter(mContext), calendar);
        dummyTouch();
        return calendar.getTime();
    }
    
    @Override
	public String toString() {
    	// The native printer writes through a BIO into this buffer, which is decoded with the
    	// platform default charset; the BIO is freed even if printing throws.
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
        long bioCtx = NativeCrypto.create_BIO_OutputStream(os);
        try {
            NativeCrypto.X509AT_print_ex(bioCtx, mContext, 0, 0);
            dummyTouch();
            return os.toString();
        } finally {
            NativeCrypto.BIO_free_all(bioCtx);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Two wrappers are equal when the native compare returns 0; any other object falls back to
        // Object identity.
        if (other instanceof X509AttributeCertificate) {
            X509AttributeCertificate o = (X509AttributeCertificate) other;
            boolean b = NativeCrypto.X509AT_cmp(mContext, o.mContext) == 0;
            dummyTouch();
            return b;
        }
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // The hash of the DER encoding is computed once and then cached.
        if (mHashCode != null) {
            return mHashCode;
        }
        mHashCode = Arrays.hashCode(NativeCrypto.i2d_X509AT(mContext));
        dummyTouch();
        return mHashCode;
    }

    @Override
    public void close() throws Exception {
    	// The context is freed and set to 0 before the finalizer is cleared; a second close frees
    	// nothing because mContext is already 0.
    	free(mContext);
    	mContext = 0;
    	
    	if (fin != null) {
    		fin.clearFinalizer();
    	}
    }
    
    /**
     * Stores the value returned by the native call back into mContext; accessors call this after
     * their own native call.
     */
    public void dummyTouch() {
  		mContext = NativeCrypto.DUMMY_touch(mContext);
  	}
}
