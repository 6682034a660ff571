/*
 * Exercises the Bign-family services of the AvBign provider, installed once for the class from a
 * SlotId=1 config and logged in with the test PIN. It covers digests, signatures, key pair and
 * secret key generators, ciphers in several modes, MACs, algorithm parameters, BDH agreement, key
 * wrapping, secure random and password-encrypted private key export. Keys made by secretKey all
 * carry KEY_VALUE, and keyValue reads values back through the secret-key factories, so many tests
 * compare against that fixed value. BDH tests build keys from exponents in a small 128-bit group
 * computed with BigInteger.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorAbstr;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyHandleWrapper;
import by.peltelin.crypto.provider.CipherParameterOID;
import by.peltelin.crypto.provider.KeyBdhSpec;
import by.peltelin.crypto.provider.KeyGenParameterOID;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;
import by.peltelin.crypto.provider.MessageDigestParameterBhf;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.crypto.provider.PublicVB;
import by.peltelin.crypto.provider.SecretKeyGostSpec;
import by.peltelin.crypto.provider.SharedSessionParameterSpec;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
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

	/**
	 * Common input for digests, signatures, ciphers and MACs; 57 bytes long.
	 */
	private static final byte[] DATA = "Message to be signed, digested and encrypted on the token".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Set once in installProvider and shared by all tests, so the login there covers each of them.
	 */
	private static PeltelinProvider provider;

	@BeforeAll
	static void installProvider() throws Exception {
		BDS_PARAMS = ObjectIdentifier.of("1.2.112.0.2.0.1176.2.3.3");
		// A temporary config file, removed when the JVM exits.
		Path config = Files.createTempFile("avbign", ".cfg");
		config.toFile().deleteOnExit();
		Files.write(config, "SlotId=1\n".getBytes(StandardCharsets.US_ASCII));
		provider = ProviderFactory.addAvBignProvider(config.toString());
		provider.getVirtualToken().login("12345678".toCharArray());
	}

	/**
	 * 32 ASCII bytes, the value behind every key that secretKey makes; the generator test also
	 * expects 32-byte keys.
	 */
	private static final byte[] KEY_VALUE = "0123456789abcdef0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

	/**
	 * A secret key of the algorithm with a fixed value, put on the token by the provider's
	 * secret-key factory.
	 */
	private static SecretKey secretKey(String algorithm) throws Exception {
		// GOST_28147_89 takes its own spec, marked token-persistent; other algorithms take a plain
		// SecretKeySpec.
		SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, provider);
		if (algorithm.equals("GOST_28147_89")) {
			SecretKeyGostSpec spec = new SecretKeyGostSpec(KEY_VALUE, null);
			spec.setTokenPersistent(true);
			return factory.generateSecret(spec);
		}
		return factory.generateSecret(new SecretKeySpec(KEY_VALUE, algorithm));
	}

	private static KeyPair generateKeyPair(String algorithm) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
		// Bign keys use the Bign parameter OID; every other algorithm, the Bds, Bdh and compound
		// kinds included, uses BDS_PARAMS.
		ObjectIdentifier params = algorithm.equals("Bign") ? AvPKIExtensions.BelOidBignParams1 : BDS_PARAMS;
		generator.initialize(new KeyPairGenParameterImpl(params, new X500Name("CN=" + algorithm)));
		return generator.generateKeyPair();
	}

	@ParameterizedTest
	@CsvSource({ "Bhf, false", "AvBhf, false", "BelT, true", "AvBelT, true" })
	void digestsAreStableAndBeltIsBeltHash(String algorithm, boolean beltHash) throws Exception {
		MessageDigest md = MessageDigest.getInstance(algorithm, provider);
		// Split at 7 bytes to show that chunked updates give the same digest as digest(DATA) in
		// one call; digest() resets md in between.
		md.update(DATA, 0, 7);
		md.update(DATA, 7, DATA.length - 7);
		byte[] first = md.digest();
		assertArrayEquals(first, md.digest(DATA));
		if (beltHash) {
			// For the BelT names the result must also equal the BeltMD software hash of DATA.
			BeltMD belt = new BeltMD();
			belt.update(DATA, 0, DATA.length);
			assertArrayEquals(belt.getDigest(), first);
		}
	}

	/**
	 * The legacy key identifiers hash with Bhf from the fixed initial vector; it is a parameter of
	 * the digest, and null goes back to the plain hash.
	 */
	@Test
	void bhfTakesTheInitialVectorAsParameter() throws Exception {
		// JCA algorithm lookups ignore case, so BHF finds the Bhf service.
		MessageDigest md = MessageDigest.getInstance("BHF", provider);
		byte[] plain = md.digest(DATA);
		((Pkcs11MessageDigestIntf) md).setParameter(new MessageDigestParameterBhf(160, KeyPairGeneratorAbstr.NMC_INIT_VECTOR));
		// The parameter set just above, 160 with the fixed initial vector NMC_INIT_VECTOR, stays
		// in force across digest calls, as the repeated digest shows.
		byte[] withIv = md.digest(DATA);
		assertFalse(Arrays.equals(plain, withIv));
		assertArrayEquals(withIv, md.digest(DATA));
		((Pkcs11MessageDigestIntf) md).setParameter(null);
		assertArrayEquals(plain, md.digest(DATA));
	}

	/**
	 * Every key pair generator but AvBdh (a transport key, see the wrap test) and every signature
	 * class, the compound key names included; BelTWithBign by its OID alias.
	 */
	@ParameterizedTest
	@CsvSource({ "BhfWithBds, Bds", "BhfWithCompoundBds, CompoundBds", "AvBhfWithAvBds, AvBds",
			"AvBhfWithAvCompoundBds, AvCompoundBds", "AvBhfWithAvBdsHash, AvBdsHash",
			"AvBhfWithAvCompoundBdsHash, AvCompoundBdsHash", "BelTWithBdsHash, BdsHash",
			"BelTWithCompoundBdsHash, CompoundBdsHash", "AvBelTWithAvBdsHash, AvBdsHash", "1.2.112.0.2.0.34.101.45.12, Bign",
			"AvBhfWithBign, Bign", "BelT, Bign" })
	void signaturesVerifyWithTheGeneratedPublicKey(String signatureAlgorithm, String keyAlgorithm) throws Exception {
		// A fresh key pair for each row, made with the parameter choice of generateKeyPair.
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
		// One flipped bit in the first byte must make verification fail; initVerify starts the
		// verifier afresh.
		changed[0] ^= 1;
		verifier.initVerify(keyPair.getPublic());
		verifier.update(changed);
		assertFalse(verifier.verify(signature));
	}

	@Test
	void aHashingSignatureSignsAgainWithTheSameObject() throws Exception {
		KeyPair keyPair = generateKeyPair("Bign");
		Signature signer = Signature.getInstance("BelTWithBign", provider);
		signer.initSign(keyPair.getPrivate());
		signer.update(DATA);
		// The first signature is discarded: sign() must leave the object ready to hash and sign
		// again, and only the second signature is verified.
		signer.sign();
		signer.update(DATA);
		byte[] second = signer.sign();

		Signature verifier = Signature.getInstance("BelTWithBign", provider);
		verifier.initVerify(keyPair.getPublic());
		verifier.update(DATA);
		assertTrue(verifier.verify(second));
	}

	@Test
	void aGeneratorInitializedAgainWritesTheNewSubject() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("Bds", provider);
		generator.initialize(new KeyPairGenParameterImpl(BDS_PARAMS, new X500Name("CN=first")));
		// The first generation uses CN=first; the second initialize must replace the subject, not
		// keep it.
		generator.generateKeyPair();
		generator.initialize(new KeyPairGenParameterImpl(BDS_PARAMS, new X500Name("CN=second")));
		PrivateKeyAbstr privateKey = (PrivateKeyAbstr) generator.generateKeyPair().getPrivate();

		// The private key's template locates its object on the token so that CKA_SUBJECT can be
		// read as DER bytes.
		Pkcs11Common common = new Pkcs11Common(true);
		common.setVirtualSlotId(privateKey.getVirtualSlotId());
		long handle = Pkcs11Tool.findObject(common.getCryptoki(), common.getSession(),
				privateKey.getCkTemplate().toCkAttributeArray());
		byte[] subject = Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), handle,
				PKCS11Constants.CKA_SUBJECT);
		common.release();
		// Compares the DER encoding of the expected name with the stored attribute.
		assertArrayEquals(new X500Name("CN=second").getEncoded(), subject);
	}

	@ParameterizedTest
	@CsvSource({ "GOST_28147_89/CTR/NoPadding, GOST_28147_89", "GOST_28147_89/CFB/NoPadding, GOST_28147_89",
			"BelT/CBC/PKCS5Padding, BelT", "BelT/CFB/NoPadding, BelT", "BelT/CTR/NoPadding, BelT" })
	void cipherModesDecryptWhatTheyEncrypt(String transformation, String keyAlgorithm) throws Exception {
		SecretKey key = secretKey(keyAlgorithm);
		Cipher encrypt = Cipher.getInstance(transformation, provider);
		encrypt.init(Cipher.ENCRYPT_MODE, key);
		// 20 bytes go through update and the rest through doFinal; update may return null, which
		// concat handles.
		byte[] encrypted = encrypt.update(DATA, 0, 20);
		encrypted = concat(encrypted, encrypt.doFinal(DATA, 20, DATA.length - 20));
		// Compares only the first DATA.length bytes, since a padded result is longer.
		assertFalse(Arrays.equals(Arrays.copyOf(encrypted, DATA.length), DATA));

		Cipher decrypt = Cipher.getInstance(transformation, provider);
		// Decryption takes the IV that the encrypting cipher made at init.
		decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encrypt.getIV()));
		assertArrayEquals(DATA, decrypt.doFinal(encrypted));
	}

	@Test
	void signatureDualTakesDataUnderPkcs5Padding() throws Exception {
		SecretKey key = secretKey("GOST_28147_89");
		// The same SharedSessionParameterSpec instance initializes the CTR cipher, the MAC and the
		// dual cipher.
		SharedSessionParameterSpec shared = new SharedSessionParameterSpec(null);
		Cipher ctr = Cipher.getInstance("GOST_28147_89/CTR/NoPadding", provider);
		ctr.init(Cipher.ENCRYPT_MODE, key, shared);
		Mac mac = Mac.getInstance("GOST_28147_89", provider);
		mac.init(key, shared);
		Cipher dual = Cipher.getInstance("SignatureDual/XXX/PKCS5Padding", provider);
		dual.init(Cipher.ENCRYPT_MODE, key, shared);
		// Under PKCS5Padding the dual cipher still returns exactly as many bytes as it was given,
		// for update and doFinal alike.
		assertEquals(DATA.length, dual.update(DATA).length);
		assertEquals(DATA.length, dual.doFinal(DATA).length);
		Mac alone = Mac.getInstance("GOST_28147_89", provider);
		alone.init(key);
		alone.update(DATA);
		// The shared MAC got no input of its own. Matching the MAC of DATA followed by DATA shows
		// it received both inputs given to the dual cipher.
		assertArrayEquals(alone.doFinal(DATA), mac.doFinal());
	}

	@Test
	void paddedDecryptionFitsTheReportedOutputSize() throws Exception {
		SecretKey key = secretKey("BelT");
		Cipher encrypt = Cipher.getInstance("BelT/CBC/PKCS5Padding", provider);
		encrypt.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = encrypt.doFinal(DATA);

		Cipher decrypt = Cipher.getInstance("BelT/CBC/PKCS5Padding", provider);
		decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encrypt.getIV()));
		// The first 40 ciphertext bytes go through update. getOutputSize sizes a buffer for the
		// rest plus anything held back, and n trims that buffer to the bytes doFinal wrote.
		byte[] first = decrypt.update(encrypted, 0, 40);
		byte[] rest = new byte[decrypt.getOutputSize(encrypted.length - 40)];
		int n = decrypt.doFinal(encrypted, 40, encrypted.length - 40, rest, 0);
		assertArrayEquals(DATA, concat(first, Arrays.copyOf(rest, n)));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		// Cipher.update returns null when it has no output yet, so the first part may be absent.
		if (a == null) {
			return b;
		}
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	@ParameterizedTest
	@CsvSource({ "GOST_28147_89, GOST_28147_89", "HmacBelT, Generic" })
	void macsVerifyTheirData(String algorithm, String keyAlgorithm) throws Exception {
		Mac mac = Mac.getInstance(algorithm, provider);
		mac.init(secretKey(keyAlgorithm));
		byte[] value = mac.doFinal(DATA);
		// Split at 9 bytes; doFinal(DATA) reset the MAC, so the split updates start from the same
		// state.
		mac.update(DATA, 0, 9);
		mac.update(DATA, 9, DATA.length - 9);
		assertArrayEquals(value, mac.doFinal());

		byte[] changed = DATA.clone();
		// Changing the last byte must change the MAC.
		changed[DATA.length - 1] ^= 1;
		assertFalse(Arrays.equals(value, mac.doFinal(changed)));
	}

	@ParameterizedTest
	@CsvSource({ "GOST_28147_89, GOST_28147_89", "BelT, BelT", "HmacBelT, Generic" })
	void macsGiveTheEmptyInputMacOnASecondDoFinal(String algorithm, String keyAlgorithm) throws Exception {
		Mac mac = Mac.getInstance(algorithm, provider);
		mac.init(secretKey(keyAlgorithm));
		// doFinal resets the MAC, so both calls compute it over empty input and must agree.
		assertArrayEquals(mac.doFinal(), mac.doFinal());
	}

	@ParameterizedTest
	@CsvSource({ "GOST_28147_89, GOST_28147_89", "BelT, BelT", "HmacBelT, Generic" })
	void macsStartAgainAfterAReset(String algorithm, String keyAlgorithm) throws Exception {
		Mac mac = Mac.getInstance(algorithm, provider);
		mac.init(secretKey(keyAlgorithm));
		byte[] value = mac.doFinal(DATA);
		mac.update(DATA, 0, 9);
		// reset drops the first 9 bytes, so the MAC covers only the full DATA fed next.
		mac.reset();
		mac.update(DATA);
		assertArrayEquals(value, mac.doFinal());
	}

	@ParameterizedTest
	@CsvSource({ "GOST_28147_89CipherParams", "AvGOST_28147_89CipherParams", "BelTCipherParams", "BDHWrap", "AvBDHWrap",
			"BignWrap" })
	void algorithmParametersEncodeAndDecodeBack(String name) throws Exception {
		AlgorithmParameterSpec spec;
		Class<? extends AlgorithmParameterSpec> specClass;
		// GOST names take an OID with an 8-byte IV, BelT names a 16-byte IV, and the wrap names
		// only an OID; the IVs are cut from KEY_VALUE.
		if (name.contains("GOST")) {
			spec = new CipherParameterOID(AvPKIExtensions.AvCSPOidGostSubstMailgov, Arrays.copyOf(KEY_VALUE, 8));
			specClass = CipherParameterOID.class;
		} else if (name.startsWith("BelT")) {
			spec = new IvParameterSpec(Arrays.copyOf(KEY_VALUE, 16));
			specClass = IvParameterSpec.class;
		} else {
			spec = new KeyGenParameterOID(AvPKIExtensions.AvCSPOidGostSubstMailgov);
			specClass = KeyGenParameterOID.class;
		}
		AlgorithmParameters params = AlgorithmParameters.getInstance(name, provider);
		params.init(spec);
		byte[] encoded = params.getEncoded();

		AlgorithmParameters decoded = AlgorithmParameters.getInstance(name, provider);
		decoded.init(encoded);
		// Decoding and then encoding again must give back the same bytes.
		assertArrayEquals(encoded, decoded.getEncoded());
		AlgorithmParameterSpec back = decoded.getParameterSpec(specClass);
		// The specs are compared through their getters, field by field.
		if (back instanceof CipherParameterOID) {
			assertArrayEquals(((CipherParameterOID) spec).getIV(), ((CipherParameterOID) back).getIV());
			assertEquals(((CipherParameterOID) spec).getOid(), ((CipherParameterOID) back).getOid());
		} else if (back instanceof IvParameterSpec) {
			assertArrayEquals(((IvParameterSpec) spec).getIV(), ((IvParameterSpec) back).getIV());
		} else {
			assertEquals(((KeyGenParameterOID) spec).getOid(), ((KeyGenParameterOID) back).getOid());
		}
	}

	/** A 128-bit BDH group for the keys made from values: P = 2^128 - 159, G = 2. */
	private static final BigInteger P = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.valueOf(159));

	private static final BigInteger G = BigInteger.valueOf(2);

	/**
	 * Writes the value into exactly 16 big-endian bytes, right-aligned. G = 2 gives toByteArray
	 * {2}, which is copied to the last byte. P gives 17 bytes with a leading sign byte 0, and only
	 * the last 16 are kept. Larger values would lose their high bytes, but results taken mod P
	 * always fit.
	 */
	private static byte[] bigEndian(BigInteger value) {
		byte[] bytes = value.toByteArray();
		byte[] result = new byte[16];
		int n = Math.min(bytes.length, 16);
		System.arraycopy(bytes, bytes.length - n, result, 16 - n, n);
		return result;
	}

	/**
	 * A BDH key spec of the group: P, G and the value in the token's little-endian order.
	 */
	private static KeyBdhSpec bdhSpec(BigInteger value) {
		// Each of P, G and the value is first padded to 16 big-endian bytes, then reversed.
		return new KeyBdhSpec(128, 128, ByteArrayUtil.reverseRet(bigEndian(P)), ByteArrayUtil.reverseRet(bigEndian(G)),
				ByteArrayUtil.reverseRet(bigEndian(value)));
	}

	private static byte[] keyValue(SecretKey key) throws Exception {
		// Reads a key's value back through the factory of its own algorithm, with the GOST spec
		// class for GOST_28147_89 and SecretKeySpec for the rest.
		SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), provider);
		if (key.getAlgorithm().equals("GOST_28147_89")) {
			return ((SecretKeyGostSpec) factory.getKeySpec(key, SecretKeyGostSpec.class)).getValue();
		}
		return ((SecretKeySpec) factory.getKeySpec(key, SecretKeySpec.class)).getEncoded();
	}

	private static SecretKey agree(PrivateKey privateKey, Key otherSide) throws Exception {
		KeyAgreement agreement = KeyAgreement.getInstance("Bdh/NoAuth", provider);
		agreement.init(privateKey);
		// A single phase with the other side's value completes the agreement, and the secret comes
		// out as a GOST_28147_89 key.
		agreement.doPhase(otherSide, true);
		return agreement.generateSecret("GOST_28147_89");
	}

	@Test
	void bdhNoAuthGivesBothSidesTheSameSecret() throws Exception {
		SecureRandom random = new SecureRandom();
		// Random 120-bit exponents plus 2, so each lies between 2 and 2^120 + 1, well below P.
		BigInteger xa = new BigInteger(120, random).add(BigInteger.TWO);
		BigInteger xb = new BigInteger(120, random).add(BigInteger.TWO);
		KeyFactory factory = KeyFactory.getInstance("Bdh", provider);

		// the other side's value goes over the wire in big-endian order
		SecretKey a = agree(factory.generatePrivate(bdhSpec(xa)), new PublicVB(bigEndian(G.modPow(xb, P))));
		// Side A got B's value G^xb mod P as PublicVB above; side B gets A's value as PublicVA
		// here, and both should reach G^(xa*xb) mod P.
		SecretKey b = agree(factory.generatePrivate(bdhSpec(xb)), new PublicVA(bigEndian(G.modPow(xa, P))));
		// Equal key values read from both secret keys show that the two sides agreed.
		assertArrayEquals(keyValue(a), keyValue(b));
	}

	@ParameterizedTest
	@CsvSource({ "AvBDHWrap, AvBdh, GOST_28147_89", "BDHWrap, AvBdh, BelT", "BignWrap, Bign, GOST_28147_89" })
	void wrapCiphersCarryASecretKeyToThePrivateKey(String cipherAlgorithm, String keyPairAlgorithm, String keyAlgorithm)
			throws Exception {
		// AvBdh pairs serve both BDH wrap ciphers and a Bign pair serves BignWrap; the wrapped key
		// comes from secretKey, so its value is KEY_VALUE.
		KeyPair recipient = generateKeyPair(keyPairAlgorithm);
		SecretKey key = secretKey(keyAlgorithm);

		Cipher wrap = Cipher.getInstance(cipherAlgorithm, provider);
		wrap.init(Cipher.WRAP_MODE, recipient.getPublic());
		byte[] wrapped = wrap.wrap(key);

		Cipher unwrap = Cipher.getInstance(cipherAlgorithm, provider);
		unwrap.init(Cipher.UNWRAP_MODE, recipient.getPrivate());
		// Unwrapping with the private key and the key's algorithm must restore the original value.
		SecretKey unwrapped = (SecretKey) unwrap.unwrap(wrapped, keyAlgorithm, Cipher.SECRET_KEY);
		assertArrayEquals(KEY_VALUE, keyValue(unwrapped));
	}

	@ParameterizedTest
	@CsvSource({ "GOST_28147_89", "BelT" })
	void keyGeneratorsMakeNewKeysOnTheToken(String algorithm) throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance(algorithm, provider);
		// Initialized with a null parameter spec; each generateKey must then give a new 32-byte
		// key.
		generator.init((AlgorithmParameterSpec) null);
		byte[] first = keyValue(generator.generateKey());
		assertEquals(32, first.length);
		assertFalse(Arrays.equals(first, keyValue(generator.generateKey())));
	}

	@ParameterizedTest
	@CsvSource({ "GOST_28147_89", "BelT", "Generic" })
	void secretKeyFactoriesKeepTheKeyValue(String algorithm) throws Exception {
		assertArrayEquals(KEY_VALUE, keyValue(secretKey(algorithm)));
	}

	@Test
	void keyFactoryBdhGivesBackThePublicKeySpec() throws Exception {
		// The public value is G^1234567 mod P, a fixed element of the group.
		KeyBdhSpec spec = bdhSpec(G.modPow(BigInteger.valueOf(1234567), P));
		KeyFactory factory = KeyFactory.getInstance("Bdh", provider);
		PublicKey publicKey = factory.generatePublic(spec);
		KeyBdhSpec back = factory.getKeySpec(publicKey, KeyBdhSpec.class);
		assertArrayEquals(spec.getValue(), back.getValue());
		assertArrayEquals(spec.getP(), back.getP());
		assertArrayEquals(spec.getG(), back.getG());
		assertEquals(128, back.getL());
	}

	@Test
	void bdhOneWaySideAGivesItsVaAfterASideBInit() throws Exception {
		KeyPair sideB = generateKeyPair("AvBdh");
		KeyAgreement agreement = KeyAgreement.getInstance("BDH/ONEWAY", provider);
		// Init first with side B's private key, then again with null; doPhase on B's public key
		// must then return side A's value as a PublicVA.
		agreement.init(sideB.getPrivate(), (AlgorithmParameterSpec) null);
		agreement.init(null, (AlgorithmParameterSpec) null);
		assertTrue(agreement.doPhase(sideB.getPublic(), true) instanceof PublicVA);
	}

	@Test
	void secureRandomBelPrdGivesTokenRandomBytes() throws Exception {
		SecureRandom random = SecureRandom.getInstance("BelPrd", provider);
		byte[] first = new byte[32];
		byte[] second = new byte[32];
		// Two successive 32-byte draws must differ.
		random.nextBytes(first);
		random.nextBytes(second);
		assertFalse(Arrays.equals(first, second));
		assertFalse(Arrays.equals(first, new byte[32]));
	}

	@Test
	void encryptedPrivateKeyComesBackUnderItsPassword() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("Bign", provider);
		KeyPairGenParameterImpl spec = new KeyPairGenParameterImpl(AvPKIExtensions.BelOidBignParams1, new X500Name("CN=export"));
		// The key pair is made extractable, since its private key is exported encrypted below.
		spec.setExtractable(true);
		generator.initialize(spec);
		KeyPair keyPair = generator.generateKeyPair();
		PrivateKeyAbstr privateKey = (PrivateKeyAbstr) keyPair.getPrivate();

		Pkcs11Common common = new Pkcs11Common(true);
		common.setVirtualSlotId(privateKey.getVirtualSlotId());
		// The handle of the private key object, found by its template, is what the export wraps.
		long handle = Pkcs11Tool.findObject(common.getCryptoki(), common.getSession(),
				privateKey.getCkTemplate().toCkAttributeArray());
		common.release();

		byte[] password = "container password".getBytes(StandardCharsets.US_ASCII);
		byte[] encrypted = new EncryptedPrivateKeyInfo(new PrivateKeyHandleWrapper(handle, privateKey)).encrypt(password);
		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encrypted);
		// The encrypted key is imported into the provider's soft token, which must be logged in
		// first.
		info.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
		provider.getSoftVirtualToken().login("12345678".toCharArray());
		// A wrong password fails the decryption with ProviderException.
		assertThrows(ProviderException.class, () -> info.decryptWrapped("wrong password".getBytes(StandardCharsets.US_ASCII), "copy"));
		PrivateKeyHandleWrapper copy = info.decryptWrapped(password, "copy");

		Signature signer = Signature.getInstance("BelTWithBign", provider);
		signer.initSign(copy.getPrivateKey());
		signer.update(DATA);
		Signature verifier = Signature.getInstance("BelTWithBign", provider);
		verifier.initVerify(keyPair.getPublic());
		verifier.update(DATA);
		// A signature by the imported copy verifies with the original public key, so the copy
		// holds the same private key.
		assertTrue(verifier.verify(signer.sign()));
	}

	@Test
	void ciphersRefuseKeysAndParametersOfAnotherKind() throws Exception {
		KeyPair bign = generateKeyPair("Bign");
		// A Bign public key is refused by BDHWrap, a BelT key by the GOST cipher, and CBC
		// decryption without an IV by its parameter check.
		assertThrows(InvalidKeyException.class,
				() -> Cipher.getInstance("BDHWrap", provider).init(Cipher.WRAP_MODE, bign.getPublic()));
		assertThrows(InvalidKeyException.class,
				() -> Cipher.getInstance("GOST_28147_89/CTR/NoPadding", provider).init(Cipher.ENCRYPT_MODE, secretKey("BelT")));
		// decryption needs the IV of the encryption
		assertThrows(InvalidAlgorithmParameterException.class, () -> Cipher.getInstance("BelT/CBC/NoPadding", provider)
				.init(Cipher.DECRYPT_MODE, secretKey("BelT"), (AlgorithmParameterSpec) null));
	}
}
