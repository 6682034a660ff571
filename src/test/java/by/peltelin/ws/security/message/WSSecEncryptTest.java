/*
 * Tests that WSSecEncrypt encrypts the SOAP Body of a fixed envelope in both Content and Element
 * mode, and that the result decrypts back to the original order element. Helpers parse a fresh
 * envelope, insert a security header, encrypt the Body as the only part, and find first
 * descendants by namespace. The GOST test makes a Bdh recipient key on the AvBign provider's
 * virtual token and wraps it in a certificate. It checks the algorithms and SBlock OIDs against
 * WSSecConfig, then moves the EncryptedKey into the EncryptedData and decrypts with
 * AvXMLDecrypter. The AES test uses RSA 1.5 key transport through a Merlin keystore and decrypts
 * with WSS4J's WSSecurityEngine.
 */
package by.peltelin.ws.security.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.pkcs11.provider.bign.BignPublicKeyFactory;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;
import by.peltelin.xml.security.encryption.AvXMLDecrypter;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.message.WSSecHeader;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sun.security.util.ObjectIdentifier;

class WSSecEncryptTest {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

	/**
	 * Empty Header and a Body holding m:order with one item "42" in urn:test; the tests check that
	 * m:order disappears after encryption and comes back after decryption.
	 */
	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Header/>"
			+ "<soapenv:Body><m:order xmlns:m=\"urn:test\"><m:item>42</m:item></m:order></soapenv:Body></soapenv:Envelope>";

	private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";

	private static Document envelope() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS would match none of these elements
		// and the lookups below would all return null.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ENVELOPE.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * A fresh envelope per call keeps each loop pass from seeing the previous pass's encrypted
	 * document; modifier is "Content" or "Element", and crypto is passed through as is, null in
	 * the GOST test.
	 */
	private static Document encrypt(WSSecEncrypt encrypt, String modifier, X509Certificate cert, Merlin crypto)
			throws Exception {
		Document doc = envelope();
		WSSecHeader secHeader = new WSSecHeader();
		secHeader.insertSecurityHeader(doc);
		Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();
		parts.add(new WSEncryptionPart("Body", SOAP_NS, modifier));
		encrypt.setParts(parts);
		encrypt.setUseThisCert(cert);
		encrypt.build(doc, crypto, secHeader);
		return doc;
	}

	/**
	 * item(0) is null on an empty NodeList, so this returns null when nothing matches, which the
	 * assertNull checks rely on.
	 */
	private static Element first(Document doc, String ns, String name) {
		return (Element) doc.getElementsByTagNameNS(ns, name).item(0);
	}

	private static Element child(Element parent, String ns, String name) {
		return (Element) parent.getElementsByTagNameNS(ns, name).item(0);
	}

	/**
	 * Subject and issuer are both CN=Recipient, serial 1, valid from now for one day (86400000 ms
	 * = 24 h); the public key may be of any algorithm, while the signature is always SHA256withRSA
	 * with the issuer's private key.
	 */
	private static X509Certificate certificate(SubjectPublicKeyInfo publicKey, KeyPair issuer) throws Exception {
		X500Name name = new X500Name("CN=Recipient");
		return new JcaX509CertificateConverter().getCertificate(new X509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, publicKey)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
	}

	private static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/**
	 * The default configuration: GOST 28147-89 CFB content key, sent under a one-way BDH key to the
	 * recipient of a certificate with a Bdh key on the AvBign provider's token. The project's decrypter reads
	 * the EncryptedKey inside the EncryptedData, so it is moved there from the header.
	 */
	@Test
	void gostBdhEncryptsTheBodyInContentAndElementModeAndTheRecipientDecryptsIt() throws Exception {
		// The provider is configured from a temporary file holding the single line SlotId=1,
		// removed when the JVM exits.
		Path config = Files.createTempFile("avbign", ".cfg");
		config.toFile().deleteOnExit();
		Files.write(config, "SlotId=1\n".getBytes(StandardCharsets.US_ASCII));
		PeltelinProvider provider = ProviderFactory.addAvBignProvider(config.toString());
		// The token is logged in before the AvBdh generator below runs on it.
		provider.getVirtualToken().login("12345678".toCharArray());
		// Public keys from certificates are read by the token's factory, which the AvBign key
		// store installs when it is loaded.
		provider.getVirtualToken().setPublicKeyFactory(new BignPublicKeyFactory(provider.getVirtualToken().getVirtualSlotId()));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("AvBdh", provider);
		// Same parameter-set OID as BDH_PARAMS in the encrypter test; the subject name matches the
		// certificate's.
		generator.initialize(new KeyPairGenParameterImpl(ObjectIdentifier.of("1.2.112.0.2.0.1176.2.3.3"),
				new sun.security.x509.X500Name("CN=Recipient")));
		KeyPair recipient = generator.generateKeyPair();
		// WSSecEncrypt takes its recipient as a certificate, so the Bdh public key is wrapped in
		// one signed by a throwaway RSA key.
		X509Certificate cert = certificate(SubjectPublicKeyInfo.getInstance(recipient.getPublic().getEncoded()), rsaKeyPair());
		// Expected values come from the same configuration the encrypter uses by default, so the
		// assertions follow whatever it holds.
		WSSecConfig wsConfig = WSSecConfig.getInstance();

		for (String modifier : new String[] { "Content", "Element" }) {
			Document doc = encrypt(new WSSecEncrypt(), modifier, cert, null);

			Element encKey = first(doc, XENC_NS, "EncryptedKey");
			Element keyMethod = child(encKey, XENC_NS, "EncryptionMethod");
			assertEquals(wsConfig.getKeyTransportAlg(), keyMethod.getAttribute("Algorithm"));
			assertNotNull(child(keyMethod, XENC_NS, "VA"));
			assertEquals("urn:oid:" + wsConfig.getKeyTransportParamsOid(), child(keyMethod, XENC_NS, "SBlock").getTextContent());
			Element encData = first(doc, XENC_NS, "EncryptedData");
			Element dataMethod = child(encData, XENC_NS, "EncryptionMethod");
			assertEquals(wsConfig.getCipherAlg(), dataMethod.getAttribute("Algorithm"));
			assertEquals("urn:oid:" + wsConfig.getCipherParamsOid(), child(dataMethod, XENC_NS, "SBlock").getTextContent());
			// The order element is gone in both modes, since either the Body's children or the
			// Body itself is replaced.
			assertNull(first(doc, "urn:test", "order"));

			Element keyInfo = child(encData, DS_NS, "KeyInfo");
			// Appending the EncryptedKey also removes it from the security header, since a DOM
			// node has one parent.
			keyInfo.removeChild(keyInfo.getFirstChild());
			keyInfo.appendChild(encKey);
			new AvXMLDecrypter().doDecrypt(doc, encData, recipient.getPrivate());
			assertEquals("42", first(doc, "urn:test", "item").getTextContent());
			// In both modes the restored order element ends up as a child of Body again.
			assertEquals("Body", first(doc, "urn:test", "order").getParentNode().getLocalName());
		}
	}

	@Test
	void aesRsaEncryptsTheBodyInContentAndElementModeAndWss4jDecryptsIt() throws Exception {
		KeyPair kp = rsaKeyPair();
		X509Certificate cert = certificate(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()), kp);
		// An in-memory JKS holds the recipient's key under alias "recipient", with the same
		// password that the callback handler supplies.
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry("recipient", kp.getPrivate(), "password".toCharArray(), new Certificate[] { cert });
		Merlin crypto = new Merlin(null);
		crypto.setKeyStore(ks);
		CallbackHandler passwords = callbacks -> {
			for (Callback cb : callbacks) {
				((WSPasswordCallback) cb).setPassword("password");
			}
		};

		for (String modifier : new String[] { "Content", "Element" }) {
			WSSecEncrypt encrypt = new WSSecEncrypt();
			// Overrides the GOST defaults with AES-128 content encryption and RSA v1.5 key
			// transport.
			encrypt.setSymmetricEncAlgorithm(WSConstants.AES_128);
			encrypt.setKeyEnc(WSConstants.KEYTRANSPORT_RSA15);
			Document doc = encrypt(encrypt, modifier, cert, crypto);

			Element encKey = first(doc, XENC_NS, "EncryptedKey");
			assertEquals(WSConstants.KEYTRANSPORT_RSA15, child(encKey, XENC_NS, "EncryptionMethod").getAttribute("Algorithm"));
			assertNotNull(child(encKey, XENC_NS, "ReferenceList"));
			Element encData = first(doc, XENC_NS, "EncryptedData");
			assertEquals(WSConstants.AES_128, child(encData, XENC_NS, "EncryptionMethod").getAttribute("Algorithm"));
			// Content mode replaces the Body's children, so Body is the parent; Element mode
			// replaces the Body element, so Envelope is the parent.
			assertEquals(modifier.equals("Content") ? "Body" : "Envelope", encData.getParentNode().getLocalName());
			assertNull(first(doc, "urn:test", "order"));

			// The engine unwraps the key with the keystore's private key, using the password from
			// the callback, and decrypts the Body in place.
			WSSecurityEngine.getInstance().processSecurityHeader(doc, null, passwords, crypto);
			assertEquals("42", first(doc, "urn:test", "item").getTextContent());
			assertEquals("Body", first(doc, "urn:test", "order").getParentNode().getLocalName());
		}
	}
}
