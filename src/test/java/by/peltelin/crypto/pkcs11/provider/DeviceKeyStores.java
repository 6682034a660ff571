package by.peltelin.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import sun.security.x509.X500Name;

/**
 * Keys generated on the device stand-ins, with certificates issued by a throwaway EC test CA.
 */
public class DeviceKeyStores {

	/**
	 * A key store of one device, loaded anew.
	 */
	public interface Loader {
		KeyStore load() throws Exception;
	}

	private static KeyPair ca;

	public static synchronized X509Certificate issue(PublicKey subjectKey, String subject) throws Exception {
		if (ca == null) {
			ca = KeyPairGenerator.getInstance("EC").generateKeyPair();
		}
		Date now = new Date();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
				new org.bouncycastle.asn1.x500.X500Name("CN=Device Test CA"), BigInteger.valueOf(now.getTime()), now,
				new Date(now.getTime() + 86400000L), new org.bouncycastle.asn1.x500.X500Name(subject),
				SubjectPublicKeyInfo.getInstance(subjectKey.getEncoded()));
		byte[] encoded = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(ca.getPrivate())).getEncoded();
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encoded));
	}

	/**
	 * Loads the store, generates a bign key pair on the provider's token, sets it with its
	 * certificate as key entry, reads key and chain back from a reloaded store (a wrong key password,
	 * when given, is refused) and deletes the entry, after which the store gives no key.
	 */
	public static void roundTrip(Provider provider, Loader loader, String alias, char[] keyPassword,
			char[] wrongKeyPassword) throws Exception {
		KeyStore store = loader.load();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("Bign", provider);
		generator.initialize(new KeyPairGenParameterImpl(new X500Name("CN=" + alias)));
		KeyPair pair = generator.generateKeyPair();
		Certificate[] chain = { issue(pair.getPublic(), "CN=" + alias) };
		store.setKeyEntry(alias, pair.getPrivate(), keyPassword, chain);

		KeyStore reloaded = loader.load();
		assertTrue(Collections.list(reloaded.aliases()).contains(alias));
		assertInstanceOf(PrivateKeyAbstr.class, reloaded.getKey(alias, keyPassword));
		assertArrayEquals(chain, reloaded.getCertificateChain(alias));
		if (wrongKeyPassword != null) {
			assertThrows(UnrecoverableKeyException.class, () -> reloaded.getKey(alias, wrongKeyPassword));
		}
		reloaded.deleteEntry(alias);
		KeyStore emptied = loader.load();
		assertFalse(emptied.containsAlias(alias));
		assertNull(emptied.getKey(alias, keyPassword));
	}
}
