package by.peltelin.crypto.pkcs11.provider.universal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.pkcs11.provider.DeviceCertificates;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvUniversalProviderTest {

	@TempDir
	static Path home;

	private static String savedHome;

	private static PeltelinProvider universal;

	@BeforeAll
	static void installUnderTemporaryHome() throws Exception {
		Files.createDirectories(home.resolve(".avhsm"));
		Files.write(home.resolve(".avhsm/hsm.cfg"), "SlotId=1\n".getBytes());
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		universal = ProviderFactory.addAvUniversalProvider();
	}

	@AfterAll
	static void restoreHome() {
		System.setProperty("user.home", savedHome);
	}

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
		Date later = new Date(now.getTime() + 86400000L);
		X500Name caName = new X500Name("CN=Universal Test CA");
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate ca = (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(
				new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, now, later, caName, caKeys.getPublic())
						.build(signer).getEncoded()));
		X509Certificate other = (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(
				new JcaX509v3CertificateBuilder(caName, BigInteger.TEN, now, later, new X500Name("CN=Other"),
						KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic()).build(signer).getEncoded()));
		X509CRL crl = (X509CRL) cf.generateCRL(new java.io.ByteArrayInputStream(
				new X509v2CRLBuilder(caName, now).build(signer).getEncoded()));
		write("Root/certs/root.cer", ca.getEncoded());
		write("CA/certs/ca.cer", ca.getEncoded());
		write("CA/crls/ca.crl", crl.getEncoded());
		write("Other/certs/other.cer", other.getEncoded());

		KeyStore root = KeyStore.getInstance("AvRoot", universal);
		root.load(null, null);
		assertEquals(Collections.singletonList("root.cer"), Collections.list(root.aliases()));
		assertEquals(ca, root.getCertificate("root.cer"));

		X509CertSelector byCa = new X509CertSelector();
		byCa.setSubject(ca.getSubjectX500Principal());
		CertStore caStore = CertStore.getInstance("AvCA", null, universal);
		assertEquals(Collections.singletonList(ca), new ArrayList<>(caStore.getCertificates(byCa)));
		assertEquals(Collections.singletonList(crl), new ArrayList<>(caStore.getCRLs(new X509CRLSelector())));
		X509CertSelector byOther = new X509CertSelector();
		byOther.setSubject(other.getSubjectX500Principal());
		assertEquals(Collections.singletonList(other),
				new ArrayList<>(CertStore.getInstance("AvOther", null, universal).getCertificates(byOther)));
		assertTrue(CertStore.getInstance("AvOther", null, universal).getCertificates(byCa).isEmpty());
	}
}
