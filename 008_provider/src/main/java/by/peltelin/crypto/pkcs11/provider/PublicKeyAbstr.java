/*
 * Serves as the base class for public keys on PKCS#11 virtual tokens, converting them to and from
 * DER-encoded X.509 SubjectPublicKeyInfo. To encode, derEncode writes the algorithm identifier (an
 * OID plus parameters) and then the subject key, while subclasses supply the encodings of the
 * parameters and the key value. To decode, the static generate methods read the algorithm OID, let
 * the virtual token's public key factory create the matching subclass, and then pass the
 * parameters and the key value to that instance. The isParamsValues flag is set while the
 * parameters are parsed, and it decides later whether encoding writes an explicit parameter list
 * or a parameter-set reference.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.PublicKey;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.Map;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

/**
 * Public key
 *
 */
public abstract class PublicKeyAbstr extends Pkcs11ObjectImpl implements Pkcs11Key, PublicKey, PKCS11Constants, PeltelinExtensions {

	private static final long serialVersionUID = 1197229866983803430L;
	
	/**
	 * The key is bound to a virtual slot only, and the id is left for a later call to setId.
	 */
	protected PublicKeyAbstr(long virtualSlotId) {
	    setVirtualSlotId(virtualSlotId);
	}
	
	protected PublicKeyAbstr(long virtualSlotId, byte[] id) {
        setVirtualSlotId(virtualSlotId);
        setId(id);
    }
	
	/**
	 * True when the parameters arrived as an explicit SEQUENCE, and false when they arrived as an
	 * OID reference. It keeps its default of false on the generate(long, ...) path, so such keys
	 * are always encoded by reference.
	 */
	protected boolean isParamsValues = false;
	
	/**
	 * Flag, has bitlength or byte rounded bitlength value
	 */
	protected boolean isRoundedBitSize = false;
	
	/**
	 * Subject
	 */
	private transient X500Name subject;
	
	/**
	 * Key label
	 */
	private char[] label;

	public X500Name getSubject() {
		return subject;
	}

	public void setSubject(X500Name subject) {
		this.subject = subject;
	}

	public char[] getLabel() {
		return label;
	}

	public void setLabel(char[] label) {
		this.label = label;
	}

	/**
	 * Returns the PKCS#11 object class for public keys, which marks the object type in templates
	 * and token searches.
	 */
	@Override
	public long getCkClass() {
		return CKO_PUBLIC_KEY;
	}

	/**
	 * Key.getEncoded cannot throw checked exceptions, so an encoding IOException is rethrown as an
	 * unchecked ProviderException with the original exception as its cause.
	 */
	@Override
	public byte[] getEncoded() {
		try{
			return derEncode();
		}catch(IOException e){
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}
	
	public byte[] getEncodedKeyValue(){
		try{
			// The subject key is encoded on its own and then read back as a BIT STRING, which
			// yields its content bytes without the tag and length. This works only if the
			// subclass's encodeSubjectPublicKey starts with a BIT STRING; any other tag fails with
			// an IOException, which is wrapped as below.
			DerInputStream dis = new DerInputStream(getSubjectPublicKeyEnc());
			byte[] keyValue=dis.getBitString();
			
			return keyValue;
		}catch(IOException e){
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}
	
	@Override
	public String getFormat() {
		// This matches what getEncoded returns, namely a SubjectPublicKeyInfo structure.
		return "X.509";
	}
	
	/**
	 * Initializes parameters. Components are taken from parameters list,
	 * field values are taken from corresponding context values.
	 * @param params
	 * @throws IOException
	 * */
	protected abstract void initParameters(Map<Integer, Object> params) throws IOException;
	
	/**
	 * Initializes parameters from the parameters set OID.
	 * @param paramsOid
	 * @throws IOException
	 * */
	protected abstract void initParameters(ObjectIdentifier paramsOid) throws IOException;
	
	/**
	 * Initializes public key value
	 * @param subjectPublicKey
	 * @throws IOException
	 * */
	protected abstract void initSubjectPublicKey(DerValue subjectPublicKey) throws IOException;
	
	/**
	 * Gets parameter spec OID
	 * @return parameter spec OID
	 */
	protected abstract ObjectIdentifier getParamSetOid() throws IOException;

	/**
	 * Sets public key value
	 * @param value
	 * */
	protected abstract void setValue(byte[] value);
	/**
	 * This method gets the DER-encoded SubjectPublicKeyInfo.
	 */
	protected byte[] derEncode() throws IOException {
		DerOutputStream publicKeyAlgIdAndSubject = new DerOutputStream();
		// The order is fixed by SubjectPublicKeyInfo: the algorithm identifier comes first and the
		// subject public key second. Both go into one buffer so that they become the contents of a
		// single outer SEQUENCE.
		encodePublicKeyAlgorithmIdentifier(publicKeyAlgIdAndSubject);
		encodeSubjectPublicKey(publicKeyAlgIdAndSubject);
		
		DerOutputStream publicKeyInfo = new DerOutputStream();
		publicKeyInfo.write(DerValue.tag_Sequence, publicKeyAlgIdAndSubject);
		
		return publicKeyInfo.toByteArray();	
	}
	
	/**
	 * Gets DER-encoded SubjectPublicKey
	 */
	byte[] getSubjectPublicKeyEnc() throws IOException{
		DerOutputStream out = new DerOutputStream();
		encodeSubjectPublicKey(out);
		return out.toByteArray();
	}
	
	// encode publicKeyAlgorithmIdentifier
	protected void encodePublicKeyAlgorithmIdentifier(DerOutputStream out) throws IOException {
		DerOutputStream algIdAndPublicKeyParameters = new DerOutputStream();
		// The OID is written before the parameters, because AlgorithmIdentifier is the SEQUENCE
		// {algorithm, parameters}.
		encodeAlgorithmId(algIdAndPublicKeyParameters);
		encodePublicKeyParameters(algIdAndPublicKeyParameters);
		
		DerOutputStream publicKeyAlgId = new DerOutputStream();
		publicKeyAlgId.write(DerValue.tag_Sequence, algIdAndPublicKeyParameters);
		
		// The finished inner SEQUENCE is appended to the caller's stream, which is where the
		// subject key is written next.
		publicKeyAlgId.derEncode(out);
	}
	
	protected abstract void encodeSubjectPublicKey(DerOutputStream out) throws IOException;
	
	protected void encodeAlgorithmId(DerOutputStream out) throws IOException {
		out.putOID(getAlgorithmOid());
	}
	
	protected void encodePublicKeyParameters(DerOutputStream out) throws IOException {
		encodeParams(out);
	}
	
	protected void encodeParams(DerOutputStream out) throws IOException
	{
		// The flag set during parsing decides the form, so a decoded key is re-encoded with the
		// same kind of parameters it was read with.
		if(isParamsValues)
		{
			encodeParamsList(out);
		}
		else
		{
			encodeParamsReference(out);
		}
	}
	
	protected abstract void encodeParamsList(DerOutputStream out) throws IOException;
	protected abstract void encodeParamsReference(DerOutputStream out) throws IOException;
	
	public static PublicKeyAbstr generate(byte[] publicKeyInfoEnc, long virtualSlotId)
		throws IOException, NoSuchAlgorithmException {
			
		//decoding algorithmIdentifier
		DerValue subjectPublicKeyInfo=new DerValue(publicKeyInfoEnc);
		// Only the outer tag is checked here. The inner elements are then read in order from the
		// same data stream of subjectPublicKeyInfo.
		if(subjectPublicKeyInfo.tag!=DerValue.tag_Sequence)
			throw new IOException(ProviderExcptMessages.PKA_SPKI_TAG_NOT_SECUENCE);
			
			
		// The algorithm identifier has to be read first, because parseSubjectPublicKey takes
		// whatever element comes next from subjectPublicKeyInfo.data. Reversing these two calls
		// would parse the wrong element.
		PublicKeyAbstr publicKey=parsePublicKeyAlgorithmIdentifier(subjectPublicKeyInfo, virtualSlotId);
		//decoding subject public key	
		DerValue subjectPublicKey=parseSubjectPublicKey(subjectPublicKeyInfo);
		publicKey.parseKeyValue(subjectPublicKey);
		
		return publicKey;
	}

	/**
	 * Creates a public key from algorithm OID, key value and encoded parameters
	 * @param virtualSlotId
	 * @param algOid
	 * @param value
	 * @param params
	 * @return public key
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	public static PublicKeyAbstr generate(long virtualSlotId, ObjectIdentifier algOid,
			byte[] value, byte[] params) throws IOException, NoSuchAlgorithmException {
		// The key is built from raw parts instead of a SubjectPublicKeyInfo. The OID chooses the
		// subclass, and params must hold either a bare OID or a [0]-wrapped OID.
		PublicKeyAbstr publicKey = Pkcs11Factory.getInstance().getVirtualToken(virtualSlotId).
				getPublicKeyFactory().create(algOid);

		// parameters may be a plain OID or an OID wrapped into a context-specific tag
		DerValue derValue = new DerValue(params);
		if (derValue.tag == DerValue.tag_ObjectId) {
			// parameters are a plain OID
			publicKey.initParameters(derValue.getOID());
		} else {
			// try to decode parameters as a wrapped OID
			ObjectIdentifier oid = unwrapParametersOid(params);
			// A null here means the parameters were neither a bare OID nor a [0] wrapper, for
			// example a DER NULL. The failure message carries the parameter bytes in hex.
			if (oid == null)
				throw new IOException("unsupported public key parameters encoding: " + ByteArrayUtil.toHexString(params));
			publicKey.initParameters(oid);
		}

		// value
		publicKey.setValue(value);
		return publicKey;
	}
	
	
	// extracts the OID from a [0] context-specific wrapper, null if the encoding differs
	private static ObjectIdentifier unwrapParametersOid(byte[] data) {
		try {
			DerValue derValue = new DerValue(data);
			// A DER NULL parameters field is treated as carrying no OID.
			if (derValue.tag == DerValue.tag_Null)
				return null;
			
			// With the context-specific class 0x80, the constructed bit 0x20 and the tag number 0,
			// this produces the tag byte 0xA0, which is [0] explicit. Any other tag returns null
			// instead of throwing an exception.
			byte createTag = DerValue.createTag((byte) 0x80, true, (byte) 0);
			if (derValue.tag != createTag)
				return null; // failed
			return derValue.getData().getDerValue().getOID();
		} catch (IOException e) {
			// Malformed DER is reported with an unchecked ProviderException rather than null, so
			// the null return above is kept for well-formed data whose form differs.
			throw new ProviderException("unexpected error", e);
		}
	}
	
	protected static PublicKeyAbstr parsePublicKeyAlgorithmIdentifier(
			DerValue publicKeyInfo, long virtualSlotId) throws IOException, NoSuchAlgorithmException {
		
		// This consumes the first element of the outer SEQUENCE's data stream, which leaves the
		// stream positioned at the subject public key.
		DerValue publicKeyAlgorithmIdentifier = publicKeyInfo.data.getDerValue();
		if(publicKeyAlgorithmIdentifier.tag!=DerValue.tag_Sequence)
			throw new IOException(ProviderExcptMessages.PKA_PKAI_TAG_NOT_SECUENCE);
		
		DerInputStream publicKeyAlgorithmIdentifierStr = 
			publicKeyAlgorithmIdentifier.toDerInputStream();
		
		// The algorithm OID and then the parameters are read from the same inner stream. The two
		// available() checks report which of them is absent.
		ObjectIdentifier algorithmId = parseAlgorithmId(publicKeyAlgorithmIdentifierStr);
		DerValue publicKeyParameters = parsePublicKeyParameters(publicKeyAlgorithmIdentifierStr);
		PublicKeyAbstr publicKey = Pkcs11Factory.getInstance().getVirtualToken(virtualSlotId).
				getPublicKeyFactory().create(algorithmId);
		// The parameters are parsed only after the subclass exists, because parseParamsList and
		// initParameters are implemented by that subclass.
		publicKey.parsePublicKeyParameters(publicKeyParameters);
		
		return publicKey;
	}

	protected static ObjectIdentifier parseAlgorithmId(DerInputStream publicKeyAlgorithmIdentifierStr) throws IOException {
		if(publicKeyAlgorithmIdentifierStr.available()==0)
			throw new IOException(ProviderExcptMessages.PKA_ALG_ID_MISSING);
		return publicKeyAlgorithmIdentifierStr.getOID();
	}
	
	 protected static DerValue parsePublicKeyParameters(DerInputStream publicKeyAlgorithmIdentifierStr) throws IOException {
		if(publicKeyAlgorithmIdentifierStr.available()==0)
			throw new IOException(ProviderExcptMessages.PKA_PK_PARAMS_MISSING);
		return publicKeyAlgorithmIdentifierStr.getDerValue();
	}
	 
	protected static DerValue parseSubjectPublicKey(DerValue publicKeyInfo) throws IOException {
		return publicKeyInfo.data.getDerValue();
	}
	
	public void parsePublicKeyParameters(DerValue publicKeyParameters) throws IOException
	{
		byte paramsTag = publicKeyParameters.tag;
		// A bare SEQUENCE is an explicit parameter list.
		if(paramsTag == DerValue.tag_Sequence)
		{
			parseParamsList(publicKeyParameters);
			setParamsValues(true);
		}
		else if ( 
				(paramsTag == DerValue.createTag((byte) 0x80, true, (byte) 0)) || 
				(paramsTag == DerValue.createTag((byte) 0x80, true, (byte) 1))
				)
		{	
			// Both [0] and [1] explicit wrappers (tag bytes 0xA0 and 0xA1) are unwrapped in the
			// same way. The inner element is either an OID reference or a SEQUENCE list.
			DerInputStream publicKeyParametersData = publicKeyParameters.getData();
			DerValue params = publicKeyParametersData.getDerValue();
			if(params.tag == DerValue.tag_ObjectId)
			{
				// For an inner value that is neither an OID nor a SEQUENCE, nothing is parsed and
				// isParamsValues keeps its current value.
				parseParamsReference(params);
				setParamsValues(false);
			}
			else if(params.tag == DerValue.tag_Sequence)
			{
				parseParamsList(params);
				setParamsValues(true);
			}
		}
		else
		{
			throw new IOException(ProviderExcptMessages.PKA_PK_PARAMS_UNKNOWN_TAG);
			
		}
	}
	
	protected abstract void parseParamsList(DerValue params) throws IOException;
	
	protected void parseParamsReference(DerValue in) throws IOException
	{
		// A parameter-set reference is resolved by the subclass from the OID alone.
		initParameters(in.getOID());
	}
		

	protected void parseKeyValue(DerValue keyValueEncoded) throws IOException {
		// The element passed in is the one that follows the algorithm identifier; it has not been
		// unwrapped from its BIT STRING.
		initSubjectPublicKey(keyValueEncoded);
	}

	public abstract TemplateBuilder getCkTemplate();
	
	public abstract ObjectIdentifier getAlgorithmOid();
	
	public void setRoundedBitsize(boolean isRoundedBitSize) {
		this.isRoundedBitSize = isRoundedBitSize;
	}
		
	public void setParamsValues(boolean isParamsValues)
	{
		this.isParamsValues = isParamsValues;
	}
}
