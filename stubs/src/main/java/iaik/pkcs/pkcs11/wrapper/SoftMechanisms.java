/*
 * Computes the software token's mechanisms in Java. Each mechanism entry point reads the mechanism
 * number through SoftObject.type, dispatches on it, and throws CKR_MECHANISM_INVALID for a number
 * it does not handle. Digests, ciphers, signatures and MACs come back as operation objects that
 * keep their state between calls, so the caller feeds data through update and ends with doFinal,
 * sign or verify. Key generation, derivation and unwrapping return attribute maps, while key pair
 * generation fills the two templates it is given. Most mechanism parameters are taken as byte
 * arrays, either directly or through getPKCS11ParamsObject of a Parameters object.
 */
package iaik.pkcs.pkcs11.wrapper;

import by.peltelin.crypto.avcj.belt.BeltCTR;
import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltKeyUnWrap;
import by.peltelin.crypto.avcj.belt.BeltKeyWrap;
import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.avcj.belt.BeltMac;
import by.peltelin.crypto.avcj.bign.KeyPair;
import by.peltelin.crypto.avcj.bign.KeyPairGenerator;
import by.peltelin.crypto.avcj.bign.KeyUnWrap;
import by.peltelin.crypto.avcj.bign.KeyWrap;
import by.peltelin.crypto.avcj.bign.Prms;
import by.peltelin.crypto.avcj.bign.PrvKey;
import by.peltelin.crypto.avcj.bign.PubKey;
import by.peltelin.crypto.avcj.bign.Signer;
import by.peltelin.crypto.avcj.bign.Verifier;
import by.peltelin.crypto.math.AvmBig;

import iaik.pkcs.pkcs11.parameters.BelPrivateKeyWrapEncrParams;
import iaik.pkcs.pkcs11.parameters.BelPrivateKeyWrapParams;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.engines.GOST28147WrapEngine;
import org.bouncycastle.crypto.macs.GOST28147Mac;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithUKM;

/**
 * Part of the software token that stands in for the vendor PKCS#11 modules (see
 * {@link PKCS11Implementation}): the mechanisms. belt (STB 34.101.31) and bign (STB 34.101.45,
 * curve bign-curve256v1) are computed by the project's avcj classes, GOST 28147-89 (BouncyCastle's
 * default S-box) and GOST R 34.11-2012 by BouncyCastle.
 * <p>
 * The older mechanisms of STB 1176 that nothing here implements are substitutes computed from
 * their input, not the standard's results: Bhf is belt-hash of the optional IV and the data; Bds
 * (and its with-hash and compound forms) is bign over belt-hash of the hash value, with bign keys
 * on bign-curve256v1; Bdh with explicit P and G is Diffie-Hellman modulo P, with a parameter set
 * OID it is Diffie-Hellman on bign-curve256v1; the derived key is belt-hash of the shared value,
 * and the BDH key wrap sends an ephemeral public value followed by the key under belt-keywrap with
 * that key.
 * The password-based private key wrap uses belt-keywrap under a key from PBKDF2 with HMAC over
 * belt-hash; the wrapped key carries its key type, which unwrapping restores. Signatures verify only with the matching key and unchanged data, and unwrapping
 * checks integrity.
 * <p>
 * The AvTLS mechanisms are substitutes as well, the vendor's algorithms being unknown. The key
 * material (CKM_AVTLS_KEY_AND_MAC_DERIVE, parameter: client random and server random, 32 bytes
 * each) is the TLS 1.2 key expansion with HMAC over belt-hash as PRF: 64 bytes of PRF(master
 * secret, "key expansion", server random + client random), the MAC key followed by the belt
 * encryption key. The record (CKM_TLS_BELT_CTR_MAC, parameter: the IV) is belt-ctr with the
 * encryption key followed by the 8-byte belt-mac of the IV and the encrypted data; decryption
 * checks the MAC before it gives any data.
 */
final class SoftMechanisms implements PKCS11Constants {

	private static final long C = 0x8E100000L;

	static final long CKK_BELT = C + 0x1;
	static final long CKK_GOST_28147_89 = C + 0x2;
	static final long CKK_BIGN = C + 0x3;
	static final long CKK_BDS = C + 0x4;
	static final long CKK_BDS_WITH_HASH = C + 0x5;
	static final long CKK_BDH = C + 0x6;
	static final long CKK_COMPOUND_BDS_WITH_HASH = C + 0x8;
	static final long CKK_COMPOUND_BDS = C + 0x9;
	/** Older key type numbers of GOST 28147-89 and BDH keys. */
	static final long CKK_OLD_GOST_28147_89 = 0x8E000000L;
	static final long CKK_OLD_BDH = 0x8E000004L;

	static final long CKA_KEY_GENERATION_UTC = C + 0x1;
	static final long CKA_PK_PARAMS = C + 0x2;
	static final long CKA_COMPOUND_VALUE = C + 0x4;

	static final long CKM_BELT_KEY_GEN = C + 0x1;
	static final long CKM_BELT_ECB = C + 0x2;
	static final long CKM_BELT_CBC = C + 0x3;
	static final long CKM_BELT_CFB = C + 0x4;
	static final long CKM_BELT_CTR = C + 0x5;
	static final long CKM_BELT_MAC = C + 0x6;
	static final long CKM_BELT_KEY_WRAP = C + 0x8;
	static final long CKM_GOST_28147_89_KEY_GEN = C + 0x9;
	static final long CKM_GOST_28147_89_ECB = C + 0xA;
	static final long CKM_GOST_28147_89_ECB_PAD = C + 0xB;
	static final long CKM_GOST_28147_89_CTR = C + 0xC;
	static final long CKM_GOST_28147_89_CFB = C + 0xD;
	static final long CKM_GOST_28147_89_MAC = C + 0xE;
	static final long CKM_GOST_28147_89_KEY_WRAP = C + 0xF;
	static final long CKM_BHF = C + 0x10;
	static final long CKM_BELT_HASH = C + 0x11;
	static final long CKM_BELT_HMAC = C + 0x12;
	static final long CKM_BIGN_KEY_PAIR_GEN = C + 0x13;
	static final long CKM_BIGN = C + 0x14;
	static final long CKM_BIGN_WITH_HBELT = C + 0x15;
	static final long CKM_BIGN_KEY_WRAP = C + 0x16;
	static final long CKM_BDS_KEY_PAIR_GEN = C + 0x17;
	static final long CKM_BDS = C + 0x18;
	static final long CKM_BDS_WITH_HASH_KEY_PAIR_GEN = C + 0x19;
	static final long CKM_BDS_WITH_BELT_HASH = C + 0x1A;
	static final long CKM_BDS_WITH_BHF = C + 0x1B;
	static final long CKM_BDH_KEY_PAIR_GEN = C + 0x1C;
	static final long CKM_BDH_NOAUTH = C + 0x1D;
	static final long CKM_BDH_ONESIDE = C + 0x1F;
	static final long CKM_BDH_KEY_WRAP = C + 0x20;
	static final long CKM_COMPOUND_BDS_WITH_HASH_KEY_PAIR_GEN = C + 0x21;
	static final long CKM_AVTLS_BDH_MASTER_KEY_DERIVE = C + 0x23;
	static final long CKM_AVTLS_KEY_AND_MAC_DERIVE = C + 0x24;
	static final long CKM_BELT_ECB_WITH_CACHE = C + 0x25;
	static final long CKM_BELT_CBC_WITH_CACHE = C + 0x26;
	static final long CKM_COMPOUND_BDS_KEY_PAIR_GEN = C + 0x29;
	static final long CKM_BEL_PRIVATE_KEY_WRAP = C + 0x2A;
	static final long CKM_TLS_BELT_CTR_MAC = C + 0x2B;
	static final long CKM_GOSTR3411_12_256 = 0xD4321012L;
	static final long CKM_GOSTR3411_12_512 = 0xD4321013L;
	/** Older numbers of GOST 28147-89 ECB and MAC and of the BDH derivation. */
	static final long CKM_OLD_GOST_28147_89_ECB = 0x8E000001L;
	static final long CKM_OLD_GOST_28147_89_MAC = 0x8E000004L;
	static final long CKM_OLD_BDH_DERIVE = 0x8E000015L;
	/** Older derivation of a BDH public key from its private key. */
	static final long CKM_OLD_BDH_PUBLIC_DERIVE = 0x8E000034L;
	/** Older BDH domain attributes P and G, little-endian. */
	static final long CKA_OLD_BDH_P = 0x8E000015L;
	static final long CKA_OLD_BDH_G = 0x8E000016L;

	/** bign-curve256v1 (STB 34.101.45), little-endian p, a, b, q and y(G). */
	private static final Prms CURVE256V1 = new Prms(
			"43FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
			"40FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
			"F1039CD66B7D2EB253928B976950F54CBEFBD8E4AB3AC1D2EDA8F315156CCE77",
			"07663D2699BF5A7EFC4DFB0DD68E5CD9FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
			"936A510418CF291E52F608C4663991785D83D651A3C9E45C9FD616FB3CFCF76B");
	/** DER of the OID 1.2.112.0.2.0.34.101.45.3.1 (bign-curve256v1). */
	private static final byte[] CURVE256V1_OID = { 0x06, 0x0A, 0x2A, 0x70, 0x00, 0x02, 0x00, 0x22, 0x65, 0x2D,
			0x03, 0x01 };

	private SoftMechanisms() {
	}

	// ******************************************************************************************
	// operation types
	// ******************************************************************************************

	interface DigestOp {
		void update(byte[] data, int offset, int length);

		byte[] doFinal();
	}

	interface CipherOp {
		byte[] update(byte[] data) throws PKCS11Exception;

		byte[] doFinal() throws PKCS11Exception;
	}

	/** Signatures and MACs get the whole data at the end. */
	abstract static class SignOp {
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		void update(byte[] part, int offset, int length) {
			data.write(part, offset, length);
		}

		byte[] sign() throws PKCS11Exception {
			return sign(data.toByteArray());
		}

		boolean verify(byte[] signature) throws PKCS11Exception {
			return verify(data.toByteArray(), signature);
		}

		abstract byte[] sign(byte[] data) throws PKCS11Exception;

		abstract boolean verify(byte[] data, byte[] signature) throws PKCS11Exception;
	}

	/** A MAC is verified by computing it again. */
	abstract static class MacOp extends SignOp {
		@Override
		boolean verify(byte[] data, byte[] signature) throws PKCS11Exception {
			return MessageDigest.isEqual(sign(data), signature);
		}
	}

	// ******************************************************************************************
	// key checks
	// ******************************************************************************************

	static boolean isSecretPart(long type) {
		return type == CKA_VALUE || type == CKA_COMPOUND_VALUE;
	}

	private static boolean isGost(long keyType) {
		return keyType == CKK_GOST_28147_89 || keyType == CKK_OLD_GOST_28147_89;
	}

	private static boolean isBignFamily(long keyType) {
		return keyType == CKK_BIGN || keyType == CKK_BDS || keyType == CKK_BDS_WITH_HASH
				|| keyType == CKK_COMPOUND_BDS || keyType == CKK_COMPOUND_BDS_WITH_HASH;
	}

	private static boolean isBdh(long keyType) {
		return keyType == CKK_BDH || keyType == CKK_OLD_BDH;
	}

	/**
	 * A created or unwrapped secret key must have a value of a length its algorithm takes.
	 */
	static void checkKeyValue(SoftObject key) throws PKCS11Exception {
		if (key.objectClass() != CKO_SECRET_KEY) {
			return;
		}
		byte[] value = key.getBytes(CKA_VALUE);
		if (value == null) {
			throw new PKCS11Exception(CKR_TEMPLATE_INCOMPLETE);
		}
		long keyType = key.keyType();
		if ((isGost(keyType) && value.length != 32)
				|| (keyType == CKK_BELT && value.length != 16 && value.length != 24 && value.length != 32)) {
			throw new PKCS11Exception(CKR_ATTRIBUTE_VALUE_INVALID);
		}
	}

	/**
	 * The first three bytes of a zero block encrypted under the key (belt or GOST 28147-89), or
	 * of belt-hash of the value for other secret keys.
	 */
	static byte[] checkValue(SoftObject key) throws PKCS11Exception {
		byte[] value = key.getBytes(CKA_VALUE);
		long keyType = key.keyType();
		byte[] block;
		if (keyType == CKK_BELT && (value.length == 16 || value.length == 24 || value.length == 32)) {
			block = new byte[16];
			new BeltKey(value).encryptBlock(block, 0);
		} else if (isGost(keyType) && value.length == 32) {
			block = new byte[8];
			GOST28147Engine engine = new GOST28147Engine();
			engine.init(true, new KeyParameter(value));
			engine.processBlock(block, 0, block, 0);
		} else {
			block = beltHash(value);
		}
		return Arrays.copyOf(block, 3);
	}

	private static SoftObject requireKey(SoftObject key, long... keyTypes) throws PKCS11Exception {
		for (long keyType : keyTypes) {
			if (key.keyType() == keyType) {
				return key;
			}
		}
		throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
	}

	private static byte[] value(SoftObject key) throws PKCS11Exception {
		byte[] value = key.getBytes(CKA_VALUE);
		if (value == null) {
			throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
		}
		return value;
	}

	// ******************************************************************************************
	// digests
	// ******************************************************************************************

	static DigestOp digest(CK_MECHANISM mechanism) throws PKCS11Exception {
		long m = SoftObject.type(mechanism.mechanism);
		if (m == CKM_BELT_HASH) {
			return beltDigest(null);
		}
		if (m == CKM_BHF) {
			Object param = parameter(mechanism);
			return beltDigest(param instanceof byte[] ? (byte[]) param : null);
		}
		if (m == CKM_GOSTR3411_12_256) {
			return bcDigest(new GOST3411_2012_256Digest());
		}
		if (m == CKM_GOSTR3411_12_512) {
			return bcDigest(new GOST3411_2012_512Digest());
		}
		throw new PKCS11Exception(CKR_MECHANISM_INVALID);
	}

	private static DigestOp beltDigest(byte[] prefix) {
		BeltMD md = new BeltMD();
		if (prefix != null) {
			md.update(prefix, 0, prefix.length);
		}
		return new DigestOp() {
			@Override
			public void update(byte[] data, int offset, int length) {
				md.update(data, offset, length);
			}

			@Override
			public byte[] doFinal() {
				return md.getDigest();
			}
		};
	}

	private static DigestOp bcDigest(Digest digest) {
		return new DigestOp() {
			@Override
			public void update(byte[] data, int offset, int length) {
				digest.update(data, offset, length);
			}

			@Override
			public byte[] doFinal() {
				byte[] result = new byte[digest.getDigestSize()];
				digest.doFinal(result, 0);
				return result;
			}
		};
	}

	static byte[] beltHash(byte[]... parts) {
		BeltMD md = new BeltMD();
		for (byte[] part : parts) {
			md.update(part, 0, part.length);
		}
		return md.getDigest();
	}

	// ******************************************************************************************
	// encryption
	// ******************************************************************************************

	/** One block of a block cipher, in place. */
	private interface Block {
		void process(byte[] buffer, int offset);
	}

	static CipherOp cipher(CK_MECHANISM mechanism, SoftObject key, boolean encrypt) throws PKCS11Exception {
		long m = SoftObject.type(mechanism.mechanism);
		if (m == CKM_BELT_ECB || m == CKM_BELT_ECB_WITH_CACHE) {
			return new BlockMode(beltBlock(key, encrypt), 16, encrypt, null, false);
		}
		if (m == CKM_BELT_CBC || m == CKM_BELT_CBC_WITH_CACHE) {
			return new BlockMode(beltBlock(key, encrypt), 16, encrypt, iv(mechanism, 16), false);
		}
		if (m == CKM_BELT_CFB) {
			return beltCfb(beltBlock(key, true), iv(mechanism, 16), encrypt);
		}
		if (m == CKM_BELT_CTR) {
			BeltCTR ctr = new BeltCTR();
			ctr.init(new BeltKey(value(requireKey(key, CKK_BELT))));
			ctr.reset(iv(mechanism, 16));
			return new CipherOp() {
				@Override
				public byte[] update(byte[] data) {
					byte[] result = data.clone();
					ctr.update(result, 0, result.length);
					return result;
				}

				@Override
				public byte[] doFinal() {
					return new byte[0];
				}
			};
		}
		if (m == CKM_TLS_BELT_CTR_MAC) {
			return tlsRecord(key, iv(mechanism, 16), encrypt);
		}
		if (m == CKM_GOST_28147_89_ECB || m == CKM_OLD_GOST_28147_89_ECB) {
			return new BlockMode(gostBlock(key, encrypt), 8, encrypt, null, false);
		}
		if (m == CKM_GOST_28147_89_ECB_PAD) {
			return new BlockMode(gostBlock(key, encrypt), 8, encrypt, null, true);
		}
		if (m == CKM_GOST_28147_89_CTR || m == CKM_GOST_28147_89_CFB) {
			GOST28147Engine engine = new GOST28147Engine();
			StreamCipher stream = m == CKM_GOST_28147_89_CTR ? new GOFBBlockCipher(engine)
					: CFBBlockCipher.newInstance(engine, 64);
			stream.init(encrypt, new ParametersWithIV(
					new KeyParameter(value(requireKey(key, CKK_GOST_28147_89, CKK_OLD_GOST_28147_89))),
					iv(mechanism, 8)));
			return new CipherOp() {
				@Override
				public byte[] update(byte[] data) {
					byte[] result = new byte[data.length];
					stream.processBytes(data, 0, data.length, result, 0);
					return result;
				}

				@Override
				public byte[] doFinal() {
					return new byte[0];
				}
			};
		}
		throw new PKCS11Exception(CKR_MECHANISM_INVALID);
	}

	/**
	 * belt-ctr and belt-mac with the keys of TLS key material (MAC key, then encryption key); the
	 * MAC covers the IV and the encrypted data. Decryption keeps the record until the end and
	 * gives CKR_ENCRYPTED_DATA_INVALID when the MAC differs.
	 */
	private static CipherOp tlsRecord(SoftObject key, byte[] iv, boolean encrypt) throws PKCS11Exception {
		byte[] value = value(requireKey(key, CKK_GENERIC_SECRET));
		if (value.length != 64) {
			throw new PKCS11Exception(CKR_KEY_SIZE_RANGE);
		}
		BeltCTR ctr = new BeltCTR();
		ctr.init(new BeltKey(Arrays.copyOfRange(value, 32, 64)));
		ctr.reset(iv);
		BeltMac mac = new BeltMac();
		mac.init(new BeltKey(Arrays.copyOf(value, 32)));
		mac.update(iv, 0, iv.length);
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		return new CipherOp() {
			@Override
			public byte[] update(byte[] data) {
				if (!encrypt) {
					record.write(data, 0, data.length);
					return new byte[0];
				}
				byte[] result = data.clone();
				ctr.update(result, 0, result.length);
				mac.update(result, 0, result.length);
				return result;
			}

			@Override
			public byte[] doFinal() throws PKCS11Exception {
				byte[] result = new byte[8];
				if (encrypt) {
					mac.hmacCopy(result, 0);
					return result;
				}
				byte[] data = record.toByteArray();
				if (data.length < 8) {
					throw new PKCS11Exception(CKR_ENCRYPTED_DATA_LEN_RANGE);
				}
				result = Arrays.copyOf(data, data.length - 8);
				mac.update(result, 0, result.length);
				if (!mac.hmacEquals(data, result.length)) {
					throw new PKCS11Exception(CKR_ENCRYPTED_DATA_INVALID);
				}
				ctr.update(result, 0, result.length);
				return result;
			}
		};
	}

	/**
	 * The IV is the mechanism parameter itself or what a parameter object holds as byte[].
	 */
	private static byte[] iv(CK_MECHANISM mechanism, int length) throws PKCS11Exception {
		Object param = parameter(mechanism);
		if (!(param instanceof byte[]) || ((byte[]) param).length != length) {
			throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
		}
		return ((byte[]) param).clone();
	}

	private static Object parameter(CK_MECHANISM mechanism) {
		Object param = mechanism.pParameter;
		if (param instanceof iaik.pkcs.pkcs11.parameters.Parameters) {
			param = ((iaik.pkcs.pkcs11.parameters.Parameters) param).getPKCS11ParamsObject();
		}
		return param;
	}

	private static Block beltBlock(SoftObject key, boolean encrypt) throws PKCS11Exception {
		BeltKey beltKey = new BeltKey(value(requireKey(key, CKK_BELT)));
		return encrypt ? beltKey::encryptBlock : beltKey::decryptBlock;
	}

	private static Block gostBlock(SoftObject key, boolean encrypt) throws PKCS11Exception {
		BlockCipher engine = new GOST28147Engine();
		engine.init(encrypt, new KeyParameter(value(requireKey(key, CKK_GOST_28147_89, CKK_OLD_GOST_28147_89))));
		return (buffer, offset) -> engine.processBlock(buffer, offset, buffer, offset);
	}

	/**
	 * belt-cfb: each byte is XORed with the encrypted previous ciphertext block, which starts as
	 * the IV.
	 */
	private static CipherOp beltCfb(Block block, byte[] iv, boolean encrypt) {
		return new CipherOp() {
			private final byte[] register = iv;
			private int used = 16;

			@Override
			public byte[] update(byte[] data) {
				byte[] result = new byte[data.length];
				for (int i = 0; i < data.length; i++) {
					if (used == 16) {
						block.process(register, 0);
						used = 0;
					}
					result[i] = (byte) (data[i] ^ register[used]);
					register[used++] = encrypt ? result[i] : data[i];
				}
				return result;
			}

			@Override
			public byte[] doFinal() {
				return new byte[0];
			}
		};
	}

	/**
	 * ECB and CBC over whole blocks; with padding (PKCS#7) any length is encrypted and the last
	 * decrypted block is held back until the end.
	 */
	private static final class BlockMode implements CipherOp {
		private final Block block;
		private final int size;
		private final boolean encrypt;
		private final byte[] chain;
		private final boolean padding;
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

		BlockMode(Block block, int size, boolean encrypt, byte[] iv, boolean padding) {
			this.block = block;
			this.size = size;
			this.encrypt = encrypt;
			this.chain = iv;
			this.padding = padding;
		}

		@Override
		public byte[] update(byte[] data) {
			pending.write(data, 0, data.length);
			byte[] all = pending.toByteArray();
			int keep = all.length % size;
			if (padding && !encrypt && keep == 0 && all.length > 0) {
				keep = size;
			}
			pending.reset();
			pending.write(all, all.length - keep, keep);
			return process(Arrays.copyOf(all, all.length - keep));
		}

		@Override
		public byte[] doFinal() throws PKCS11Exception {
			byte[] rest = pending.toByteArray();
			if (padding && encrypt) {
				int pad = size - rest.length;
				byte[] padded = Arrays.copyOf(rest, size);
				Arrays.fill(padded, rest.length, size, (byte) pad);
				return process(padded);
			}
			if (rest.length % size != 0 || (padding && rest.length == 0)) {
				throw new PKCS11Exception(encrypt ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE);
			}
			byte[] result = process(rest);
			if (padding) {
				int pad = result[result.length - 1] & 0xFF;
				if (pad < 1 || pad > size) {
					throw new PKCS11Exception(CKR_ENCRYPTED_DATA_INVALID);
				}
				for (int i = result.length - pad; i < result.length; i++) {
					if ((result[i] & 0xFF) != pad) {
						throw new PKCS11Exception(CKR_ENCRYPTED_DATA_INVALID);
					}
				}
				result = Arrays.copyOf(result, result.length - pad);
			}
			return result;
		}

		private byte[] process(byte[] data) {
			for (int off = 0; off < data.length; off += size) {
				if (chain == null) {
					block.process(data, off);
				} else if (encrypt) {
					for (int i = 0; i < size; i++) {
						data[off + i] ^= chain[i];
					}
					block.process(data, off);
					System.arraycopy(data, off, chain, 0, size);
				} else {
					byte[] cipherBlock = Arrays.copyOfRange(data, off, off + size);
					block.process(data, off);
					for (int i = 0; i < size; i++) {
						data[off + i] ^= chain[i];
					}
					System.arraycopy(cipherBlock, 0, chain, 0, size);
				}
			}
			return data;
		}
	}

	// ******************************************************************************************
	// signatures and MACs
	// ******************************************************************************************

	static SignOp signature(CK_MECHANISM mechanism, SoftObject key, boolean sign, SecureRandom random)
			throws PKCS11Exception {
		long m = SoftObject.type(mechanism.mechanism);
		if (m == CKM_BELT_MAC) {
			BeltKey beltKey = new BeltKey(value(requireKey(key, CKK_BELT)));
			return new MacOp() {
				@Override
				byte[] sign(byte[] data) {
					BeltMac mac = new BeltMac();
					mac.init(beltKey);
					mac.update(data, 0, data.length);
					byte[] result = new byte[8];
					mac.hmacCopy(result, 0);
					return result;
				}
			};
		}
		if (m == CKM_BELT_HMAC) {
			byte[] hmacKey = value(requireKey(key, CKK_BELT, CKK_GENERIC_SECRET));
			return new MacOp() {
				@Override
				byte[] sign(byte[] data) {
					return hmacBelt(hmacKey, data);
				}
			};
		}
		if (m == CKM_GOST_28147_89_MAC || m == CKM_OLD_GOST_28147_89_MAC) {
			byte[] gostKey = value(requireKey(key, CKK_GOST_28147_89, CKK_OLD_GOST_28147_89));
			return new MacOp() {
				@Override
				byte[] sign(byte[] data) {
					GOST28147Mac mac = new GOST28147Mac();
					mac.init(new KeyParameter(gostKey));
					mac.update(data, 0, data.length);
					byte[] result = new byte[mac.getMacSize()];
					mac.doFinal(result, 0);
					return result;
				}
			};
		}
		boolean bign = m == CKM_BIGN || m == CKM_BIGN_WITH_HBELT;
		boolean bds = m == CKM_BDS || m == CKM_BDS_WITH_BELT_HASH || m == CKM_BDS_WITH_BHF;
		if (!bign && !bds) {
			throw new PKCS11Exception(CKR_MECHANISM_INVALID);
		}
		if (!isBignFamily(key.keyType())) {
			throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
		}
		boolean hashFirst = m == CKM_BIGN_WITH_HBELT || m == CKM_BDS_WITH_BELT_HASH || m == CKM_BDS_WITH_BHF;
		Prms prms = prms(key);
		byte[] keyValue = publicValue(key, sign);
		return new SignOp() {
			private byte[] hash(byte[] data) throws PKCS11Exception {
				byte[] h = hashFirst ? beltHash(data) : data;
				// Bds substitute: the hash value of any length is brought to 32 bytes by belt-hash.
				if (bds) {
					h = beltHash(h);
				}
				if (h.length != 32) {
					throw new PKCS11Exception(CKR_DATA_LEN_RANGE);
				}
				return h;
			}

			@Override
			byte[] sign(byte[] data) throws PKCS11Exception {
				byte[] h = hash(data);
				Signer signer = new Signer(new PrvKey(prms, keyValue));
				byte[] k = new byte[32];
				byte[] result;
				do {
					random.nextBytes(k);
					result = signer.sign(k, h);
				} while (result == null);
				return result;
			}

			@Override
			boolean verify(byte[] data, byte[] signature) throws PKCS11Exception {
				byte[] h = hash(data);
				if (signature.length != prms.getSignSize()) {
					throw new PKCS11Exception(CKR_SIGNATURE_LEN_RANGE);
				}
				PubKey publicKey;
				try {
					publicKey = new PubKey(prms, keyValue);
				} catch (IllegalArgumentException e) {
					return false;
				}
				return new Verifier(publicKey).verify(signature, h);
			}
		};
	}

	/**
	 * The private value for signing, the public value (CKA_VALUE or, for compound keys, the
	 * compound value) for verifying.
	 */
	private static byte[] publicValue(SoftObject key, boolean privateKey) throws PKCS11Exception {
		if (privateKey != (key.objectClass() == CKO_PRIVATE_KEY)) {
			throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
		}
		byte[] value = key.getBytes(CKA_VALUE);
		if (!privateKey && key.getBytes(CKA_COMPOUND_VALUE) != null) {
			value = key.getBytes(CKA_COMPOUND_VALUE);
		}
		if (value == null) {
			throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
		}
		return value;
	}

	/**
	 * Bign keys name their curve in CKA_EC_PARAMS (the OID, possibly in a wrapper) or take the
	 * token's curve (DER NULL or no value); only bign-curve256v1 is served. The Bds substitutes
	 * use that curve whatever their CKA_PK_PARAMS say.
	 */
	private static Prms prms(SoftObject key) throws PKCS11Exception {
		byte[] ecParams = key.getBytes(CKA_EC_PARAMS);
		if (key.keyType() == CKK_BIGN && ecParams != null && !Arrays.equals(ecParams, new byte[] { 0x05, 0x00 })
				&& !endsWith(ecParams, CURVE256V1_OID)) {
			throw new PKCS11Exception(CKR_DOMAIN_PARAMS_INVALID);
		}
		return CURVE256V1;
	}

	private static boolean endsWith(byte[] value, byte[] end) {
		return value.length >= end.length
				&& Arrays.equals(Arrays.copyOfRange(value, value.length - end.length, value.length), end);
	}

	/** HMAC (RFC 2104) over belt-hash, whose block is 32 bytes. */
	static byte[] hmacBelt(byte[] key, byte[] data) {
		byte[] k = key.length > 32 ? beltHash(key) : key;
		byte[] inner = new byte[32];
		byte[] outer = new byte[32];
		for (int i = 0; i < 32; i++) {
			byte b = i < k.length ? k[i] : 0;
			inner[i] = (byte) (b ^ 0x36);
			outer[i] = (byte) (b ^ 0x5C);
		}
		return beltHash(outer, beltHash(inner, data));
	}

	// ******************************************************************************************
	// key and key pair generation
	// ******************************************************************************************

	static Map<Long, Object> generateKey(CK_MECHANISM mechanism, Map<Long, Object> template, SecureRandom random)
			throws PKCS11Exception {
		long m = SoftObject.type(mechanism.mechanism);
		long keyType;
		int length = 32;
		if (m == CKM_BELT_KEY_GEN) {
			keyType = CKK_BELT;
			Object valueLen = template.get(CKA_VALUE_LEN);
			if (valueLen instanceof Long) {
				length = (int) (long) (Long) valueLen;
				if (length != 16 && length != 24 && length != 32) {
					throw new PKCS11Exception(CKR_TEMPLATE_INCONSISTENT);
				}
			}
		} else if (m == CKM_GOST_28147_89_KEY_GEN) {
			keyType = template.get(CKA_KEY_TYPE) instanceof Long ? (Long) template.get(CKA_KEY_TYPE)
					: CKK_GOST_28147_89;
		} else if (m == CKM_GENERIC_SECRET_KEY_GEN) {
			keyType = CKK_GENERIC_SECRET;
			Object valueLen = template.get(CKA_VALUE_LEN);
			if (!(valueLen instanceof Long)) {
				throw new PKCS11Exception(CKR_TEMPLATE_INCOMPLETE);
			}
			length = (int) (long) (Long) valueLen;
		} else {
			throw new PKCS11Exception(CKR_MECHANISM_INVALID);
		}
		checkClass(template, CKO_SECRET_KEY, keyType);
		byte[] value = new byte[length];
		random.nextBytes(value);
		Map<Long, Object> result = new HashMap<>();
		result.put(CKA_CLASS, CKO_SECRET_KEY);
		result.put(CKA_KEY_TYPE, keyType);
		result.put(CKA_VALUE, value);
		return result;
	}

	private static void checkClass(Map<Long, Object> template, long objectClass, long keyType) throws PKCS11Exception {
		Object c = template.get(CKA_CLASS);
		Object t = template.get(CKA_KEY_TYPE);
		if ((c != null && !c.equals(objectClass)) || (t != null && !t.equals(keyType))) {
			throw new PKCS11Exception(CKR_TEMPLATE_INCONSISTENT);
		}
	}

	static void generateKeyPair(CK_MECHANISM mechanism, Map<Long, Object> publicKey, Map<Long, Object> privateKey,
			SecureRandom random) throws PKCS11Exception {
		long m = SoftObject.type(mechanism.mechanism);
		long keyType;
		if (m == CKM_BIGN_KEY_PAIR_GEN) {
			keyType = CKK_BIGN;
		} else if (m == CKM_BDS_KEY_PAIR_GEN) {
			keyType = CKK_BDS;
		} else if (m == CKM_BDS_WITH_HASH_KEY_PAIR_GEN) {
			keyType = CKK_BDS_WITH_HASH;
		} else if (m == CKM_COMPOUND_BDS_WITH_HASH_KEY_PAIR_GEN) {
			keyType = CKK_COMPOUND_BDS_WITH_HASH;
		} else if (m == CKM_COMPOUND_BDS_KEY_PAIR_GEN) {
			keyType = CKK_COMPOUND_BDS;
		} else if (m == CKM_BDH_KEY_PAIR_GEN) {
			keyType = CKK_BDH;
		} else {
			throw new PKCS11Exception(CKR_MECHANISM_INVALID);
		}
		checkClass(publicKey, CKO_PUBLIC_KEY, keyType);
		checkClass(privateKey, CKO_PRIVATE_KEY, keyType);
		// The private key takes the domain parameters of the public key template.
		for (long type : new long[] { CKA_EC_PARAMS, CKA_PK_PARAMS, CKA_PRIME, CKA_BASE }) {
			if (publicKey.containsKey(type)) {
				privateKey.putIfAbsent(type, SoftObject.copy(publicKey.get(type)));
			}
		}
		byte[] publicValue;
		byte[] privateValue;
		if (keyType == CKK_BDH && publicKey.get(CKA_PRIME) instanceof byte[] && publicKey.get(CKA_BASE) instanceof byte[]) {
			BigInteger p = new BigInteger(1, (byte[]) publicKey.get(CKA_PRIME));
			BigInteger g = new BigInteger(1, (byte[]) publicKey.get(CKA_BASE));
			if (p.bitLength() < 16 || g.compareTo(BigInteger.ONE) <= 0 || g.compareTo(p) >= 0) {
				throw new PKCS11Exception(CKR_DOMAIN_PARAMS_INVALID);
			}
			BigInteger x;
			do {
				x = new BigInteger(p.bitLength() - 1, random);
			} while (x.compareTo(BigInteger.ONE) <= 0);
			privateValue = unsigned(x, (p.bitLength() + 7) / 8);
			publicValue = unsigned(g.modPow(x, p), (p.bitLength() + 7) / 8);
		} else {
			Prms prms = CURVE256V1;
			if (keyType == CKK_BIGN) {
				SoftObject probe = new SoftObject(0, 0);
				probe.attributes.putAll(publicKey);
				probe.attributes.put(CKA_KEY_TYPE, keyType);
				prms = prms(probe);
			}
			KeyPair keyPair;
			byte[] d = new byte[prms.getPrvKeySize()];
			do {
				random.nextBytes(d);
				keyPair = new KeyPairGenerator(prms).generateKeyPair(d);
			} while (keyPair == null);
			privateValue = keyPair.getPrivate().getLeBytes();
			publicValue = keyPair.getPublic().getLeBytes();
		}
		publicKey.put(CKA_CLASS, CKO_PUBLIC_KEY);
		publicKey.put(CKA_KEY_TYPE, keyType);
		publicKey.put(CKA_VALUE, publicValue);
		if (keyType == CKK_COMPOUND_BDS || keyType == CKK_COMPOUND_BDS_WITH_HASH) {
			publicKey.put(CKA_COMPOUND_VALUE, publicValue.clone());
		}
		privateKey.put(CKA_CLASS, CKO_PRIVATE_KEY);
		privateKey.put(CKA_KEY_TYPE, keyType);
		privateKey.put(CKA_VALUE, privateValue);
	}

	private static byte[] unsigned(BigInteger value, int length) {
		byte[] bytes = value.toByteArray();
		byte[] result = new byte[length];
		int n = Math.min(bytes.length, length);
		System.arraycopy(bytes, bytes.length - n, result, length - n, n);
		return result;
	}

	// ******************************************************************************************
	// derivation
	// ******************************************************************************************

	/**
	 * BDH agreement of the base private key with the other party's public value (the mechanism
	 * parameter); the new secret key's value is belt-hash of the shared value, repeated with a
	 * counter for longer keys.
	 */
	static Map<Long, Object> derive(CK_MECHANISM mechanism, SoftObject baseKey, Map<Long, Object> template)
			throws PKCS11Exception {
		long m = SoftObject.type(mechanism.mechanism);
		if (m == CKM_OLD_BDH_PUBLIC_DERIVE) {
			return derivePublic(baseKey);
		}
		if (m == CKM_AVTLS_KEY_AND_MAC_DERIVE) {
			return deriveKeyMaterial(baseKey, parameter(mechanism));
		}
		if (m != CKM_BDH_NOAUTH && m != CKM_BDH_ONESIDE && m != CKM_AVTLS_BDH_MASTER_KEY_DERIVE
				&& m != CKM_OLD_BDH_DERIVE) {
			throw new PKCS11Exception(CKR_MECHANISM_INVALID);
		}
		// Side A of the one-way agreement derives from side B's public key.
		boolean sideA = m == CKM_BDH_ONESIDE && baseKey.objectClass() == CKO_PUBLIC_KEY;
		if (!sideA && baseKey.objectClass() != CKO_PRIVATE_KEY || !isBdh(baseKey.keyType()) && !isBignFamily(baseKey.keyType())) {
			throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
		}
		Object param = parameter(mechanism);
		if (!(param instanceof byte[])) {
			throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
		}
		byte[] shared = sideA ? agreeSideA(baseKey, (byte[]) param) : agree(baseKey, (byte[]) param);
		Object keyType = template.get(CKA_KEY_TYPE);
		if (!(keyType instanceof Long)) {
			throw new PKCS11Exception(CKR_TEMPLATE_INCOMPLETE);
		}
		int length = 32;
		if (template.get(CKA_VALUE_LEN) instanceof Long) {
			length = (int) (long) (Long) template.get(CKA_VALUE_LEN);
		} else if (m == CKM_AVTLS_BDH_MASTER_KEY_DERIVE) {
			length = 48;
		}
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (int counter = 1; value.size() < length; counter++) {
			byte[] h = beltHash(shared, ByteBuffer.allocate(4).putInt(counter).array());
			value.write(h, 0, h.length);
		}
		Map<Long, Object> result = new HashMap<>();
		result.put(CKA_CLASS, CKO_SECRET_KEY);
		result.put(CKA_VALUE, Arrays.copyOf(value.toByteArray(), length));
		return result;
	}

	/**
	 * TLS key material: the TLS 1.2 key expansion of the master secret with HMAC over belt-hash
	 * (P_hash of RFC 5246), 64 bytes.
	 */
	private static Map<Long, Object> deriveKeyMaterial(SoftObject masterSecret, Object randoms) throws PKCS11Exception {
		if (masterSecret.objectClass() != CKO_SECRET_KEY) {
			throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
		}
		if (!(randoms instanceof byte[]) || ((byte[]) randoms).length != 64) {
			throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
		}
		byte[] secret = value(masterSecret);
		byte[] clientRandom = Arrays.copyOf((byte[]) randoms, 32);
		byte[] serverRandom = Arrays.copyOfRange((byte[]) randoms, 32, 64);
		byte[] seed = concat(concat("key expansion".getBytes(StandardCharsets.US_ASCII), serverRandom), clientRandom);
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (byte[] a = hmacBelt(secret, seed); value.size() < 64; a = hmacBelt(secret, a)) {
			byte[] block = hmacBelt(secret, concat(a, seed));
			value.write(block, 0, block.length);
		}
		Map<Long, Object> result = new HashMap<>();
		result.put(CKA_CLASS, CKO_SECRET_KEY);
		result.put(CKA_VALUE, Arrays.copyOf(value.toByteArray(), 64));
		return result;
	}

	/**
	 * Side A of the one-way agreement: an ephemeral key pair with the domain of side B's public
	 * key; its public value VA goes into the mechanism parameter, which the caller sends to side B.
	 */
	private static byte[] agreeSideA(SoftObject publicKey, byte[] va) throws PKCS11Exception {
		Map<Long, Object> ephemeralPublic = new HashMap<>();
		Map<Long, Object> ephemeralPrivate = new HashMap<>();
		for (long type : new long[] { CKA_PRIME, CKA_BASE }) {
			if (publicKey.get(type) != null) {
				ephemeralPublic.put(type, publicKey.get(type));
			}
		}
		CK_MECHANISM generate = new CK_MECHANISM();
		generate.mechanism = CKM_BDH_KEY_PAIR_GEN;
		generateKeyPair(generate, ephemeralPublic, ephemeralPrivate, new SecureRandom());
		byte[] value = (byte[]) ephemeralPublic.get(CKA_VALUE);
		if (value.length != va.length) {
			throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
		}
		System.arraycopy(value, 0, va, 0, va.length);
		SoftObject ephemeral = new SoftObject(0, 0);
		ephemeral.attributes.putAll(ephemeralPrivate);
		return agree(ephemeral, publicValue(publicKey, false));
	}

	/**
	 * The older public key derivation: the public value of a BDH private key, with its domain
	 * attributes.
	 */
	private static Map<Long, Object> derivePublic(SoftObject privateKey) throws PKCS11Exception {
		if (privateKey.objectClass() != CKO_PRIVATE_KEY || !isBdh(privateKey.keyType())) {
			throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
		}
		byte[] x = value(privateKey);
		BigInteger[] pg = domain(privateKey);
		Map<Long, Object> result = new HashMap<>();
		if (pg != null) {
			boolean le = privateKey.getBytes(CKA_PRIME) == null;
			result.put(CKA_VALUE, encode(pg[1].modPow(decode(x, le), pg[0]), (pg[0].bitLength() + 7) / 8, le));
		} else {
			KeyPair keyPair = new KeyPairGenerator(CURVE256V1).generateKeyPair(x);
			if (keyPair == null) {
				throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
			}
			result.put(CKA_VALUE, keyPair.getPublic().getLeBytes());
		}
		for (Map.Entry<Long, Object> entry : privateKey.attributes.entrySet()) {
			long type = entry.getKey();
			if (type == CKA_PRIME || type == CKA_BASE || type == CKA_PK_PARAMS || (type >= 0x8E000013L && type <= 0x8E000016L)) {
				result.put(type, SoftObject.copy(entry.getValue()));
			}
		}
		result.put(CKA_CLASS, CKO_PUBLIC_KEY);
		result.put(CKA_KEY_TYPE, privateKey.keyType());
		return result;
	}

	/**
	 * P and G of a BDH key given as CKA_PRIME and CKA_BASE (big-endian) or as the older
	 * attributes (little-endian); null for a key on the curve.
	 */
	private static BigInteger[] domain(SoftObject key) {
		if (key.getBytes(CKA_PRIME) != null && key.getBytes(CKA_BASE) != null) {
			return new BigInteger[] { decode(key.getBytes(CKA_PRIME), false), decode(key.getBytes(CKA_BASE), false) };
		}
		if (key.getBytes(CKA_OLD_BDH_P) != null && key.getBytes(CKA_OLD_BDH_G) != null) {
			return new BigInteger[] { decode(key.getBytes(CKA_OLD_BDH_P), true), decode(key.getBytes(CKA_OLD_BDH_G), true) };
		}
		return null;
	}

	private static BigInteger decode(byte[] value, boolean littleEndian) {
		return new BigInteger(1, littleEndian ? reverse(value) : value);
	}

	private static byte[] encode(BigInteger value, int length, boolean littleEndian) {
		byte[] bytes = unsigned(value, length);
		return littleEndian ? reverse(bytes) : bytes;
	}

	private static byte[] reverse(byte[] value) {
		byte[] result = new byte[value.length];
		for (int i = 0; i < value.length; i++) {
			result[i] = value[value.length - 1 - i];
		}
		return result;
	}

	private static byte[] agree(SoftObject privateKey, byte[] otherValue) throws PKCS11Exception {
		byte[] x = privateKey.getBytes(CKA_VALUE);
		BigInteger[] pg = domain(privateKey);
		if (pg != null) {
			boolean le = privateKey.getBytes(CKA_PRIME) == null;
			BigInteger p = pg[0];
			BigInteger y = decode(otherValue, le);
			if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
				throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
			}
			return encode(y.modPow(decode(x, le), p), (p.bitLength() + 7) / 8, le);
		}
		PubKey other;
		try {
			other = new PubKey(CURVE256V1, otherValue);
		} catch (IllegalArgumentException e) {
			throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
		}
		return other.getValue().multiply(new AvmBig(x)).getX().toLeBytes(32);
	}

	// ******************************************************************************************
	// wrapping
	// ******************************************************************************************

	static byte[] wrap(CK_MECHANISM mechanism, SoftObject wrappingKey, SoftObject key, SecureRandom random)
			throws PKCS11Exception {
		long m = SoftObject.type(mechanism.mechanism);
		byte[] value = key.getBytes(CKA_VALUE);
		if (value == null) {
			throw new PKCS11Exception(CKR_KEY_NOT_WRAPPABLE);
		}
		if (m == CKM_BEL_PRIVATE_KEY_WRAP) {
			BelPrivateKeyWrapParams params = passwordParams(mechanism);
			BelPrivateKeyWrapEncrParams encr = params.getEncrParams();
			if (encr == null || key.objectClass() != CKO_PRIVATE_KEY) {
				throw new PKCS11Exception(encr == null ? CKR_MECHANISM_PARAM_INVALID : CKR_KEY_NOT_WRAPPABLE);
			}
			byte[] salt = encr.getSalt();
			int iterations = (int) encr.getIterations();
			// the key type travels with the wrapped key, as the key algorithm does in PKCS#8
			byte[] header = ByteBuffer.allocate(1 + salt.length + 4 + 8).put((byte) salt.length).put(salt)
					.putInt(iterations).putLong(key.keyType()).array();
			byte[] wrapped = beltWrap(passwordKey(params.getPassword(), salt, iterations), new byte[16], value);
			return concat(header, wrapped);
		}
		if (wrappingKey == null) {
			throw new PKCS11Exception(CKR_WRAPPING_KEY_HANDLE_INVALID);
		}
		if (key.objectClass() != CKO_SECRET_KEY) {
			throw new PKCS11Exception(CKR_KEY_NOT_WRAPPABLE);
		}
		if (m == CKM_BELT_KEY_WRAP) {
			return beltWrap(value(requireKey(wrappingKey, CKK_BELT)), header(mechanism), value);
		}
		if (m == CKM_GOST_28147_89_KEY_WRAP) {
			GOST28147WrapEngine engine = new GOST28147WrapEngine();
			engine.init(true, gostWrapParameters(mechanism, requireKey(wrappingKey, CKK_GOST_28147_89, CKK_OLD_GOST_28147_89)));
			if (value.length != 32) {
				throw new PKCS11Exception(CKR_KEY_NOT_WRAPPABLE);
			}
			return engine.wrap(value, 0, value.length);
		}
		if (m == CKM_BDH_KEY_WRAP) {
			if (wrappingKey.objectClass() != CKO_PUBLIC_KEY || !isBdh(wrappingKey.keyType())) {
				throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
			}
			// Substitute: an ephemeral BDH key pair with the recipient's domain parameters, its
			// public value followed by the key under belt-keywrap with the agreed key.
			Map<Long, Object> ephemeralPublic = new HashMap<>();
			Map<Long, Object> ephemeralPrivate = new HashMap<>();
			for (long type : new long[] { CKA_PRIME, CKA_BASE }) {
				if (wrappingKey.get(type) != null) {
					ephemeralPublic.put(type, wrappingKey.get(type));
				}
			}
			CK_MECHANISM generate = new CK_MECHANISM();
			generate.mechanism = CKM_BDH_KEY_PAIR_GEN;
			generateKeyPair(generate, ephemeralPublic, ephemeralPrivate, random);
			SoftObject ephemeral = new SoftObject(0, 0);
			ephemeral.attributes.putAll(ephemeralPrivate);
			byte[] agreed = beltHash(agree(ephemeral, publicValue(wrappingKey, false)));
			return concat((byte[]) ephemeralPublic.get(CKA_VALUE), beltWrap(agreed, header(mechanism), value));
		}
		if (m == CKM_BIGN_KEY_WRAP) {
			if (wrappingKey.objectClass() != CKO_PUBLIC_KEY || !isBignFamily(wrappingKey.keyType())) {
				throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
			}
			KeyWrap keyWrap = new KeyWrap(prms(wrappingKey));
			keyWrap.init(publicValue(wrappingKey, false), header(mechanism));
			byte[] k = new byte[32];
			byte[] result;
			do {
				random.nextBytes(k);
				result = keyWrap.Wrap(k, value);
			} while (result == null);
			return result;
		}
		CipherOp cipher = cipher(mechanism, wrappingKey, true);
		byte[] head = cipher.update(value);
		return concat(head, cipher.doFinal());
	}

	static Map<Long, Object> unwrap(CK_MECHANISM mechanism, SoftObject unwrappingKey, byte[] wrapped,
			Map<Long, Object> template) throws PKCS11Exception {
		long m = SoftObject.type(mechanism.mechanism);
		byte[] value;
		if (m == CKM_BEL_PRIVATE_KEY_WRAP) {
			BelPrivateKeyWrapParams params = passwordParams(mechanism);
			int saltLength = wrapped.length > 0 ? wrapped[0] & 0xFF : 0;
			if (wrapped.length < 1 + saltLength + 4 + 8 + 32) {
				throw new PKCS11Exception(CKR_WRAPPED_KEY_INVALID);
			}
			ByteBuffer in = ByteBuffer.wrap(wrapped);
			in.get();
			byte[] salt = new byte[saltLength];
			in.get(salt);
			int iterations = in.getInt();
			long keyType = in.getLong();
			byte[] body = Arrays.copyOfRange(wrapped, in.position(), wrapped.length);
			Map<Long, Object> result = new HashMap<>();
			result.put(CKA_CLASS, CKO_PRIVATE_KEY);
			result.put(CKA_KEY_TYPE, keyType);
			result.put(CKA_VALUE, beltUnwrap(passwordKey(params.getPassword(), salt, iterations), new byte[16], body));
			return result;
		} else {
			if (unwrappingKey == null) {
				throw new PKCS11Exception(CKR_UNWRAPPING_KEY_HANDLE_INVALID);
			}
			if (m == CKM_BELT_KEY_WRAP) {
				value = beltUnwrap(value(requireKey(unwrappingKey, CKK_BELT)), header(mechanism), wrapped);
			} else if (m == CKM_GOST_28147_89_KEY_WRAP) {
				GOST28147WrapEngine engine = new GOST28147WrapEngine();
				engine.init(false, gostWrapParameters(mechanism,
						requireKey(unwrappingKey, CKK_GOST_28147_89, CKK_OLD_GOST_28147_89)));
				try {
					value = engine.unwrap(wrapped, 0, wrapped.length);
				} catch (InvalidCipherTextException | RuntimeException e) {
					throw new PKCS11Exception(CKR_WRAPPED_KEY_INVALID);
				}
			} else if (m == CKM_BDH_KEY_WRAP) {
				if (unwrappingKey.objectClass() != CKO_PRIVATE_KEY || !isBdh(unwrappingKey.keyType())) {
					throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
				}
				byte[] prime = unwrappingKey.getBytes(CKA_PRIME);
				int split = prime != null ? (new BigInteger(1, prime).bitLength() + 7) / 8 : CURVE256V1.getPubKeySize();
				if (wrapped.length < split + 32) {
					throw new PKCS11Exception(CKR_WRAPPED_KEY_INVALID);
				}
				byte[] agreed = beltHash(agree(unwrappingKey, Arrays.copyOf(wrapped, split)));
				value = beltUnwrap(agreed, header(mechanism), Arrays.copyOfRange(wrapped, split, wrapped.length));
			} else if (m == CKM_BIGN_KEY_WRAP) {
				if (unwrappingKey.objectClass() != CKO_PRIVATE_KEY || !isBignFamily(unwrappingKey.keyType())) {
					throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
				}
				KeyUnWrap keyUnWrap = new KeyUnWrap(prms(unwrappingKey));
				keyUnWrap.init(unwrappingKey.getBytes(CKA_VALUE), header(mechanism));
				value = keyUnWrap.UnWrap(wrapped);
				if (value == null) {
					throw new PKCS11Exception(CKR_WRAPPED_KEY_INVALID);
				}
			} else {
				CipherOp cipher = cipher(mechanism, unwrappingKey, false);
				try {
					value = concat(cipher.update(wrapped), cipher.doFinal());
				} catch (PKCS11Exception e) {
					throw new PKCS11Exception(CKR_WRAPPED_KEY_INVALID);
				}
			}
		}
		if (!(template.get(CKA_CLASS) instanceof Long) || !(template.get(CKA_KEY_TYPE) instanceof Long)) {
			throw new PKCS11Exception(CKR_TEMPLATE_INCOMPLETE);
		}
		Map<Long, Object> result = new HashMap<>();
		result.put(CKA_VALUE, value);
		return result;
	}

	/** GOST 28147-89 key wrap (RFC 4357) with the 8-byte UKM of the parameter, zeros without one. */
	private static ParametersWithUKM gostWrapParameters(CK_MECHANISM mechanism, SoftObject key) throws PKCS11Exception {
		byte[] ukm = mechanism.pParameter == null ? new byte[8] : iv(mechanism, 8);
		return new ParametersWithUKM(new KeyParameter(value(key)), ukm);
	}

	private static BelPrivateKeyWrapParams passwordParams(CK_MECHANISM mechanism) throws PKCS11Exception {
		if (!(mechanism.pParameter instanceof BelPrivateKeyWrapParams)) {
			throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
		}
		return (BelPrivateKeyWrapParams) mechanism.pParameter;
	}

	/** The 16-byte header of a key wrap: the mechanism parameter, or zeros without one. */
	private static byte[] header(CK_MECHANISM mechanism) throws PKCS11Exception {
		return mechanism.pParameter == null ? new byte[16] : iv(mechanism, 16);
	}

	/** PBKDF2 (RFC 8018) with HMAC over belt-hash, 32 bytes. */
	private static byte[] passwordKey(byte[] password, byte[] salt, int iterations) throws PKCS11Exception {
		if (iterations < 1) {
			throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
		}
		byte[] u = hmacBelt(password, concat(salt, new byte[] { 0, 0, 0, 1 }));
		byte[] result = u.clone();
		for (int i = 1; i < iterations; i++) {
			u = hmacBelt(password, u);
			for (int j = 0; j < result.length; j++) {
				result[j] ^= u[j];
			}
		}
		return result;
	}

	private static byte[] beltWrap(byte[] key, byte[] header, byte[] value) throws PKCS11Exception {
		if (value.length < 16) {
			throw new PKCS11Exception(CKR_KEY_SIZE_RANGE);
		}
		BeltKeyWrap keyWrap = new BeltKeyWrap();
		keyWrap.init(new BeltKey(key), header);
		byte[] result = new byte[value.length + 16];
		keyWrap.WrapTo(value, null, result, 0);
		keyWrap.clean();
		return result;
	}

	private static byte[] beltUnwrap(byte[] key, byte[] header, byte[] wrapped) throws PKCS11Exception {
		if (wrapped.length < 32) {
			throw new PKCS11Exception(CKR_WRAPPED_KEY_INVALID);
		}
		BeltKeyUnWrap keyUnWrap = new BeltKeyUnWrap();
		keyUnWrap.init(new BeltKey(key), header);
		byte[] result = new byte[wrapped.length - 16];
		boolean ok = keyUnWrap.UnWrapTo(wrapped, 0, wrapped.length, result, 0);
		keyUnWrap.clean();
		if (!ok) {
			throw new PKCS11Exception(CKR_WRAPPED_KEY_INVALID);
		}
		return result;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
