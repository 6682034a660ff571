package by.peltelin.crypto.pkcs11.provider.bign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

/**
 * The Bign-family services of the AvBign provider as ProviderFactory installs it, on its
 * (stand-in) device token and soft token.
 */
class BignServicesTest {

	/** STB 1176.2 parameter set for the Bds and Bdh keys. */
	private static ObjectIdentifier BDS_PARAMS;

	private static final byte[] DATA = "Message to be signed, digested and encrypted on the token".getBytes(StandardCharsets.US_ASCII);

	private static PeltelinProvider provider;

	@BeforeAll
	static void installProvider() throws Exception {
		BDS_PARAMS = ObjectIdentifier.of("1.2.112.0.2.0.1176.2.3.3");
		Path config = Files.createTempFile("avbign", ".cfg");
		config.toFile().deleteOnExit();
		Files.write(config, "SlotId=1\n".getBytes(StandardCharsets.US_ASCII));
		provider = ProviderFactory.addAvBignProvider(config.toString());
		provider.getVirtualToken().login("12345678".toCharArray());
	}

	private static KeyPair generateKeyPair(String algorithm) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
		ObjectIdentifier params = algorithm.equals("Bign") ? AvPKIExtensions.BelOidBignParams1 : BDS_PARAMS;
		generator.initialize(new KeyPairGenParameterImpl(params, new X500Name("CN=" + algorithm)));
		return generator.generateKeyPair();
	}

	@ParameterizedTest
	@CsvSource({ "Bhf, false", "AvBhf, false", "BelT, true", "AvBelT, true" })
	void digestsAreStableAndBeltIsBeltHash(String algorithm, boolean beltHash) throws Exception {
		MessageDigest md = MessageDigest.getInstance(algorithm, provider);
		md.update(DATA, 0, 7);
		md.update(DATA, 7, DATA.length - 7);
		byte[] first = md.digest();
		assertArrayEquals(first, md.digest(DATA));
		if (beltHash) {
			BeltMD belt = new BeltMD();
			belt.update(DATA, 0, DATA.length);
			assertArrayEquals(belt.getDigest(), first);
		}
	}

	/**
	 * Every key pair generator but AvBdh (a transport key, see the wrap test) and every signature
	 * class, the compound key names included.
	 */
	@ParameterizedTest
	@CsvSource({ "BhfWithBds, Bds", "BhfWithCompoundBds, CompoundBds", "AvBhfWithAvBds, AvBds",
			"AvBhfWithAvCompoundBds, AvCompoundBds", "AvBhfWithAvBdsHash, AvBdsHash",
			"AvBhfWithAvCompoundBdsHash, AvCompoundBdsHash", "BelTWithBdsHash, BdsHash",
			"BelTWithCompoundBdsHash, CompoundBdsHash", "AvBelTWithAvBdsHash, AvBdsHash", "BelTWithBign, Bign",
			"AvBhfWithBign, Bign", "BelT, Bign" })
	void signaturesVerifyWithTheGeneratedPublicKey(String signatureAlgorithm, String keyAlgorithm) throws Exception {
		KeyPair keyPair = generateKeyPair(keyAlgorithm);

		Signature signer = Signature.getInstance(signatureAlgorithm, provider);
		signer.initSign(keyPair.getPrivate());
		signer.update(DATA);
		byte[] signature = signer.sign();

		Signature verifier = Signature.getInstance(signatureAlgorithm, provider);
		verifier.initVerify(keyPair.getPublic());
		verifier.update(DATA);
		assertTrue(verifier.verify(signature));

		byte[] changed = DATA.clone();
		changed[0] ^= 1;
		verifier.initVerify(keyPair.getPublic());
		verifier.update(changed);
		assertFalse(verifier.verify(signature));
	}
}
