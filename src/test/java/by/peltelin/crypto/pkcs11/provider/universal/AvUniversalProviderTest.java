/*
 * Tests the AvUniversal provider with user.home pointed at a JUnit temporary directory, so the HSM
 * config under .avhsm and the certificate folders under .avpki are read from there. It covers the
 * certificate stores over the .avpki folders, the AvPersonal store that maps MY/indexfile lines to
 * keys held by the AvBign or AvHSM providers, the AvPersonalKeyList store driven by a
 * KeyListCallbackHandler, and the BelT, GOST and Bdh services on the soft token. The temporary
 * tree and the HSM are shared by all tests. Tests overwrite MY/indexfile and add keys to the same
 * HSM, so each test writes what it reads before loading a store. user.home is restored after all
 * tests.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.DeviceKeyStores;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.provider.KeyBdhSpec;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.crypto.provider.PublicVB;
import by.peltelin.crypto.provider.SecretKeyGostSpec;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test shares one static temporary home and one AvUniversal provider instance.
 */
class AvUniversalProviderTest {

	/**
	 * Static, so JUnit creates a single directory for the whole class before
	 * installUnderTemporaryHome runs.
	 */
	@TempDir
	static Path home;

	private static String savedHome;

	private static PeltelinProvider universal;

	@BeforeAll
	static void installUnderTemporaryHome() throws Exception {
		// The HSM config must exist before the provider is installed.
		Files.createDirectories(home.resolve(".avhsm"));
		Files.write(home.resolve(".avhsm/hsm.cfg"), "SlotId=1\n".getBytes());
		savedHome = System.getProperty("user.home");
		// user.home is changed before addAvUniversalProvider, so paths resolved from home during
		// installation and in the tests point into the temporary tree.
		System.setProperty("user.home", home.toString());
		universal = ProviderFactory.addAvUniversalProvider();
	}

	@AfterAll
	static void restoreHomeAndRemoveProviders() {
		System.setProperty("user.home", savedHome);
		DeviceKeyStores.removeProviders();
	}

	/**
	 * Resolves the file under home/.avpki, creates any missing parent folders, and overwrites an
	 * existing file, because Files.write truncates by default.
	 */
	private static Path write(String file, byte[] content) throws Exception {
		Path path = home.resolve(".avpki").resolve(file);
		Files.createDirectories(path.getParent());
		return Files.write(path, content);
	}

	@Test
	void certificateStoresReadTheirFolders() throws Exception {
		KeyPair caKeys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate());
		Date now = new Date();
		// A validity of one day, since 86400000 ms is 24 hours.
		Date later = new Date(now.getTime() + 86400000L);
		X500Name caName = new X500Name("CN=Universal Test CA");
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The built certificate is parsed again through the platform CertificateFactory, so later
		// equals checks compare it with the platform's certificate objects that the stores return.
		X509Certificate ca = (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(
				new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, now, later, caName, caKeys.getPublic())
						.build(signer).getEncoded()));
		// Signed by the CA key under the CA's name, with serial 10, subject CN=Other and a fresh
		// key pair.
		X509Certificate other = (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(
				new JcaX509v3CertificateBuilder(caName, BigInteger.TEN, now, later, new X500Name("CN=Other"),
						KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic()).build(signer).getEncoded()));
		// A CRL with no revoked entries, issued by the CA name.
		X509CRL crl = (X509CRL) cf.generateCRL(new java.io.ByteArrayInputStream(
				new X509v2CRLBuilder(caName, now).build(signer).getEncoded()));
		// The same CA certificate goes into both the Root and CA folders, and the other
		// certificate goes only into Other, so each store can be told apart by the folder it
		// reads.
		write("Root/certs/root.cer", ca.getEncoded());
		write("CA/certs/ca.cer", ca.getEncoded());
		write("CA/crls/ca.crl", crl.getEncoded());
		write("Other/certs/other.cer", other.getEncoded());

		KeyStore root = KeyStore.getInstance("AvRoot", universal);
		root.load(null, null);
		// AvRoot names its entries by file name, so root.cer is the only alias.
		assertEquals(Collections.singletonList("root.cer"), Collections.list(root.aliases()));
		assertEquals(ca, root.getCertificate("root.cer"));

		X509CertSelector byCa = new X509CertSelector();
		byCa.setSubject(ca.getSubjectX500Principal());
		CertStore caStore = CertStore.getInstance("AvCA", null, universal);
		// The CA folder holds only the CA certificate and the CRL, so a subject selector and an
		// empty CRL selector each find exactly one object.
		assertEquals(Collections.singletonList(ca), new ArrayList<>(caStore.getCertificates(byCa)));
		assertEquals(Collections.singletonList(crl), new ArrayList<>(caStore.getCRLs(new X509CRLSelector())));
		X509CertSelector byOther = new X509CertSelector();
		byOther.setSubject(other.getSubjectX500Principal());
		assertEquals(Collections.singletonList(other),
				new ArrayList<>(CertStore.getInstance("AvOther", null, universal).getCertificates(byOther)));
		// AvOther does not see the CA certificate from the other folders, so the subject selector
		// for the CA finds nothing there.
		assertTrue(CertStore.getInstance("AvOther", null, universal).getCertificates(byCa).isEmpty());
	}

	@Test
	void personalStoreRefusesKeysOfAnUnlicensedAvBign() throws Exception {
		// A separate AvBign provider and config under the temporary home; the keystore is loaded
		// from the config stream with the PIN.
		Path config = Files.write(home.resolve("avbign.cfg"), "SlotId=1\n".getBytes());
		PeltelinProvider avbign = ProviderFactory.addAvBignProvider(config.toString());
		KeyStore device = KeyStore.getInstance("AvBign", avbign);
		device.load(new FileInputStream(config.toFile()), "12345678".toCharArray());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("Bign", avbign);
		generator.initialize(new KeyPairGenParameterImpl(new sun.security.x509.X500Name("CN=Personal")));
		KeyPair pair = generator.generateKeyPair();
		X509Certificate cert = DeviceKeyStores.issue(pair.getPublic(), "CN=Personal");
		// The key entry is stored with a null password.
		device.setKeyEntry("personal", pair.getPrivate(), null, new Certificate[] { cert });
		// The index line links the alias to the AvBign provider and the key label; AvPersonal
		// resolves its entries through this file.
		write("MY/indexfile", "prov=AvBign,label=personal\n".getBytes("UTF-8"));

		KeyStore personal = KeyStore.getInstance("AvPersonal", universal);
		personal.load(null, null);
		// Listing the alias and reading the certificate succeed; only getKey is refused, with the
		// message checked below.
		assertEquals(Collections.singletonList("personal"), Collections.list(personal.aliases()));
		assertEquals(cert, personal.getCertificate("personal"));
		UnrecoverableKeyException refused = assertThrows(UnrecoverableKeyException.class,
				() -> personal.getKey("personal", "12345678".toCharArray()));
		assertEquals("Invalid token license", refused.getMessage());
	}

	@Test
	void keyListAsksForDeviceTypeDeviceAndConfirmation() throws Exception {
		KeyPair pair = hsmKeyEntry("listed");

		List<String> asked = new ArrayList<>();
		// Each callback records its call in asked, so the order of prompts can be checked after
		// setKeyEntry.
		KeyListCallbackHandler handler = new KeyListCallbackHandler() {
			protected String[] chooseDeviceTypes(String prompt, String[] supportedTypes) {
				asked.add("types " + String.join(",", supportedTypes));
				return new String[] { "AvHSM" };
			}

			protected String[] chooseDevices(String prompt, String[] availableDevices) {
				asked.add("devices " + availableDevices.length);
				return availableDevices;
			}

			protected boolean isStoreCertificateToDevice(String prompt) {
				asked.add("confirm");
				return true;
			}
		};
		KeyStore keyList = KeyStore.getInstance("AvPersonalKeyList", universal);
		keyList.load(new KeyListLoadParameter(new KeyStore.CallbackHandlerProtection(handler)));
		assertTrue(Collections.list(keyList.aliases()).contains("listed"));
		X509Certificate renewed = DeviceKeyStores.issue(pair.getPublic(), "CN=Listed Renewed");
		keyList.setKeyEntry("listed", pair.getPrivate(), "12345678".toCharArray(), new Certificate[] { renewed });
		// All three prompts are expected in this order: device types first, then a single
		// available device, then the confirmation triggered by setKeyEntry.
		assertEquals(List.of("types AvToken,AvBign,AvHSM", "devices 1", "confirm"), asked);
		Path config = home.resolve(".avhsm/hsm.cfg");
		// A fresh AvHSM provider reloads the device, confirming that the renewed certificate was
		// written to the HSM itself.
		KeyStore hsm = KeyStore.getInstance("AvHSM", ProviderFactory.addAvHSMProvider(config.toString()));
		hsm.load(new FileInputStream(config.toFile()), "12345678".toCharArray());
		assertEquals(renewed, hsm.getCertificate("listed"));
		// The certificate is also expected as a file under MY/certs, named by
		// PersonalStoreIndex.generateCertName.
		assertArrayEquals(renewed.getEncoded(), Files.readAllBytes(
				home.resolve(".avpki/MY/certs/" + PersonalStoreIndex.generateCertName(renewed) + ".cer")));
	}

	/** A key with its certificate under the label on the HSM of ~/.avhsm/hsm.cfg. */
	private static KeyPair hsmKeyEntry(String label) throws Exception {
		Path config = home.resolve(".avhsm/hsm.cfg");
		// Each call installs another AvHSM provider over the same config, so every key created
		// here is on the one shared HSM.
		PeltelinProvider avhsm = ProviderFactory.addAvHSMProvider(config.toString());
		KeyStore hsm = KeyStore.getInstance("AvHSM", avhsm);
		hsm.load(new FileInputStream(config.toFile()), "12345678".toCharArray());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("Bign", avhsm);
		KeyPairGenParameterImpl spec = new KeyPairGenParameterImpl(new sun.security.x509.X500Name("CN=" + label));
		// The label is set on the generation spec, so the key label matches the alias used in
		// setKeyEntry and in the index lines.
		spec.setLabel(label.toCharArray());
		generator.initialize(spec);
		KeyPair pair = generator.generateKeyPair();
		hsm.setKeyEntry(label, pair.getPrivate(), null,
				new Certificate[] { DeviceKeyStores.issue(pair.getPublic(), "CN=" + label) });
		return pair;
	}

	@Test
	void personalKeyIsNoCertificateEntry() throws Exception {
		hsmKeyEntry("personal-hsm");
		// Overwrites the index written by any earlier test, leaving only this HSM entry.
		write("MY/indexfile", "prov=AvHSM,label=personal-hsm\n".getBytes("UTF-8"));
		KeyStore personal = KeyStore.getInstance("AvPersonal", universal);
		personal.load(null, null);
		assertTrue(personal.isKeyEntry("personal-hsm"));
		assertFalse(personal.isCertificateEntry("personal-hsm"));
	}

	/** "Aa" and "BB" have equal hash codes; hasMoreElements may be asked more than once. */
	@Test
	void keyListNamesEveryLabelOfTheDevice() throws Exception {
		hsmKeyEntry("Aa");
		hsmKeyEntry("BB");
		// Only chooseDeviceTypes is overridden, and it picks AvHSM alone.
		KeyListCallbackHandler handler = new KeyListCallbackHandler() {
			protected String[] chooseDeviceTypes(String prompt, String[] supportedTypes) {
				return new String[] { "AvHSM" };
			}
		};
		KeyStore keyList = KeyStore.getInstance("AvPersonalKeyList", universal);
		keyList.load(new KeyListLoadParameter(new KeyStore.CallbackHandlerProtection(handler)));
		List<String> aliases = new ArrayList<>();
		// The double call must not consume or skip an element, or one of the two labels would be
		// missing.
		for (Enumeration<String> e = keyList.aliases(); e.hasMoreElements() && e.hasMoreElements();) {
			aliases.add(e.nextElement());
		}
		// containsAll rather than equality, because the shared HSM also holds keys made by other
		// tests.
		assertTrue(aliases.containsAll(List.of("Aa", "BB")), aliases.toString());
	}

	/**
	 * The secret-key factories and KeyFactory.Bdh bind to the soft token, the only token AvUniversal has.
	 */
	@Test
	void secretKeysAndBdhKeysServeOnTheSoftToken() throws Exception {
		// A 32-byte key value; data repeats it and is padded with zeros to 48 bytes, three BelT
		// blocks.
		byte[] value = "0123456789abcdef0123456789ABCDEF".getBytes();
		byte[] data = Arrays.copyOf(value, 48);
		SecretKey belt = SecretKeyFactory.getInstance("BelT", universal).generateSecret(new SecretKeySpec(value, "BelT"));
		Cipher ecb = Cipher.getInstance("BelT/ECB/NoPadding", universal);
		ecb.init(Cipher.ENCRYPT_MODE, belt);
		byte[] encrypted = ecb.doFinal(data);
		// Only a difference from the plaintext is checked here; correctness is shown by the
		// decryption round trip.
		assertFalse(Arrays.equals(data, encrypted));
		ecb.init(Cipher.DECRYPT_MODE, belt);
		assertArrayEquals(data, ecb.doFinal(encrypted));

		Mac mac = Mac.getInstance("HmacBelT", universal);
		// HmacBelT takes a Generic secret key, and doFinal resets the MAC, so two calls over the
		// same data must agree.
		mac.init(SecretKeyFactory.getInstance("Generic", universal).generateSecret(new SecretKeySpec(value, "Generic")));
		assertArrayEquals(mac.doFinal(data), mac.doFinal(data));

		SecretKey gost = SecretKeyFactory.getInstance("GOST_28147_89", universal)
				.generateSecret(new SecretKeyGostSpec(value, null));
		Cipher cfb = Cipher.getInstance("GOST_28147_89/CFB/NoPadding", universal);
		// No IV is given, so encryption uses one the cipher supplies; getIV reads it back for
		// decryption.
		cfb.init(Cipher.ENCRYPT_MODE, gost);
		encrypted = cfb.doFinal(data);
		cfb.init(Cipher.DECRYPT_MODE, gost, new IvParameterSpec(cfb.getIV()));
		assertArrayEquals(data, cfb.doFinal(encrypted));

		// a 128-bit group, P = 2^128 - 159, G = 2; the spec takes values little-endian, the other side big-endian
		BigInteger p = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.valueOf(159));
		// Each side combines its own private exponent with the other's public value g^x mod p, so
		// both should reach g^(xa*xb) mod p; for example, xa=1234567 is paired with g^7654321 mod
		// p.
		BigInteger g = BigInteger.TWO;
		BigInteger xa = BigInteger.valueOf(1234567);
		BigInteger xb = BigInteger.valueOf(7654321);
		KeyFactory bdh = KeyFactory.getInstance("Bdh", universal);
		KeyAgreement a = KeyAgreement.getInstance("Bdh/NoAuth", universal);
		a.init(bdh.generatePrivate(new KeyBdhSpec(128, 128, littleEndian(p), littleEndian(g), littleEndian(xa))));
		a.doPhase(new PublicVB(bigEndian(g.modPow(xb, p))), true);
		KeyAgreement b = KeyAgreement.getInstance("Bdh/NoAuth", universal);
		b.init(bdh.generatePrivate(new KeyBdhSpec(128, 128, littleEndian(p), littleEndian(g), littleEndian(xb))));
		b.doPhase(new PublicVA(bigEndian(g.modPow(xa, p))), true);
		SecretKeyFactory gostFactory = SecretKeyFactory.getInstance("GOST_28147_89", universal);
		// The two agreed GOST keys are compared through their raw values taken from getKeySpec.
		assertArrayEquals(
				((SecretKeyGostSpec) gostFactory.getKeySpec(a.generateSecret("GOST_28147_89"), SecretKeyGostSpec.class)).getValue(),
				((SecretKeyGostSpec) gostFactory.getKeySpec(b.generateSecret("GOST_28147_89"), SecretKeyGostSpec.class)).getValue());
	}

	/** The 16 bytes of a value below 2^128, big-endian. */
	private static byte[] bigEndian(BigInteger value) {
		// Setting bit 128 makes toByteArray return exactly 17 bytes with a leading 0x01; dropping
		// it keeps the leading zeros, so for example 2 becomes 15 zero bytes followed by 02.
		return Arrays.copyOfRange(value.setBit(128).toByteArray(), 1, 17);
	}

	private static byte[] littleEndian(BigInteger value) {
		// The 16 big-endian bytes are reversed through ByteArrayUtil.reverseRet, giving the
		// little-endian form KeyBdhSpec takes.
		return ByteArrayUtil.reverseRet(bigEndian(value));
	}
}
