/*
 * Makes the imitation token's key material on the spot from the given random source: a fresh bign
 * key that sign uses, and a certificate whose subject key is a separate EC P-256 key, not that
 * bign key, so a signature from sign cannot be checked against the certificate's public key.
 */
package by.peltelin.stub.fiscaltoken;

import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.avcj.bign.PrvKey;
import by.peltelin.crypto.avcj.bign.Prms;
import by.peltelin.crypto.avcj.bign.Signer;
import by.peltelin.fiscal.hidapi.token.HidFiscalTokenInfo;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Stand-in token's keys: its bign signing key (bign-curve256v1, signatures over the belt hash),
 * its certificate, issued by a test CA made on the spot (EC P-256, as no
 * bign certificate tooling is at hand) or by the EC CA whose key and certificate are in the PKCS#12
 * file softtoken.ca (password softtoken.caPassword), and the server key set it keeps. The certificate carries
 * the registration extensions under 1.3.6.1.4.1.12656.106.201: .1 organization, .2 UNP,
 * .3 device id, .5 operator code, .9 operator UNP, .10 operator name (BMPStrings), from the
 * settings softtoken.organization, softtoken.unp, softtoken.deviceId (empty: not registered),
 * softtoken.operatorCode, softtoken.operatorUnp, softtoken.operatorName.
 */
class SoftTokenKeys {

	private static final String ARC = "1.3.6.1.4.1.12656.106.201.";
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * bign-curve256v1 (STB 34.101.45, table B.1), octets least significant first.
	 */
	private static final Prms PRMS = new Prms(
			"43FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
			"40FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
			"F1039CD66B7D2EB253928B976950F54CBEFBD8E4AB3AC1D2EDA8F315156CCE77",
			"07663D2699BF5A7EFC4DFB0DD68E5CD9FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
			"936A510418CF291E52F608C4663991785D83D651A3C9E45C9FD616FB3CFCF76B");

	private final SecureRandom random;
	private final byte[] certificate;
	private final Signer signer;

	SoftTokenKeys(String serial, Properties settings, SecureRandom random) {
		this.random = random;
		PrvKey key = null;
		while (key == null) {
			byte[] d = new byte[32];
			random.nextBytes(d);
			by.peltelin.crypto.avcj.bign.KeyPair pair = new by.peltelin.crypto.avcj.bign.KeyPairGenerator(PRMS).generateKeyPair(d);
			key = pair != null ? pair.getPrivate() : null;
		}
		signer = new Signer(key);
		try {
			certificate = createCertificate(serial, settings);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Can't create token certificate", e);
		}
	}

	/**
	 * bign signature of the belt hash of the data.
	 */
	byte[] sign(byte[] data) {
		BeltMD md = new BeltMD();
		md.update(data, 0, data.length);
		byte[] hash = md.getDigest();
		byte[] sign = null;
		while (sign == null) {
			byte[] k = new byte[32];
			random.nextBytes(k);
			sign = signer.sign(k, hash);
		}
		return sign;
	}

	byte[] getCertificate() {
		return certificate;
	}

	private byte[] createCertificate(String serial, Properties settings) throws GeneralSecurityException, IOException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256, random);
		KeyPair token = generator.generateKeyPair();
		PrivateKey issuerKey;
		X500Name issuer;
		String caFile = settings.getProperty("softtoken.ca", "");
		if (caFile.isEmpty()) {
			// Without softtoken.ca the issuer key lives only in this call and no issuer
			// certificate is made, so no chain can verify the token certificate.
			issuerKey = generator.generateKeyPair().getPrivate();
			issuer = new X500Name("CN=СТЕНДОВЫЙ УЦ СКО,O=Stand-in,C=BY");
		} else {
			char[] password = settings.getProperty("softtoken.caPassword", "").toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(caFile)) {
				store.load(in, password);
			}
			String alias = store.aliases().nextElement();
			issuerKey = (PrivateKey) store.getKey(alias, password);
			issuer = X500Name.getInstance(((X509Certificate) store.getCertificate(alias)).getSubjectX500Principal().getEncoded());
		}
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
		String organization = settings.getProperty("softtoken.organization", "ООО \"Тест\"");

		V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
		tbs.setSerialNumber(new ASN1Integer(new BigInteger(64, random)));
		tbs.setSignature(algorithm);
		tbs.setIssuer(issuer);
		// encoded C, L, STREET, O, CN: read back as "CN=.., O=.., STREET=.., L=.., C=BY"
		tbs.setSubject(new X500Name("C=BY,L=Минск,STREET=ул. Тестовая\\, 1,O=" + organization.replace("\"", "\\\"")
				+ ",CN=" + serial));
		long now = System.currentTimeMillis();
		tbs.setStartDate(new Time(new Date(now - DAY)));
		tbs.setEndDate(new Time(new Date(now + 365 * DAY)));
		tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(token.getPublic().getEncoded()));
		ExtensionsGenerator extensions = new ExtensionsGenerator();
		addString(extensions, HidFiscalTokenInfo.ORGANIZATION_NAME_OID, organization);
		addString(extensions, HidFiscalTokenInfo.UNP_OID, settings.getProperty("softtoken.unp", "190000001"));
		String deviceId = settings.getProperty("softtoken.deviceId", "1000001");
		if (!deviceId.isEmpty()) {
			addString(extensions, HidFiscalTokenInfo.DEVICE_ID_OID, deviceId);
		}
		addString(extensions, ARC + "5", settings.getProperty("softtoken.operatorCode", "1"));
		addString(extensions, ARC + "9", settings.getProperty("softtoken.operatorUnp", "193345482"));
		addString(extensions, ARC + "10", settings.getProperty("softtoken.operatorName", "Stand-in operator"));
		tbs.setExtensions(extensions.generate());
		TBSCertificate tbsCertificate = tbs.generateTBSCertificate();

		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(issuerKey);
		signature.update(tbsCertificate.getEncoded(ASN1Encoding.DER));
		ASN1EncodableVector cert = new ASN1EncodableVector();
		cert.add(tbsCertificate);
		cert.add(algorithm);
		cert.add(new DERBitString(signature.sign()));
		return new DERSequence(cert).getEncoded(ASN1Encoding.DER);
	}

	private static void addString(ExtensionsGenerator extensions, String oid, String value) throws IOException {
		extensions.addExtension(new ASN1ObjectIdentifier(oid), false, new DERBMPString(value));
	}

	/**
	 * Two records of {@code keyId[20] | pubKey[64] | snLen | sn[20] | notBefore[14] |
	 * notAfter[14]}, times as YYYYMMDDhhmmss (UTC).
	 */
	byte[] createServerKeySet() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		for (int i = 0; i < 2; i++) {
			byte[] keyId = new byte[20];
			byte[] publicKey = new byte[64];
			byte[] serialNumber = new byte[20];
			random.nextBytes(keyId);
			random.nextBytes(publicKey);
			random.nextBytes(serialNumber);
			records.writeBytes(keyId);
			records.writeBytes(publicKey);
			records.write(serialNumber.length);
			records.writeBytes(serialNumber);
			records.writeBytes(format.format(new Date(now - DAY)).getBytes());
			records.writeBytes(format.format(new Date(now + 365 * DAY)).getBytes());
		}
		return records.toByteArray();
	}

}
