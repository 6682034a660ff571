package by.peltelin.xml.security.encryption;

import by.peltelin.crypto.provider.KeyGenParameterOID;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.xml.security.AvXMLConstants;
import by.peltelin.xml.security.XMLCryptoException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.EncryptionMethod;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLCipherInput;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.EncryptionConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.security.util.ObjectIdentifier;

/**
 * Decrypts xenc:EncryptedData whose content key travels by key agreement. The private key and the
 * sender value VA give a key-encryption key, that key unwraps the content key, and the content key
 * decrypts the data. Instances keep no state and each call builds its own ciphers.
 */
public class AvXMLDecrypter {

    private static Log logger = LogFactory.getLog(AvXMLDecrypter.class.getName());

    /**
     * Perform decryption and all necessary processing on element meeting W3C
     * XML Encryption standard.
     * 
     * @param context - XML document.
     * @param element - element to process.
     * @param privateKey - decryption private key.
     */
    public void doDecrypt(Document context, Element element, PrivateKey privateKey) throws XMLCryptoException, XMLSecurityException {
        // With content false, the whole element is replaced by the plaintext.
        doDecrypt(context, element, privateKey, false);
    }

    /**
     * Perform decryption and all necessary processing on element meeting W3C
     * XML Encryption standard.
     * 
     * @param context - XML document.
     * @param element - element to process.
     * @param privateKey - decryption private key.
     * @param content - indicates if resulting plain text to be substituted
     *            instead of element or as element child nodes.
     */
    public void doDecrypt(Document context, Element element, PrivateKey privateKey, boolean content) throws XMLCryptoException,
            XMLSecurityException {

        if (logger.isDebugEnabled()) {
            logger.debug("Start decrypting.");
        }

        // check context document
        if (context == null) {
            throw new XMLCryptoException("Document is null.");
        }

        // check element
        if (element == null) {
            throw new XMLCryptoException("Element is null.");
        }

        // check private key
        if (privateKey == null) {
            throw new XMLCryptoException("Private key is null.");
        }

        // get derived key encryption key
        SecretKey kek = deriveKeyEncryptionKey(privateKey, context, element);
        // The steps must run in this order. The key-encryption key is needed to unwrap the content
        // key, and the content key is needed to decrypt the data.
        if (kek == null) {
            throw new XMLCryptoException("Derived key encryption key is unexpectedly null.");
        }

        // get content encryption key
        Key cek = decryptContentEncryptionKey(kek, context, element);
        if (cek == null) {
            throw new XMLCryptoException("Decrypted content encryption key is unexpectedly null.");
        }

        XMLCipher xmlCipher = XMLCipher.getInstance();

        // init cipher
        xmlCipher.init(XMLCipher.DECRYPT_MODE, cek);

        // decrypt element
        try {
            xmlCipher.doFinal(context, element, content);
        } catch (Exception e) {
            // Runtime failures are wrapped too, so callers see a single checked type.
            throw new XMLCryptoException(e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Decrypted.");
        }
    }

    /**
     * Decrypt "xenc:EncryptedData" element child "xenc:EncryptedKey" element
     * encrypted key and return it.
     * 
     * @param keyEncryptionKey - derived key-encryption key.
     * @param document - containing document.
     * @param encryptedDataElement - "xenc:EncryptedData" element.
     * @return - content encryption key.
     * @throws XMLCryptoException - if failed to decrypt
     *             content-encryption key.
     * @throws XMLSecurityException - if security error occurred.
     */
    private Key decryptContentEncryptionKey(SecretKey keyEncryptionKey, Document document, Element encryptedDataElement)
            throws XMLCryptoException, XMLSecurityException {

        Key result = null;

        if (logger.isDebugEnabled()) {
            logger.debug("Start decrypting content encryption key.");
        }

        // get "xenc:EncryptedKey" element
        EncryptedKey encryptedKey = getEncryptedKey(document, encryptedDataElement);
        if (encryptedKey == null) {
            throw new XMLCryptoException("Failed to get EncryptedKey element.");
        }

        // read content encryption key SBlock
        ObjectIdentifier sBlockOid = getContentEncryptionKeySBlock(encryptedDataElement);

        if (logger.isDebugEnabled()) {
            logger.debug("Content encryption SBlock OID = " + sBlockOid + ".");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Key encryption algorithm: " + encryptedKey.getEncryptionMethod().getAlgorithm() + ".");
        }

        // decrypt key
        XMLCipher dataCipher = XMLCipher.getInstance();
        dataCipher.init(XMLCipher.DECRYPT_MODE, null);
        EncryptionMethod contentMethod = dataCipher.loadEncryptedData(document, encryptedDataElement).getEncryptionMethod();
        result = decryptKey(encryptedKey, contentMethod == null ? null : contentMethod.getAlgorithm(), keyEncryptionKey, sBlockOid);

        if (logger.isDebugEnabled()) {
            logger.debug("Content encryption key decrypted.");
        }

        return result;
    }

    /**
     * Return "xenc:EncryptedKey" element.
     * 
     * @param document - containing document.
     * @param encryptedDataElement - "xenc:EncryptedData" element.
     * @return - "xenc:EncryptedKey" element.
     * @throws XMLCryptoException - if failed to get EncryptedKey element.
     * @throws XMLSecurityException - if security error occurred.
     */
    private EncryptedKey getEncryptedKey(Document document, Element encryptedDataElement) throws XMLCryptoException, XMLSecurityException {

        EncryptedKey result = null;

        // get "xenc:EncryptedKey" element
        XMLCipher keyCipher = XMLCipher.getInstance();
        // Initialised without a key. This instance only parses the element and never decrypts.
        keyCipher.init(XMLCipher.DECRYPT_MODE, null);

        EncryptedData encryptedData = keyCipher.loadEncryptedData(document, encryptedDataElement);
        if (encryptedData == null) {
            throw new XMLCryptoException("Failed to get EncryptedData element.");
        }

        // get encrypted key wrapper
        KeyInfo keyInfo = encryptedData.getKeyInfo();
        if (keyInfo == null) {
            throw new XMLCryptoException("Failed to get KeyInfo element.");
        }

        // Only the first EncryptedKey in KeyInfo is used. A null result here is rejected by the
        // caller.
        result = keyInfo.itemEncryptedKey(0);

        return result;
    }

    /**
     * Decrypt key encrypted as "xenc:EncryptedKey" element.
     * 
     * @param encryptedKey - encrypted key element.
     * @param algorithm - algorithm to use.
     * @param kek - key encryption key.
     * @param sBlockOid - S-box parameter set.
     * @return decrypted key.
     */
    private Key decryptKey(EncryptedKey encryptedKey, String algorithm, Key kek, ObjectIdentifier sBlockOid) throws XMLCryptoException,
            XMLEncryptionException {

        if (logger.isDebugEnabled()) {
            logger.debug("Decrypting key.");
        }

        // This is the content encryption URI of the EncryptedData. It selects the type of the
        // unwrapped key.
        if (algorithm == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Key transport algorithm is null.");
            }
            throw new XMLCryptoException("Key transport algorithm is null.");
        }

        XMLCipherInput cipherInput = new XMLCipherInput(encryptedKey);
        // These are the wrapped content key bytes taken from the EncryptedKey cipher data.
        byte[] encryptedBytes = cipherInput.getBytes();

        // get secret key algorithm
        String jceKeyAlgorithm = JCEMapper.getJCEKeyAlgorithmFromURI(algorithm);

        if (logger.isDebugEnabled()) {
            logger.debug("Unwrapped secret key algorithm = " + jceKeyAlgorithm + ".");
        }

        // JCEMapper returns null for a URI it has no entry for. The content encryption URIs used
        // here therefore have to be registered with it before decryption.
        if (jceKeyAlgorithm == null) {
            throw new XMLCryptoException("Failed to resolve content encryption key type.");
        }

        // get XML saved encryption algorithm
        String jceAlgorithm = JCEMapper.translateURItoJCEID(encryptedKey.getEncryptionMethod().getAlgorithm());

        if (logger.isDebugEnabled()) {
            logger.debug("Encryption algorithm = " + jceAlgorithm + ".");
        }

        // The key transport URI of the EncryptedKey, mapped to a JCE cipher name.
        if (jceAlgorithm == null) {
            throw new XMLCryptoException("Failed to resolve encryption algorithm.");
        }

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(jceAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw new XMLCryptoException(nsae);
        } catch (NoSuchPaddingException nspae) {
            throw new XMLCryptoException(nspae);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("XMLCipher instantiated.");
        }

        Key result = null;

        try {
            // XMLCipher.UNWRAP_MODE carries the value of Cipher.UNWRAP_MODE. The S-box set here is
            // the content-level one from the first EncryptionMethod, which the unwrapped content key
            // takes; without one the provider's default applies.
            cipher.init(XMLCipher.UNWRAP_MODE, kek, sBlockOid == null ? null : new KeyGenParameterOID(sBlockOid));
            result = cipher.unwrap(encryptedBytes, jceKeyAlgorithm, Cipher.SECRET_KEY);
        } catch (InvalidKeyException ike) {
            throw new XMLCryptoException(ike);
        } catch (NoSuchAlgorithmException nsae) {
            throw new XMLCryptoException(nsae);
        } catch (InvalidAlgorithmParameterException e) {
            throw new XMLCryptoException(e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Key decrypted.");
        }

        return result;
    }

    /**
     * Read VA value and S-box parameter set from the key "xenc:EncryptionMethod"
     * element and derive key encryption key.
     * 
     * @param privateKey - decryption private key.
     * @param document - containing document.
     * @param encryptedDataElem - "xenc:EncryptedData" element.
     * @return - derived key encryption key.
     * @throws XMLCryptoException
     * @throws XMLSecurityException
     */
    private SecretKey deriveKeyEncryptionKey(PrivateKey privateKey, Document document, Element encryptedDataElem)
            throws XMLCryptoException, XMLSecurityException {

        SecretKey result = null;

        if (logger.isDebugEnabled()) {
            logger.debug("Start deriving key encryption key.");
        }

        // Loads the EncryptedData a second time, separately from getEncryptedKey.
        String keyTransportAlgUri = getKeyTransportAlg(document, encryptedDataElem);

        if (logger.isDebugEnabled()) {
            logger.debug("Key transport algorithm URI = " + keyTransportAlgUri + ".");
        }

        if (keyTransportAlgUri == null) {
            throw new XMLCryptoException("Key transport algorithm is null.");
        }

        // get key agreement algorithm
        String keyAgreementAlg = AvXMLUtil.getKeyAgreementAlg(keyTransportAlgUri);

        if (logger.isDebugEnabled()) {
            logger.debug("Key agreement algorithm = " + keyAgreementAlg + ".");
        }

        if (keyAgreementAlg == null) {
            throw new XMLCryptoException("Failed to resolve key agreement algorithm.");
        }

        String secretKeyAlg = AvXMLUtil.getSecretKeyAlg(keyTransportAlgUri);

        if (logger.isDebugEnabled()) {
            logger.debug("Derived secret key algorithm = " + secretKeyAlg + ".");
        }

        if (secretKeyAlg == null) {
            throw new XMLCryptoException("Failed to resolve key encryption key type.");
        }

        // read "xenc:EncryptionMethod" sub-elements
        NodeList encMethodElemsList = encryptedDataElem.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS,
                EncryptionConstants._TAG_ENCRYPTIONMETHOD);
        // getElementsByTagNameNS lists descendants in document order. The XML Encryption schema
        // places the EncryptedData own EncryptionMethod before KeyInfo, so it comes first and the
        // one inside KeyInfo/EncryptedKey comes second. Fewer than two means there is no key-level
        // method.
        if ((encMethodElemsList == null) || (encMethodElemsList.getLength() < 2)) {
            if (logger.isDebugEnabled()) {
                if (encMethodElemsList == null) {
                    logger.debug("EncryptionMethod list is null.");
                } else {
                    logger.debug("EncryptionMethod list length = " + encMethodElemsList.getLength() + ".");
                }
            }

            throw new XMLCryptoException("Failed to get key EncrytionMethod element.");
        }

        // Index 1 is the key-level method, which carries VA and the S-box set for key agreement.
        Node kekEncryptionMethodElement = encMethodElemsList.item(1);

        // Null when there is no VA child. The derivation step rejects that.
        byte[] vaValue = getVA(kekEncryptionMethodElement);

        if (logger.isDebugEnabled()) {
            logger.debug("Key transport VA = " + (vaValue == null ? null : Base64.encode(vaValue)) + ".");
        }

        // Null when there is no SBlock child. It is passed on unchanged.
        ObjectIdentifier sBlockOid = getSBlock(kekEncryptionMethodElement);

        if (logger.isDebugEnabled()) {
            logger.debug("Key transport SBlockOid = " + sBlockOid + ".");
        }

        result = deriveKeyEncryptionKey(privateKey, vaValue, sBlockOid, keyAgreementAlg, secretKeyAlg);

        if (logger.isDebugEnabled()) {
            logger.debug("Key encryption key derived.");
        }

        return result;
    }

    /**
     * Return key transport algorithm URI.
     * 
     * @param document - working document.
     * @param encryptedDataElem - "xenc:EncryptedData" element.
     * @return - key transport algorithm URI.
     * @throws XMLCryptoException - if failed to get document elements.
     * @throws XMLSecurityException - if security error occurred.
     */
    private String getKeyTransportAlg(Document document, Element encryptedDataElem) throws XMLCryptoException, XMLSecurityException {

        XMLCipher xmlCipher = XMLCipher.getInstance();

        xmlCipher.init(XMLCipher.DECRYPT_MODE, null);

        EncryptedData encryptedData = xmlCipher.loadEncryptedData(document, encryptedDataElem);

        if (encryptedData == null) {
            throw new XMLCryptoException("Failed to get EncryptedData element.");
        }

        KeyInfo keyInfo = encryptedData.getKeyInfo();
        if (keyInfo == null) {
            throw new XMLCryptoException("Failed to get KeyInfo element.");
        }

        EncryptedKey encryptedKey = keyInfo.itemEncryptedKey(0);
        if (encryptedKey == null) {
            throw new XMLCryptoException("Failed to get EncryptedKey element.");
        }

        EncryptionMethod encryptionMethod = encryptedKey.getEncryptionMethod();
        if (encryptionMethod == null) {
            throw new XMLCryptoException("Failed to get key EncryptionMethod element.");
        }

        // Null when the Algorithm attribute is absent. The caller rejects that.
        String result = encryptionMethod.getAlgorithm();

        return result;
    }

    /**
     * Read SBlock OID value from "xenc:EncryptionMethod" sub-element.
     * 
     * @param encryptedDataElement - "xenc:EncryptedData" element.
     * @return - SBlock OID.
     * @throws XMLCryptoException - if failed to parse XML elements.
     */
    private ObjectIdentifier getContentEncryptionKeySBlock(Element encryptedDataElement) throws XMLCryptoException {

        ObjectIdentifier result = null;

        NodeList encryptionMethodElementList = encryptedDataElement.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS,
                EncryptionConstants._TAG_ENCRYPTIONMETHOD);
        // Two methods are required even though only the first is read here, matching the check
        // made during key derivation.
        if ((encryptionMethodElementList == null) || (encryptionMethodElementList.getLength() < 2)) {
            throw new XMLCryptoException("Failed to get content EncryptionMethod element.");
        }

        // Index 0 is the content-level method. Its S-box set parameterises the unwrapping of the
        // content key.
        Node cekEncryptionMethodElement = encryptionMethodElementList.item(0);

        result = getSBlock(cekEncryptionMethodElement);

        return result;
    }

    /**
     * Get VA value from "xenc:EncryptionMethod" element.
     * 
     * @param kekEncryptionMethodElement - "xenc:EncryptionMethod" element.
     * @return - VA value, or null if there is no VA element.
     * @throws XMLCryptoException - if failed to parse element.
     */
    private static byte[] getVA(Node kekEncryptionMethodElement) throws XMLCryptoException {

        // Only direct children in the XML Encryption namespace count. A VA in any other namespace
        // or deeper down is not found and yields null.
        Element vaElem = (Element) getDirectChild(kekEncryptionMethodElement, AvXMLConstants.TAG_VA, EncryptionConstants.EncryptionSpecNS);
        if (vaElem == null) {
            return null;
        }

        // Only the first child node is read. The Base64 text must therefore come first, with no
        // comment or element before it.
        if ((vaElem.getFirstChild() == null) || (vaElem.getFirstChild().getNodeValue() == null)) {
            throw new XMLCryptoException("Failed to parse VA element value.");
        }

        String vaValueStr = vaElem.getFirstChild().getNodeValue();

        try {
            // Malformed Base64 surfaces as XMLCryptoException.
            byte[] result = Base64.decode(vaValueStr);
            return result;
        } catch (Base64DecodingException e) {
            throw new XMLCryptoException(e);
        }
    }

    /**
     * Get SBlock OID from "xenc:EncryptionMethod" element.
     * 
     * @param kekEncryptionMethodElement - "xenc:EncryptionMethod" element.
     * @return - SBlock OID, or null if there is no SBlock element.
     * @throws XMLCryptoException - if failed to parse element.
     */
    private static ObjectIdentifier getSBlock(Node kekEncryptionMethodElement) throws XMLCryptoException {

        Element sBlockElem = (Element) getDirectChild(kekEncryptionMethodElement, AvXMLConstants.TAG_SBLOCK, EncryptionConstants.EncryptionSpecNS);
        if (sBlockElem == null) {
            return null;
        }

        if ((sBlockElem.getFirstChild() == null) || (sBlockElem.getFirstChild().getNodeValue() == null)) {
            throw new XMLCryptoException("Failed to parse SBlock element value.");
        }

        // Example: "urn:oid:1.3.6.1.4.1.12656.7.5.2" leaves "1.3.6.1.4.1.12656.7.5.2". The first
        // eight characters are dropped whatever they are. A value shorter than that throws
        // StringIndexOutOfBoundsException, which is not wrapped.
        String sBlockValue = sBlockElem.getFirstChild().getNodeValue();
        // strip the "urn:oid:" prefix
        String sBlockOidStr = sBlockValue.substring(AvXMLConstants.PREF_URN_OID.length());

        try {
            ObjectIdentifier result = ObjectIdentifier.of(sBlockOidStr);
            return result;
        } catch (IOException e) {
            throw new XMLCryptoException(e);
        }

    }

    /**
     * Find among direct children of {@code node} named {@code localName} within XML name space {@code namespace}.
     * 
     * @param node - parent node whose children are searched.
     * @param localName - searched element local name.
     * @param namespace - XML namespace containing searched element.
     * @return - matched element, or null if none matched.
     */
    private static Node getDirectChild(Node node, String localName, String namespace) {

        // getLocalName is null for text and comment nodes, so they never match. The first matching
        // child wins, and later duplicates are ignored.
        for (Node currentChild = node.getFirstChild(); currentChild != null; currentChild = currentChild.getNextSibling())
            if ((localName.equals(currentChild.getLocalName())) && (namespace.equals(currentChild.getNamespaceURI())))
                return currentChild;

        return null;
    }

    /**
     * Derive key encryption key.
     * 
     * @param privateKey - recipient private key.
     * @param vaValue - sender public value VA.
     * @param sBlockOid - S-Box parameter set.
     * @param keyAgreementAlg - key agreement algorithm.
     * @param secretKeyAlg - derived secret key algorithm.
     * @return - generated key-encryption key.
     * @throws XMLCryptoException
     */
    private SecretKey deriveKeyEncryptionKey(PrivateKey privateKey, byte[] vaValue, ObjectIdentifier sBlockOid, String keyAgreementAlg,
            String secretKeyAlg) throws XMLCryptoException {

        // getVA returns null when the element has no VA child. That case is rejected here, before
        // any key agreement starts.
        if (vaValue == null) {
            throw new XMLCryptoException("VA value is null.");
        }

        SecretKey result = null;

        try {
            KeyAgreement keyAgree = KeyAgreement.getInstance(keyAgreementAlg);

            // The S-box parameter set travels as the algorithm parameter of the agreement.
            keyAgree.init(privateKey, new KeyGenParameterOID(sBlockOid));

            // A single final phase: only the sender public value VA takes part in the agreement.
            keyAgree.doPhase(new PublicVA(vaValue), true);

            // The secret is produced directly as a key of type secretKeyAlg.
            result = keyAgree.generateSecret(secretKeyAlg);

            return result;

        } catch (InvalidKeyException e) {
            throw new XMLCryptoException(e);
        } catch (IllegalStateException e) {
            throw new XMLCryptoException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new XMLCryptoException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new XMLCryptoException(e);
        }
    }

}
