package by.peltelin.ws.security.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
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
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class WSSecEncryptTest {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Header/>"
			+ "<soapenv:Body><m:order xmlns:m=\"urn:test\"><m:item>42</m:item></m:order></soapenv:Body></soapenv:Envelope>";

	private static Document envelope() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ENVELOPE.getBytes(StandardCharsets.UTF_8)));
	}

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

	private static Element first(Document doc, String ns, String name) {
		return (Element) doc.getElementsByTagNameNS(ns, name).item(0);
	}

	@Test
	void aesRsaEncryptsTheBodyInContentAndElementModeAndWss4jDecryptsIt() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Recipient");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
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
			encrypt.setSymmetricEncAlgorithm(WSConstants.AES_128);
			encrypt.setKeyEnc(WSConstants.KEYTRANSPORT_RSA15);
			Document doc = encrypt(encrypt, modifier, cert, crypto);

			Element encKey = first(doc, XENC_NS, "EncryptedKey");
			assertEquals(WSConstants.KEYTRANSPORT_RSA15, first(doc, XENC_NS, "EncryptionMethod").getAttribute("Algorithm"));
			assertNotNull(encKey.getElementsByTagNameNS(XENC_NS, "ReferenceList").item(0));
			Element encData = first(doc, XENC_NS, "EncryptedData");
			assertEquals(WSConstants.AES_128,
					((Element) encData.getElementsByTagNameNS(XENC_NS, "EncryptionMethod").item(0)).getAttribute("Algorithm"));
			assertEquals(modifier.equals("Content") ? "Body" : "Envelope", encData.getParentNode().getLocalName());
			assertNull(first(doc, "urn:test", "order"));

			WSSecurityEngine.getInstance().processSecurityHeader(doc, null, passwords, crypto);
			assertEquals("42", first(doc, "urn:test", "item").getTextContent());
			assertEquals("Body", first(doc, "urn:test", "order").getParentNode().getLocalName());
		}
	}
}
