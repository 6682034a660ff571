/*
 * Tests a round trip through AvXMLEncrypter and AvXMLDecrypter on a small order document, using
 * Bdh keys made on the AvBign provider installed once for the class. encrypter() sets GOST
 * 28147-89 CFB content encryption with a chosen content S-block OID, one-way BDH key transport
 * with its own parameter OID, and the recipient's public key. encrypt() runs it on the first
 * element with a given local name and returns the first EncryptedData in the document. The tests
 * cover element and content mode, failure under another recipient's key, a null content S-block,
 * and two parts encrypted by one encrypter.
 */
package by.peltelin.xml.security.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import by.peltelin.crypt.util.OidUtil;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;
import by.peltelin.xml.security.AvXMLConstants;
import by.peltelin.xml.security.XMLCryptoException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

class AvXMLEncrypterTest {

	/** STB 1176.2 parameter set of the Bdh keys. */
	private static final ObjectIdentifier BDH_PARAMS = OidUtil.of(new int[] { 1, 2, 112, 0, 2, 0, 1176, 2, 3, 3 });

	private static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

	/**
	 * Set once in installProvider; recipient() needs it, so it must run first.
	 */
	private static PeltelinProvider provider;

	@BeforeAll
	static void installProvider() throws Exception {
		// Initializes the Apache XML Security library before any encrypter or decrypter is used.
		org.apache.xml.security.Init.init();
		Path config = Files.createTempFile("avbign", ".cfg");
		config.toFile().deleteOnExit();
		Files.write(config, "SlotId=1\n".getBytes(StandardCharsets.US_ASCII));
		provider = ProviderFactory.addAvBignProvider(config.toString());
		provider.getVirtualToken().login("12345678".toCharArray());
	}

	/**
	 * Each call makes a fresh key pair, so "Other" gives a key different from "Recipient"; the
	 * name is used only for the subject.
	 */
	private static KeyPair recipient(String name) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("AvBdh", provider);
		generator.initialize(new KeyPairGenParameterImpl(BDH_PARAMS, new X500Name("CN=" + name)));
		return generator.generateKeyPair();
	}

	/**
	 * A fresh document each call: order holds item "42" and card "1234", all in the default
	 * namespace urn:test.
	 */
	private static Document order() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
				"<order xmlns=\"urn:test\"><item>42</item><card>1234</card></order>".getBytes(StandardCharsets.UTF_8)));
	}

	private static Element first(Document doc, String ns, String name) {
		return (Element) doc.getElementsByTagNameNS(ns, name).item(0);
	}

	/**
	 * Uses the 7_5_2 parameter set for the content S-block.
	 */
	private static Element encrypt(Document doc, String name, boolean content, PublicKey recipient) throws Exception {
		return encrypt(doc, name, content, recipient, AvXMLConstants.PARAM_OID_GOST_28147_89_7_5_2);
	}

	/**
	 * Builds a new encrypter per call; contentParams may be null.
	 */
	private static AvXMLEncrypter encrypter(PublicKey recipient, ObjectIdentifier contentParams) throws Exception {
		AvXMLEncrypter encrypter = new AvXMLEncrypter();
		encrypter.setContentEncryptionAlg(AvXMLConstants.ALGO_ID_CIPHER_GOST_28147_89_CFB);
		encrypter.setContentEncryptionParamOid(contentParams);
		encrypter.setKeyTransportAlg(AvXMLConstants.ALGO_ID_KEYTRANSPORT_BDH_ONEWAY_GOST_28147_89_ECB);
		encrypter.setKeyEncryptionParamOid(AvXMLConstants.PARAM_OID_GOST_28147_89_7_5_3);
		encrypter.setRemotePublicKey(recipient);
		return encrypter;
	}

	/**
	 * Returns the first EncryptedData in the document, which is the one just made only while the
	 * document holds no other.
	 */
	private static Element encrypt(Document doc, String name, boolean content, PublicKey recipient,
			ObjectIdentifier contentParams) throws Exception {
		// content true encrypts the element's children and keeps the element; false replaces the
		// element itself.
		encrypter(recipient, contentParams).doEncrypt(doc, first(doc, "urn:test", name), content);
		return first(doc, XENC_NS, "EncryptedData");
	}

	@Test
	void elementAndContentDecryptWithTheRecipientsKeyOnly() throws Exception {
		KeyPair recipient = recipient("Recipient");

		Document doc = order();
		Element encData = encrypt(doc, "item", false, recipient.getPublic());
		assertNull(first(doc, "urn:test", "item"));
		new AvXMLDecrypter().doDecrypt(doc, encData, recipient.getPrivate());
		assertEquals("42", first(doc, "urn:test", "item").getTextContent());

		doc = order();
		encData = encrypt(doc, "card", true, recipient.getPublic());
		// In content mode the card element stays, with the EncryptedData as its first child.
		assertEquals(encData, first(doc, "urn:test", "card").getFirstChild());
		new AvXMLDecrypter().doDecrypt(doc, encData, recipient.getPrivate());
		assertEquals("1234", first(doc, "urn:test", "card").getTextContent());

		Document other = order();
		Element otherData = encrypt(other, "item", false, recipient.getPublic());
		// A key pair with a different name cannot decrypt: XMLCryptoException is thrown, and the
		// item element stays encrypted.
		assertThrows(XMLCryptoException.class,
				() -> new AvXMLDecrypter().doDecrypt(other, otherData, recipient("Other").getPrivate()));
		assertNull(first(other, "urn:test", "item"));
	}

	/**
	 * Without a content S-block the content key has the provider's default parameters, and so has
	 * the key the decrypter unwraps.
	 */
	@Test
	void contentKeyWithoutSBlockDecrypts() throws Exception {
		KeyPair recipient = recipient("Recipient");
		Document doc = order();
		// A null OID is passed straight to setContentEncryptionParamOid.
		Element encData = encrypt(doc, "item", false, recipient.getPublic(), null);
		new AvXMLDecrypter().doDecrypt(doc, encData, recipient.getPrivate());
		assertEquals("42", first(doc, "urn:test", "item").getTextContent());
	}

	/**
	 * One encrypter, two parts of a document: each EncryptedData gets its own content S-block.
	 */
	@Test
	void eachEncryptedPartCarriesItsOwnSBlock() throws Exception {
		KeyPair recipient = recipient("Recipient");
		Document doc = order();
		AvXMLEncrypter encrypter = encrypter(recipient.getPublic(), AvXMLConstants.PARAM_OID_GOST_28147_89_7_5_2);
		encrypter.doEncrypt(doc, first(doc, "urn:test", "item"), false);
		encrypter.doEncrypt(doc, first(doc, "urn:test", "card"), true);

		NodeList encData = doc.getElementsByTagNameNS(XENC_NS, "EncryptedData");
		// Both parts are present, in document order: item first, then card.
		assertEquals(2, encData.getLength());
		// The NodeList is live, so the elements are copied out first; decrypting a part removes it
		// from the list.
		Element[] parts = { (Element) encData.item(0), (Element) encData.item(1) };
		for (Element part : parts) {
			Element method = (Element) part.getElementsByTagNameNS(XENC_NS, "EncryptionMethod").item(0);
			// Each part's EncryptionMethod carries exactly one SBlock.
			assertEquals(1, method.getElementsByTagNameNS(XENC_NS, "SBlock").getLength());
			new AvXMLDecrypter().doDecrypt(doc, part, recipient.getPrivate());
		}
		assertEquals("42", first(doc, "urn:test", "item").getTextContent());
		assertEquals("1234", first(doc, "urn:test", "card").getTextContent());
	}
}
