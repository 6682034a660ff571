/*
 * Derives TLS key material on both sides of a connection from two ephemeral BDH key pairs made on
 * the HSM token, then encrypts a record with the client's keys and decrypts it with the server's.
 * Each side feeds its own private key and the other side's token-held public value into the master
 * secret generator. The master secret and both randoms then go into the key material generator.
 * That both sides reached equal keys is shown only by the record decrypting, and a record with one
 * flipped bit must fail its tag check.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.DeviceKeyStores;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.provider.AvTLSKeyMaterialParameterSpec;
import by.peltelin.crypto.provider.AvTLSMasterSecretParameterSpec;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.crypto.provider.PublicVB;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.x509.X500Name;

/**
 * The AvTLS services of the AvHSM provider as ProviderFactory installs it: master secret, key
 * material and record cipher of both sides of a connection.
 */
class AvTLSServicesTest {

	/** A 128-bit BDH group: P = 2^128 - 159, G = 2, given little-endian. */
	private static final byte[] P = ByteArrayUtil.reverseRet(
			ByteArrayUtil.valueOfHex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFF61"));

	/**
	 * G = 2 written as 16 big-endian bytes, reversed to little-endian like P.
	 */
	private static final byte[] G = ByteArrayUtil.reverseRet(
			ByteArrayUtil.valueOfHex("00000000000000000000000000000002"));

	private static final byte[] RECORD = "TLS application data record".getBytes(StandardCharsets.US_ASCII);

	@AfterAll
	static void removeProviders() {
		DeviceKeyStores.removeProviders();
	}

	/**
	 * Client and server pairs come from the same generator settings, so they share the group P, G.
	 */
	private static KeyPair ephemeralKeyPair(PeltelinProvider provider) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("BdhEphemer", provider);
		generator.initialize(new KeyPairGenParameterBdhImpl(128, 128, P, G, new X500Name("CN=ephemeral")));
		return generator.generateKeyPair();
	}

	/** The public value as the token holds it. */
	private static byte[] value(PublicKey key) throws Exception {
		PublicKeyBdhEphemer publicKey = (PublicKeyBdhEphemer) key;
		// A fresh Pkcs11Common on the key's virtual slot reads the CKA_VALUE attribute through the
		// key's handle; release in finally frees the session even when the read fails.
		Pkcs11Common common = new Pkcs11Common(true);
		common.setVirtualSlotId(publicKey.getVirtualSlotId());
		try {
			return Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), publicKey.getHandle(),
					PKCS11Constants.CKA_VALUE);
		} finally {
			common.release();
		}
	}

	private static SecretKey keyMaterial(PeltelinProvider provider, KeyPair own, PublicKey otherSide, byte[] clientRandom,
			byte[] serverRandom) throws Exception {
		// The master secret comes first, from the own private key and the other side's public
		// value. Its result then seeds the key material generator together with both randoms, in
		// client, server order.
		KeyGenerator master = KeyGenerator.getInstance("AvTLSMasterSecret", provider);
		master.init(new AvTLSMasterSecretParameterSpec(own.getPrivate(), otherSide));
		KeyGenerator material = KeyGenerator.getInstance("AvTLSKeyMaterial", provider);
		material.init(new AvTLSKeyMaterialParameterSpec(master.generateKey(), clientRandom, serverRandom));
		return material.generateKey();
	}

	@Test
	void recordOfOneSideDecryptsOnTheOtherAndAChangedRecordIsRefused(@TempDir Path dir) throws Exception {
		Path config = Files.write(dir.resolve("avhsm.cfg"), "SlotId=1\n".getBytes());
		PeltelinProvider provider = ProviderFactory.addAvHSMProvider(config.toString());
		provider.getVirtualToken().login("12345678".toCharArray());
		KeyPair client = ephemeralKeyPair(provider);
		KeyPair server = ephemeralKeyPair(provider);
		// Both 32-byte randoms are given to both sides, as in a handshake.
		byte[] clientRandom = new byte[32];
		byte[] serverRandom = new byte[32];
		new SecureRandom().nextBytes(clientRandom);
		new SecureRandom().nextBytes(serverRandom);
		// the master secret generator reverses the other side's value for the token
		SecretKey clientKeys = keyMaterial(provider, client,
				new PublicVB(ByteArrayUtil.reverseRet(value(server.getPublic()))), clientRandom, serverRandom);
		SecretKey serverKeys = keyMaterial(provider, server,
				new PublicVA(ByteArrayUtil.reverseRet(value(client.getPublic()))), clientRandom, serverRandom);

		Cipher encrypt = Cipher.getInstance("TLSBelTMac/CTR/NoPadding", provider);
		encrypt.init(Cipher.ENCRYPT_MODE, clientKeys);
		byte[] record = encrypt.doFinal(RECORD);
		// Only the first RECORD.length bytes are compared, since the output can be longer than the
		// plaintext.
		assertFalse(Arrays.equals(Arrays.copyOf(record, RECORD.length), RECORD));

		Cipher decrypt = Cipher.getInstance("TLSBelTMac/CTR/NoPadding", provider);
		// The receiving side takes the IV that the encrypting cipher chose at init.
		IvParameterSpec iv = new IvParameterSpec(encrypt.getIV());
		decrypt.init(Cipher.DECRYPT_MODE, serverKeys, iv);
		assertArrayEquals(RECORD, decrypt.doFinal(record));

		// Flipping one bit of byte 3 changes the record; decrypt is initialized again with the
		// same keys and IV before the refused attempt.
		record[3] ^= 1;
		decrypt.init(Cipher.DECRYPT_MODE, serverKeys, iv);
		assertThrows(AEADBadTagException.class, () -> decrypt.doFinal(record));
	}
}
