package by.peltelin.ws.security.message;

import by.peltelin.crypto.provider.CipherParameterGostSBlock;
import by.peltelin.crypto.provider.KeyGenParameterOID;
import by.peltelin.crypto.provider.PublicVA;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.token.Reference;
import org.apache.ws.security.message.token.SecurityTokenReference;
import org.apache.ws.security.message.token.X509Security;
import org.apache.ws.security.util.Base64;
import org.apache.ws.security.util.WSSecurityUtil;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.utils.EncryptionConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import sun.security.util.ObjectIdentifier;

public class WSSecEncrypt extends org.apache.ws.security.message.WSSecEncrypt {

	/**
	 * Logging facility.
	 */
	private static Log log = LogFactory.getLog(WSSecEncrypt.class.getName());

	/**
	 * Key encryption parameters OID, used by the BDH key transport.
	 */
	private ObjectIdentifier keyEncryptionParamOid;

	/**
	 * Content encryption OID, used in quering JCE provider with particular OID.
	 */
	private ObjectIdentifier contentEncryptionParamOid;

	private SecretKey keyEncryptionKey;

	private byte[] vaValue;

	public WSSecEncrypt() {
		super();
		initDefaultAlgs();
	}

	private void initDefaultAlgs() {
		symEncAlgo = WSSecConfig.getInstance().getCipherAlg();
		keyEncAlgo = WSSecConfig.getInstance().getKeyTransportAlg();

		contentEncryptionParamOid = WSSecConfig.getInstance()
				.getCipherParamsOid();
		keyEncryptionParamOid = WSSecConfig.getInstance()
				.getKeyTransportParamsOid();
	}

	/**
	 * Prepares the underlying security structure. Depending on the specified
	 * parameters, generates the encrypted symmetric key, reference list token,
	 * encrypted data reference token, the BinarySecurityToken reference
	 * structure.
	 * <p>This overrides the methods in superclass since we have to deal with
	 * custom key agreement protocol.
	 *
	 * @param doc the unsigned SOAP envelope as W3C document
	 * @param crypto an instance of org.apache.ws.security.components.crypto.Crypto
	 *            to extract security related information
	 *
	 * @throws WSSecurityException
	 */
	public void prepare(Document doc, Crypto crypto) throws WSSecurityException {
		this.document = doc;

		if (ephemeralKey == null) {
			if (symmetricKey == null) {
				// Only an exact match on this URI, ignoring case, takes the GOST key generator.
				// Every other URI goes through getKeyGenerator, which throws for algorithms it
				// does not list.
				if (symEncAlgo.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#gost-28147-89-cfb")) {
					// GOST key is generated with the configured parameters OID.
					symmetricKey = generateSymmetricKey();
				} else {
					KeyGenerator keyGen = getKeyGenerator();
					symmetricKey = keyGen.generateKey();
				}
			}

			if (symmetricKey == null) {
				throw new WSSecurityException("Generated content encryption key is"
						+ " unexpectedly null.");
			}

			// A GOST key's raw bytes are never copied into ephemeralKey. Such a key is transported
			// only by the BDH branch of prepareInternal, which wraps the SecretKey object itself
			// and does not read keyBytes.
			if (!symmetricKey.getAlgorithm().equals("GOST_28147_89")) {
				this.ephemeralKey = symmetricKey.getEncoded();
			} 
		}

		// If the caller preset ephemeralKey but no symmetricKey, the content key is rebuilt from
		// those bytes for symEncAlgo.
		if (this.symmetricKey == null) {
			symmetricKey = WSSecurityUtil.prepareSecretKey(symEncAlgo,
					this.ephemeralKey);
		}

		// When this is false, no xenc:EncryptedKey is built and only the symmetric key is
		// prepared.
		if (isEncryptSymmKey()) {
			X509Certificate remoteCert = null;
			// A certificate set through useThisCert takes precedence over the keystore lookup by
			// user. With a lookup, only the first returned certificate is used.
			if (useThisCert != null) {
				remoteCert = useThisCert;
			} else {
				X509Certificate[] certs = crypto.getCertificates(user);
				if (certs == null || certs.length <= 0) {
					throw new WSSecurityException(0,
							"invalidX509Data", new Object[] { "for Encryption" });
				}
				remoteCert = certs[0];
			}
			prepareInternal(this.ephemeralKey, remoteCert, crypto);
		}
	}

	/**Generate random symmetric key that is used to encrypt data.
	 * @return
	 * 
	 * @throws WSSecurityException
	 */
	private SecretKey generateSymmetricKey() throws WSSecurityException {
		SecretKey result = null;
		AlgorithmParameterSpec keyGenParam;
		String algorithm = "Gost_28147_89";

		ObjectIdentifier contentEncParamOID = getContentEncryptionParamOid();
		if (doDebug) {
			log.debug("Content encryption parameters OID = "
					+ contentEncParamOID + ".");
		}

		try {
			keyGenParam = new KeyGenParameterOID(contentEncParamOID);

			KeyGenerator kg = KeyGenerator.getInstance(algorithm);
			kg.init(keyGenParam);

			result = kg.generateKey();

		} catch (NoSuchAlgorithmException e) {
			throw new WSSecurityException(8,
					null, null, e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new WSSecurityException(8,
					null, null, e);
		}
		return result;
	}

	/**
	 * Prepare the EncryptedKey structure that transports the symmetric encrypted
	 * data. This does the key exchange by encrypting the ephemeral symmetric key
	 * with the public key, of a cert that is determined according to the
	 * <code>keyIdentifier</code> and the <code>user</code> parameter.
	 * 
	 * This method doesn't add any element in the SOAP envelope.
	 * 
	 * @param keyBytes
	 *            ephemeral symmetric key.
	 * @param remoteCert
	 *            public key from this cert will be used to encrypt the symmetric
	 *            key.
	 * @param crypto
	 *            an instance of
	 *            org.apache.ws.security.components.crypto.Crypto
	 * @throws WSSecurityException
	 */
	protected void prepareInternal(byte[] keyBytes, X509Certificate remoteCert,
			Crypto crypto) throws WSSecurityException {
		// The id is derived from the certificate's hashCode. It is used only by the
		// direct-reference case below, as both the BinarySecurityToken id and the reference URI.
		String certUri = "EncCertId-" + remoteCert.hashCode();

		byte[] encryptedKey = null;

        // Check that transport algorithm is Data Hiding Algorithm
        if (this.keyEncAlgo.equals("http://www.w3.org/2001/04/xmlenc#bdh-oneway-gost-28147-89-ecb")) {
			encryptedKey = prepareEncryptedKey(remoteCert);
		} else {
		    // Do standard processing.
			Cipher cipher = WSSecurityUtil.getCipherInstance(this.keyEncAlgo);
			try {
				cipher.init(Cipher.ENCRYPT_MODE, remoteCert);
			} catch (InvalidKeyException e) {
				throw new WSSecurityException(8,
						null, null, e);
			}
			if (doDebug) {
				log.debug("cipher blksize: " + cipher.getBlockSize()
						+ ", symm key length: " + keyBytes.length);
			}

			int blockSize = cipher.getBlockSize();
			// A block size of 0, as a stream cipher reports, skips the check. Otherwise a key
			// longer than one block is rejected, e.g. a 32-byte key under a 16-byte block.
			if (blockSize > 0 && blockSize < keyBytes.length) {
				throw new WSSecurityException(0, "unsupportedKeyTransp",
						new Object[] { "public key algorithm too weak to encrypt symmetric key" });
			}

			try {
				encryptedKey = cipher.doFinal(keyBytes);
			} catch (IllegalStateException e1) {
				throw new WSSecurityException(
						8, null, null, e1);
			} catch (IllegalBlockSizeException e1) {
				throw new WSSecurityException(
						8, null, null, e1);
			} catch (BadPaddingException e1) {
				throw new WSSecurityException(
						8, null, null, e1);
			}
		}

		Text keyText = WSSecurityUtil.createBase64EncodedTextNode(document,
				encryptedKey);

		// This must run after the key is encrypted. For BDH transport, createEnrcyptedKey writes
		// the VA value that prepareEncryptedKey stored, so reversing the two would write a VA
		// element from no stored value.
		encryptedKeyElement = createEnrcyptedKey(document, keyEncAlgo);
		// A caller-supplied encKeyId is kept. The generated one is what each EncryptedData's
		// KeyInfo points back to in doEncryption.
		if (encKeyId == null || "".equals(encKeyId)) {
			encKeyId = "EncKeyId-" + encryptedKeyElement.hashCode();
		}
		encryptedKeyElement.setAttributeNS(null, "Id", encKeyId);

		KeyInfo keyInfo = new KeyInfo(document);
		SecurityTokenReference secToken = new SecurityTokenReference(document);

		// Each case selects how the recipient certificate is referenced: issuer and serial, the
		// certificate key identifier, the subject key identifier, the thumbprint, or a direct
		// reference to a BinarySecurityToken. Any other value is rejected.
		switch (keyIdentifierType) {
		case 2:
			XMLX509IssuerSerial data = new XMLX509IssuerSerial(document, remoteCert);

		    X509Data x509Data = new X509Data(document);
            x509Data.add(data);
            secToken.setX509IssuerSerial(x509Data);
			break;
		case 3:
			secToken.setKeyIdentifier(remoteCert);
			break;
		case 4:
			secToken.setKeyIdentifierSKI(remoteCert, crypto);
			break;
		case 8:
			secToken.setKeyIdentifierThumb(remoteCert);
			break;
		case 1: {
		    Reference ref = new Reference(document);
            ref.setURI("#" + certUri);

            // The token is only kept in bstToken here. This method inserts nothing into the
            // envelope, so the caller must add it for the reference to resolve.
            this.bstToken = new X509Security(document);
            ((X509Security) bstToken).setX509Certificate(remoteCert);
            bstToken.setID(certUri);

            ref.setValueType(bstToken.getValueType());
            secToken.setReference(ref);
			break;
		}
		default:
			throw new WSSecurityException(0,
					"unsupportedKeyId");
		}

		keyInfo.addUnknownElement(secToken.getElement());
		WSSecurityUtil.appendChildElement(document, encryptedKeyElement,
				keyInfo.getElement());

		Element xencCipherValue = createCipherValue(document, encryptedKeyElement);
		xencCipherValue.appendChild(keyText);

		// The xenc prefix is declared on the envelope root so the detached xenc:EncryptedKey
		// element serialises correctly wherever it is inserted later.
		envelope = document.getDocumentElement();
		envelope.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:xenc", "http://www.w3.org/2001/04/xmlenc#");
	}

	protected Element createEnrcyptedKey(Document doc, String keyTransportAlgo) {
		Element encryptedKey = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#",
				"xenc:EncryptedKey");
		WSSecurityUtil.setNamespace(encryptedKey, "http://www.w3.org/2001/04/xmlenc#",
				"xenc");

		Element encryptionMethod = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#",
				"xenc:EncryptionMethod");
		encryptionMethod.setAttributeNS(null, "Algorithm",
				keyTransportAlgo);
		WSSecurityUtil.appendChildElement(doc, encryptedKey, encryptionMethod);

		// For BDH transport, EncryptionMethod also carries the sender's VA value and the
		// key-encryption parameters OID. The recipient needs both to derive the same
		// key-encryption key.
		if (keyTransportAlgo.equals("http://www.w3.org/2001/04/xmlenc#bdh-oneway-gost-28147-89-ecb")) {
			insertKEKParamOidElement(doc, encryptionMethod);
		}

		return encryptedKey;
	}

	/**
	 * When the OID is null, the method returns before appending anything, so neither VA nor SBlock
	 * is written. When both are written, VA comes first and SBlock second.
	 */
	private void insertKEKParamOidElement(Document doc, Element encryptionMethod) {
		byte[] vaValue = getVAValue();
		Element vaElement = createVAElem(document, vaValue, keyEncAlgo);

		ObjectIdentifier sBlockOid = getKeyEncryptionParamOid();
		if (sBlockOid == null) {
			if (doDebug) {
				log.debug("Key encryption params OID is null.");
			}
			return;
		}
		Element SBlock = createSBlockElem(document, sBlockOid, keyEncAlgo);

		WSSecurityUtil.appendChildElement(doc, encryptionMethod, vaElement);
		WSSecurityUtil.appendChildElement(doc, encryptionMethod, SBlock);
	}

	/**
	 * This method encrypts symmetric session key.
	 *  This method is invoked after kek derivation phase has been performed.
	 * Note that this is used only if the BDH algorithm is specified as key
	 * transport algorithm. 
	 * 
	 * The calculated kek is used for key wrapping (key transport).
	 * 
	 * @param remoteCert
	 * @return
	 * @throws WSSecurityException
	 */
	protected byte[] prepareEncryptedKey(X509Certificate remoteCert)
			throws WSSecurityException {
		byte[] result = null;

		try {
			prepareKeyEncryptionKey(remoteCert);

			result = wrapContentEncryptionKey();

		} catch (InvalidKeyException e) {
			throw new WSSecurityException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new WSSecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new WSSecurityException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new WSSecurityException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new WSSecurityException(e.getMessage());
		}

		return result;
	}

	/**
	 * Wrap the symmetric session key.
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws WSSecurityException
	 */
	private byte[] wrapContentEncryptionKey()
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			WSSecurityException {
		byte[] result = null;
		SecretKey keyEncryptionKey, contentEncryptionKey;

		keyEncryptionKey = getKeyEncryptionKey();
		contentEncryptionKey = getSymmetricKey();
		if (doDebug) {
			log
					.debug("Encoding Content Encryption Key with Key Encryption Key ..");
		}

		// The wrap uses the key-encryption key derived in prepareKeyEncryptionKey, so that method
		// must run first.
		AlgorithmParameterSpec wrapParams = new CipherParameterGostSBlock(null, null);
		
		// ECB mode matches the ecb suffix of the key transport URI.
		Cipher c = Cipher.getInstance("GOST_28147_89/ECB/PKCS5Padding");

		c.init(Cipher.WRAP_MODE, keyEncryptionKey, wrapParams);
		result = c.wrap(contentEncryptionKey);

		// An empty wrap result is treated the same as a null one.
		if (result == null || result.length == 0) {
			throw new WSSecurityException(
					"Encoded content encryption key value is null.");
		}

		if (doDebug) {
			log.debug("Ecoded content encryption key: "
					+ Base64.encode(result));
		}

		return result;
	}

	private void prepareKeyEncryptionKey(X509Certificate remoteCert)
			throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException, WSSecurityException {
		byte[] vaValue = null;
		SecretKey result = null;

		if (doDebug) {
			log
					.debug("Start generating Key Encryption Key (Common secret key).");
		}

		ObjectIdentifier sBlockOid = getKeyEncryptionParamOid();

		KeyAgreement ka = KeyAgreement.getInstance("BDH/ONEWAY");
		// The agreement is started with no own private key. doPhase then returns a public key
		// whose VA value must be sent to the recipient.
		ka.init(null, new KeyGenParameterOID(sBlockOid));
		// generates self public key in va form
		Key clientPublicKey = ka.doPhase(remoteCert.getPublicKey(), true);

		// Only a PublicVA result is accepted, because its VA value is what gets written into the
		// EncryptedKey.
		if (clientPublicKey instanceof PublicVA) {
			vaValue = ((PublicVA) clientPublicKey).getVAValue();
			if (vaValue == null) {
				throw new WSSecurityException("VA value is null.");
			}

			result = ka.generateSecret("GOST_28147_89");
			if (result == null) {
				throw new WSSecurityException("Derived key encryption key is"
						+ " unexpectedly null.");
			}

			// Both fields are set only after the VA value and the secret are non-null. They stay
			// on the instance for the later wrap and XML steps.
			this.setVAValue(vaValue);
			this.setKeyEncyptionKey(result);

			if (doDebug) {
				log.debug("Key Encryption Key generated successfully.");
			}
		} else {
			throw new WSSecurityException("Unsupported key agreement phase"
					+ " public key type.");
		}
	}

	private void setVAValue(byte[] vaValue) {
		this.vaValue = vaValue;
	}

	private byte[] getVAValue() {
		return this.vaValue;
	}

	private void setKeyEncyptionKey(SecretKey keyEncryptionKey) {
		this.keyEncryptionKey = keyEncryptionKey;
	}

	private SecretKey getKeyEncryptionKey() {
		return this.keyEncryptionKey;
	}

	/**
	 * @return the keyEncryptionParamOid
	 */
	public ObjectIdentifier getKeyEncryptionParamOid() {
		return keyEncryptionParamOid;
	}

	/**
	 * @param keyEncryptionParamOid
	 *            the keyEncryptionParamOid to set
	 */
	public synchronized void setKeyEncryptionParamOid(
			ObjectIdentifier keyEncryptionParamOid) {
		this.keyEncryptionParamOid = keyEncryptionParamOid;
	}

	/**
	 * @return the contentEncryptionParamOid
	 */
	public ObjectIdentifier getContentEncryptionParamOid() {
		return contentEncryptionParamOid;
	}

	/**
	 * @param contentEncryptionParamOid
	 *            the contentEncryptionParamOid to set
	 */
	public synchronized void setContentEncryptionParamOid(
			ObjectIdentifier contentEncryptionParamOid) {
		this.contentEncryptionParamOid = contentEncryptionParamOid;
	}

	/**
	 * Create a KeyGenerator for generating the symmetric key used for encryption
	 * 
	 * @return A KeyGenerator object
	 * @throws WSSecurityException
	 *             if the requested symm-enc algo is unknown or supported
	 */
	private KeyGenerator getKeyGenerator() throws WSSecurityException {
		KeyGenerator keyGen = null;
		try {
			// The AES generator is created first and replaced for triple DES. The DESede generator
			// is left at its provider default key size.
			keyGen = KeyGenerator.getInstance("AES");

			if (symEncAlgo.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) {
				keyGen = KeyGenerator.getInstance("DESede");
			} else if (symEncAlgo.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes128-cbc")) {
				keyGen.init(128);
			} else if (symEncAlgo.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes192-cbc")) {
				keyGen.init(192);
			} else if (symEncAlgo.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes256-cbc")) {
				keyGen.init(256);
			} else {
				throw new WSSecurityException(WSSecurityException.UNSUPPORTED_ALGORITHM);
			}

		} catch (NoSuchAlgorithmException e) {
			throw new WSSecurityException(WSSecurityException.UNSUPPORTED_ALGORITHM,
					null, null, e);
		}

		return keyGen;
	}

	/**
	 * Encrypt the elements specified by the parameter <code>references</code>
	 * and use the existing reference list element, if this parameter is
	 * non-null.
	 * 
	 * @param referenceList
	 *            reference list element
	 * @param references
	 *            reference vector
	 * @return an element representing the reference list
	 *         (<code>xenc:ReferenceList</code> )
	 * @throws WSSecurityException
	 */
	public Element encryptForInternalRef(Element referenceList,
			Vector references) throws WSSecurityException {
		// symmetricKey and encKeyId come from prepare(), so prepare() must be called first.
		Vector encDataRefs = doEncryption(document, symmetricKey, references);

		// Prepare the ReferenceList element
		Element referenceListBuilt = referenceList;
		// A new ReferenceList is created but not attached to the document; the caller places it.
		if (referenceListBuilt == null) {
			referenceListBuilt = document.createElementNS("http://www.w3.org/2001/04/xmlenc#",
					"xenc:ReferenceList");
		}

		createDataRefList(document, referenceListBuilt, encDataRefs);
		return referenceListBuilt;
	}

	/**
	 * Encrypts the parts specified in the reference vector, referring to the
	 * prepared encrypted key. Method <code>prepare()</code> must be called
	 * before this method is called.
	 * 
	 * @param references
	 *            references to the parts to encrypt
	 * @throws WSSecurityException
	 */
	private Vector doEncryption(Document doc, SecretKey secretKey, Vector references)
			throws WSSecurityException {
		return doEncryption(doc, secretKey, null, references);
	}

	/**
	 * Encrypt parts, specified in reference vector. Each element of reference
	 * vector is instance of WSEncrypionPart object.
	 *  Note that each element in reference vector
	 * may have (may not) either elementID, or name/namespace pair each uniquely
	 * identifies particucal element on properly formed SOAP message.
	 * 
	 * @param keyInfo
	 *            contents of this element are included in EncryptedData/KeyInfo
	 *            element
	 * @param references
	 *            ,reference vector for encrypted parts
	 * @return a vector holding the id values of the xenc:EncryptedData elements
	 * @throws WSSecurityException
	 */
	private Vector doEncryption(Document doc, SecretKey secretKey,
			KeyInfo keyInfo, Vector references) throws WSSecurityException {
		Vector encDataRef = new Vector();
		XMLCipher xmlCipher = null;
		try {
			xmlCipher = XMLCipher.getInstance(symEncAlgo);
		} catch (XMLEncryptionException e3) {
			throw new WSSecurityException(WSSecurityException.UNSUPPORTED_ALGORITHM,
					null, null, e3);
		}

		// When no KeyInfo is supplied, a fresh one pointing at encKeyId is built for every part.
		// It is cleared again after the part is encrypted, because one DOM element cannot be a
		// child of several EncryptedData elements.
		boolean cloneKeyInfo = false;

		for (int part = 0; part < references.size(); part++) {

			WSEncryptionPart encPart = (WSEncryptionPart) references.get(part);

			String idToEnc = encPart.getId();
			String elemName = encPart.getName();
			String nmSpace = encPart.getNamespace();
			String modifier = encPart.getEncModifier();

			// Find the element to encrypt. If an id is given, search the
			// document for it (with the WSU namespace first, then without);
			// otherwise search the envelope by name and namespace.
			Element body = null;

			if (idToEnc != null) {
				body = WSSecurityUtil.findElementById(
						this.document.getDocumentElement(), idToEnc,
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

				if (body == null) {
					body = WSSecurityUtil.findElementById(this.document
							.getDocumentElement(), idToEnc, null);
				}
			} else {
				body = (Element) WSSecurityUtil.findElement(envelope, elemName, nmSpace);
			}

			if (body == null) {
				throw new WSSecurityException(0,
						"noEncElement", new Object[] { "{" + nmSpace + "}" + elemName });
			}

			// The modifier must be non-null, and the match is case-sensitive. "Content" encrypts
			// only the element's children; any other value encrypts the whole element.
			boolean content = modifier.equals("Content");

			// The id is derived from the element's hashCode. It becomes the "#id" entry returned
			// for the ReferenceList.
			String xencEncryptedDataId = "EncDataId-" + body.hashCode();

			if (keyInfo == null) {
				cloneKeyInfo = true;

				keyInfo = new KeyInfo(this.document);

				SecurityTokenReference secToken = new SecurityTokenReference(
						this.document);

				Reference ref = new Reference(this.document);
				ref.setURI("#" + encKeyId);

				secToken.setReference(ref);
				keyInfo.addUnknownElement(secToken.getElement());
			}

			try {
				xmlCipher.init(XMLCipher.ENCRYPT_MODE, secretKey);

				EncryptedData encData = xmlCipher.getEncryptedData();
				encData.setId(xencEncryptedDataId);
				encData.setKeyInfo(keyInfo);

				xmlCipher.doFinal(doc, body, content);

				// If GOST content encryption is used, its parameters OID is
				// passed in the xenc:EncryptionMethod element, since the other
				// party can't get the parameters through JCE.
				if (symEncAlgo.equals("http://www.w3.org/2001/04/xmlenc#gost-28147-89-cfb")) {
					insertCEKParamOidElement(doc, WSSecurityUtil.findElementById(doc.getDocumentElement(), xencEncryptedDataId, null));
				}

				if (cloneKeyInfo) {
					keyInfo = null;
				}
			} catch (Exception e2) {
				throw new WSSecurityException(8,
						null, null, e2);
			}

			// Add reference to EncryptedData element to the data reference list
			encDataRef.add(new String("#" + xencEncryptedDataId));

		}
		return encDataRef;
	}

	/**
	 * If GOST symmetric encryption is used, the gost params oid must be inserted
	 * into resulting xml structure, under xenc:EncryptionMethod element.
	 * 
	 * @param doc
	 * @param body
	 */
	private void insertCEKParamOidElement(Document doc, Element body) {
		ObjectIdentifier sBlockOid = getContentEncryptionParamOid();
		if (sBlockOid == null) {
			if (doDebug) {
				log.debug("Content ecnrytpion OID is null.");
			}
			return;
		}
		Element SBlock = createSBlockElem(document, sBlockOid, symEncAlgo);

		Node encMethodElement = WSSecurityUtil.findElement(body,
				"EncryptionMethod", "http://www.w3.org/2001/04/xmlenc#");
		encMethodElement.appendChild(SBlock);
	}

	private Element createVAElem(Document document, byte[] vaValue,
			String algorithm) {
		Element result = document.createElementNS(EncryptionConstants.EncryptionSpecNS, 
				EncryptionConstants.getEncryptionSpecNSprefix() + ":" +
				"VA");
		// Each element declares its own prefix so it stays valid when moved into another subtree.
		result.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:" + EncryptionConstants.getEncryptionSpecNSprefix(), 
				EncryptionConstants.EncryptionSpecNS);

		Text vaTextNode = document.createTextNode(
				org.apache.xml.security.utils.Base64.encode(vaValue));
		result.appendChild(vaTextNode);
		return result;
	}

	private Element createSBlockElem(Document document, ObjectIdentifier sBlockOid,
			String algorithm) {
		Element result = document.createElementNS(EncryptionConstants.EncryptionSpecNS, 
				EncryptionConstants.getEncryptionSpecNSprefix() + ":" +
				"SBlock");
		result.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:" + EncryptionConstants.getEncryptionSpecNSprefix(), 
				EncryptionConstants.EncryptionSpecNS);

		// The text is "urn:oid:" followed by the OID's string form, e.g. "urn:oid:1.2.3" for OID
		// 1.2.3.
		Text sBlockTextNode = document.createTextNode("urn:oid:" + sBlockOid);
		result.appendChild(sBlockTextNode);
		return result;
	}
}
