/*
 * Encrypts a DOM element, or only its content, with XML Encryption: a GOST 28147-89
 * content-encryption key (CEK) encrypts the data and is wrapped under a key-encryption key (KEK)
 * derived by one-way key agreement with the recipient's public key. doEncrypt drives the flow: it
 * makes the CEK if none exists, derives a new KEK and VA value, wraps the CEK into an
 * EncryptedKey, adds the VA and an optional SBlock OID to its EncryptionMethod, encrypts the data,
 * then adds the content SBlock to the EncryptedData. Before doEncrypt, set both algorithm URIs and
 * either a remote public key or a certificate.
 */
package by.peltelin.xml.security.encryption;

import by.peltelin.crypto.provider.KeyGenParameterOID;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.xml.security.XMLCryptoException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.EncryptionMethod;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.EncryptionConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import sun.security.util.ObjectIdentifier;

public class AvXMLEncrypter {
	private static Log logger = LogFactory.getLog(AvXMLEncrypter.class
			.getName());

	/**
	 * Only the bdh-oneway URI has a key agreement mapping in AvXMLUtil, so any other value makes
	 * generateKeyEncryptionKey throw.
	 */
	private String keyTransportAlgUri;
	/**
	 * Used both to pick the CEK's JCE key algorithm and as the XMLCipher algorithm for the data.
	 */
	private String contentEncryptionAlgUri;
	private X509Certificate remoteCertificate;
	private PublicKey remotePublicKey;
	/**
	 * When null, the agreement is initialised without parameters and no SBlock is written into the
	 * EncryptedKey.
	 */
	private ObjectIdentifier keyEncryptionParamOid;
	private ObjectIdentifier contentEncryptionParamOid;

	/**
	 * Bytes returned by the last key agreement; they are written Base64-encoded into the
	 * EncryptedKey's EncryptionMethod.
	 */
	private byte[] vaValue;

	/**
	 * Generated on the first doEncrypt and then kept, so later calls on the same instance encrypt
	 * with the same CEK.
	 */
	private SecretKey contentEncryptionKey;
	/**
	 * Replaced on every doEncrypt, because each call runs a new key agreement.
	 */
	private SecretKey keyEncryptionKey;

	public void setContentEncryptionAlg(String contentEncryptionAlgUri) {
		this.contentEncryptionAlgUri = contentEncryptionAlgUri;
	}

	public String getContentEncryptionAlg() {
		return this.contentEncryptionAlgUri;
	}

	public void setKeyTransportAlg(String keyTransportAlgUri) {
		this.keyTransportAlgUri = keyTransportAlgUri;
	}

	public String getKeyTransportAlg() {
		return this.keyTransportAlgUri;
	}

	public void setRemoteCertificate(X509Certificate remoteCertificate) {
		this.remoteCertificate = remoteCertificate;
	}

	public X509Certificate getRemoteCertificate() {
		return this.remoteCertificate;
	}

	/**
	 * No setup happens here; all configuration comes through the setters.
	 */
	public AvXMLEncrypter() throws XMLEncryptionException {
	}

	public synchronized void setContentEncryptionParamOid(
			ObjectIdentifier contentEncryptionParamOid) {
		this.contentEncryptionParamOid = contentEncryptionParamOid;
	}

	public ObjectIdentifier getContentEncryptionParamOid() {
		return this.contentEncryptionParamOid;
	}

	public synchronized void setKeyEncryptionParamOid(
			ObjectIdentifier keyEncryptionParamOid) {
		this.keyEncryptionParamOid = keyEncryptionParamOid;
	}

	public ObjectIdentifier getKeyEncryptionParamOid() {
		return this.keyEncryptionParamOid;
	}

	/**
	 * Maps the URI to a JCE key algorithm, builds a KeyGenerator, initialises it with the OID
	 * parameters if set, and stores the result in contentEncryptionKey.
	 */
	private void generateContentEncryptionKey(String contentEncAlgUri)
			throws InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, XMLCryptoException {
		if (logger.isDebugEnabled()) {
			logger.debug("Start generating CEK.");
		}

		String keyAlgorithm = AvXMLUtil.getSecretKeyAlg(contentEncAlgUri);
		if (logger.isDebugEnabled()) {
			logger.debug("Key algorithm = " + keyAlgorithm + ".");
		}

		KeyGenerator kg = KeyGenerator.getInstance(keyAlgorithm);

		// Without an OID, kg is never initialised and generates with the provider's defaults.
		if (this.contentEncryptionParamOid == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("ContentEncryptionParamOid is null. Do not use it.");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("contentEncryptionParamOid = "
					+ contentEncryptionParamOid + ".");
			}

			AlgorithmParameterSpec keyGenParam = new KeyGenParameterOID(
				this.contentEncryptionParamOid);
			kg.init(keyGenParam);
		}

		this.contentEncryptionKey = kg.generateKey();

		if (logger.isDebugEnabled()) {
			logger.debug("CEK generated.");
		}
	}

	/**
	 * Runs the key agreement against the remote key, stores the returned VA bytes and derives
	 * keyEncryptionKey from the shared secret.
	 */
	private void generateKeyEncryptionKey(String keyTransportAlgUri)
			throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException, XMLCryptoException {
		if (logger.isDebugEnabled()) {
			logger.debug("Start generating KEK.");
		}

		String keyAgreemantAlg = AvXMLUtil
				.getKeyAgreementAlg(keyTransportAlgUri);
		if (logger.isDebugEnabled()) {
			logger.debug("Key agreemeent algorithm = " + keyAgreemantAlg + ".");
		}

		String secretKeyAlg = AvXMLUtil.getSecretKeyAlg(keyTransportAlgUri);
		if (logger.isDebugEnabled()) {
			logger.debug("Secret key algorithm = " + secretKeyAlg + ".");
		}

		KeyAgreement ka = KeyAgreement.getInstance(keyAgreemantAlg);

		// Checked before init so a missing key fails with a clear message rather than inside
		// doPhase.
		if (getRemotePublicKeyInner() == null) {
			if (logger.isDebugEnabled()) {
				logger
					.debug("Either remote public key or remote certificate must be set.");
			}
			throw 
				new InvalidAlgorithmParameterException(
						"Either remote public key or remote certificate must be set.");
		}

		// One-way agreement: no local private key, an ephemeral value is generated
		if (this.keyEncryptionParamOid == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Key encryption param OID is not set.");
			}
			ka.init(null, (AlgorithmParameterSpec) null);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("KeyEncryptionParamOid = "
						+ this.keyEncryptionParamOid + ".");
			}
			ka.init(null, new KeyGenParameterOID(this.keyEncryptionParamOid));
		}

		// With lastPhase true, doPhase returns the local public value, which must be a PublicVA
		// for its bytes to be read.
		Key publicVA = ka.doPhase(getRemotePublicKeyInner(), true);
		if ((publicVA instanceof PublicVA)) {
			this.vaValue = ((PublicVA) publicVA).getVAValue();
			if (logger.isDebugEnabled()) {
				logger.debug("PublicVA generated.");
			}

			// Valid only after the final doPhase; a non-PublicVA result throws before this point
			// and no KEK is made.
			this.keyEncryptionKey = ka.generateSecret(secretKeyAlg);
			if (logger.isDebugEnabled()) {
				logger.debug("KEK generated.");
			}
		} else {
			throw new XMLCryptoException(
					"Unsupported key agreement phase public key type.");
		}
	}

	public void setRemotePublicKey(PublicKey remotePublicKey) {
		this.remotePublicKey = remotePublicKey;
	}

	public PublicKey getRemotePublicKey() {
		return this.remotePublicKey;
	}

	// Explicit public key takes precedence over the certificate's key
	private PublicKey getRemotePublicKeyInner() {
		if (getRemotePublicKey() != null) {
			return getRemotePublicKey();
		}
		if (getRemoteCertificate() != null) {
			return getRemoteCertificate().getPublicKey();
		}

		return null;
	}

	/**
	 * Returns a copy so callers cannot change the stored bytes; null until a key agreement has
	 * succeeded.
	 */
	public byte[] getVAValue() {
		if (this.vaValue != null) {
			return this.vaValue.clone();
		}
		return null;
	}

	/**
	 * Encrypts the whole element rather than only its children.
	 */
	public void doEncrypt(Document context, Element element)
			throws XMLCryptoException, XMLEncryptionException {
		doEncrypt(context, element, false);
	}

	public void doEncrypt(Document context, Element element, boolean content)
			throws XMLCryptoException, XMLEncryptionException {
		if (logger.isDebugEnabled()) {
			logger.debug("Start encrypting.");
		}

		try {
			// The CEK is only generated when none exists, so a reused instance keeps its first
			// key.
			if (this.contentEncryptionKey == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("CEK is not set.");
				}

				if (this.contentEncryptionAlgUri == null) {
					throw 
						new XMLCryptoException(
								"Content encryption algorithm is not set.");
				}
				generateContentEncryptionKey(this.contentEncryptionAlgUri);
			}

			if (this.keyTransportAlgUri == null) {
				throw 
					new XMLCryptoException("Key transport algorithm is not set.");
			}
			// Runs on every call, so each EncryptedKey carries a new VA.
			generateKeyEncryptionKey(this.keyTransportAlgUri);

			if (logger.isDebugEnabled()) {
				logger.debug("Start wrapping CEK.");
			}

			// 3 = XMLCipher.WRAP_MODE
			XMLCipher keyCipher = XMLCipher.getInstance(this.keyTransportAlgUri);
			keyCipher.init(3, this.keyEncryptionKey);

			EncryptedKey encryptedKey = keyCipher.encryptKey(context,
					this.contentEncryptionKey);
			EncryptionMethod kekEncMethod = encryptedKey
					.getEncryptionMethod();

			// The VA element is added here because the wrapped key's EncryptionMethod is still
			// reachable before KeyInfo is built.
			if (this.keyTransportAlgUri
					.equals("http://www.w3.org/2001/04/xmlenc#bdh-oneway-gost-28147-89-ecb")) {
				insertKEKMechanismParam(context, kekEncMethod);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("CEK wrapped.");
			}

			KeyInfo keyInfo = new KeyInfo(context);
			keyInfo.add(encryptedKey);

			if (logger.isDebugEnabled()) {
				logger.debug("Start encrypting content.");
			}

			// 1 = XMLCipher.ENCRYPT_MODE
			XMLCipher xmlCipher = XMLCipher
					.getInstance(this.contentEncryptionAlgUri);
			xmlCipher.init(1, this.contentEncryptionKey);
			EncryptedData encData = xmlCipher.getEncryptedData();
			encData.setKeyInfo(keyInfo);
			// doFinal puts the EncryptedData in the element's place, or as the only child of the
			// element when its content is encrypted.
			Node parent = content ? element : element.getParentNode();
			Node next = content ? null : element.getNextSibling();
			xmlCipher.doFinal(context, element, content);

			if (logger.isDebugEnabled()) {
				logger.debug("Content encrypted.");
			}

			// The content SBlock is only added for the gost-28147-89-cfb URI.
			if (this.contentEncryptionAlgUri
					.equals("http://www.w3.org/2001/04/xmlenc#gost-28147-89-cfb")) {
				insertCEKMechanismParam(context,
						(Element) (next == null ? parent.getLastChild() : next.getPreviousSibling()));
			}

			if (logger.isDebugEnabled()) {
				logger.debug("CEK parameters inserted.");
			}
		} catch (NoSuchAlgorithmException e) {
			throw new XMLCryptoException(e);
		} catch (Exception e) {
			throw new XMLCryptoException(e);
		}
	}

	/**
	 * Needs the vaValue set by generateKeyEncryptionKey earlier in the same doEncrypt; the VA
	 * element goes first, followed by an SBlock if an OID is set.
	 */
	private void insertKEKMechanismParam(Document document,
			EncryptionMethod encMethod) throws XMLEncryptionException,
			XMLCryptoException {
		if (getVAValue() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Insert VA = "
						+ org.apache.xml.security.utils.Base64
								.encode(getVAValue()) + ".");
			}

			Element vaElem = createVAElem(document, getVAValue(),
					this.keyTransportAlgUri);
			encMethod.addEncryptionMethodInformation(vaElem);

			if (getKeyEncryptionParamOid() != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Insert KeyEncryptionParamOid = "
							+ getKeyEncryptionParamOid() + ".");
				}

				Element sBlockElem = createSBlockElem(document,
						getKeyEncryptionParamOid(), this.keyTransportAlgUri);
				encMethod.addEncryptionMethodInformation(sBlockElem);
			} else if (logger.isDebugEnabled()) {
				logger.debug("Do noy insert KeyEncryptionParamOid. Value is null.");
			}
		} else {
			throw new XMLCryptoException("VA value is null.");
		}
	}

	/**
	 * Declares the xenc namespace on the element itself, so the prefix resolves wherever the
	 * element is placed.
	 */
	private Element createVAElem(Document document, byte[] vaValue,
			String algorithm) {
		Element result = document.createElementNS(
				"http://www.w3.org/2001/04/xmlenc#",
				EncryptionConstants.getEncryptionSpecNSprefix() + ":" + "VA");

		result.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:" + EncryptionConstants.getEncryptionSpecNSprefix(),
				"http://www.w3.org/2001/04/xmlenc#");

		Text vaTextNode = document.createTextNode(Base64.encode(vaValue));
		result.appendChild(vaTextNode);

		return result;
	}

	/**
	 * The text is "urn:oid:" followed by the OID's string form.
	 */
	private Element createSBlockElem(Document document,
			ObjectIdentifier sBlockOid, String algorithm) {
		Element result = document.createElementNS(
				"http://www.w3.org/2001/04/xmlenc#",
				EncryptionConstants.getEncryptionSpecNSprefix() + ":"
						+ "SBlock");

		result.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:" + EncryptionConstants.getEncryptionSpecNSprefix(),
				"http://www.w3.org/2001/04/xmlenc#");

		Text sBlockTextNode = document.createTextNode("urn:oid:" + sBlockOid);
		result.appendChild(sBlockTextNode);

		return result;
	}

	/**
	 * Appends an SBlock naming the content parameter OID to the EncryptedData's own
	 * EncryptionMethod.
	 */
	private void insertCEKMechanismParam(Document document, Element encData)
			throws XMLEncryptionException {
		if (getContentEncryptionParamOid() == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Do noy insert ContentEncryptionParamOid. Value is null.");
			}

			// Without an OID the EncryptedData is left as XMLCipher produced it.
			return;
		}

		NodeList encMethodList = encData.getElementsByTagNameNS(
				"http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod");
		if ((encMethodList == null) || (encMethodList.getLength() == 0)) {
			throw new XMLEncryptionException(
					"Failed to get EncryptionMethod element.");
		}

		// item(0) is the first match in document order, which is the EncryptedData's own
		// EncryptionMethod, because it comes before KeyInfo and the EncryptionMethod of the nested
		// EncryptedKey.
		Node encMethod = encMethodList.item(0);

		if (getContentEncryptionParamOid() != null) {
			Element sBlockElem = createSBlockElem(document,
					getContentEncryptionParamOid(), this.contentEncryptionAlgUri);
			encMethod.appendChild(sBlockElem);
		}
	}
}
