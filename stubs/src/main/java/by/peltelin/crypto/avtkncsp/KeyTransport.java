package by.peltelin.crypto.avtkncsp;

import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltKeyUnWrap;
import by.peltelin.crypto.avcj.belt.BeltKeyWrap;
import by.peltelin.crypto.avcj.belt.BeltMD;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * Part of the stand-in for the native token library (see {@link TokenLibrary}): opens and seals
 * the encrypted private keys that go in and out of a token. A key comes as an encrypted private
 * key info (a sequence ending in an octet string) or bare; the encrypted part is the password
 * wrap of the software PKCS#11 token that stands in for the vendor modules: salt length, salt,
 * iteration count (4 bytes), key type (8 bytes), and the key under belt-keywrap with a key from
 * PBKDF2 over HMAC with belt-hash.
 */
class KeyTransport {

	private KeyTransport() {
	}

	/**
	 * Checks that the key opens with the password.
	 */
	static void check(byte[] key, byte[] password) throws InvalidPKCS8PasswordException {
		unwrap(encryptedPart(key), password);
	}

	/**
	 * The key sealed again under another password, with the same salt and iteration count.
	 */
	static byte[] reencrypt(byte[] key, byte[] password, byte[] newPassword) throws InvalidTokenStateException {
		try {
			byte[] wrapped = encryptedPart(key);
			byte[] value = unwrap(wrapped, password);
			ByteBuffer in = ByteBuffer.wrap(wrapped);
			byte[] salt = new byte[in.get() & 0xFF];
			in.get(salt);
			int iterations = in.getInt();
			in.getLong();
			int headerLength = in.position();
			BeltKeyWrap keyWrap = new BeltKeyWrap();
			keyWrap.init(new BeltKey(passwordKey(newPassword, salt, iterations)), new byte[16]);
			byte[] result = Arrays.copyOf(wrapped, headerLength + value.length + 16);
			keyWrap.WrapTo(value, null, result, headerLength);
			keyWrap.clean();
			ASN1Sequence sequence = sequence(key);
			if (sequence == null) {
				return result;
			}
			ASN1Encodable[] elements = sequence.toArray();
			elements[elements.length - 1] = new DEROctetString(result);
			return new DERSequence(elements).getEncoded();
		} catch (InvalidPKCS8PasswordException | IOException e) {
			throw new InvalidTokenStateException("stored key is damaged");
		}
	}

	private static byte[] unwrap(byte[] wrapped, byte[] password) throws InvalidPKCS8PasswordException {
		int saltLength = wrapped.length > 0 ? wrapped[0] & 0xFF : 0;
		if (wrapped.length < 1 + saltLength + 4 + 8 + 32) {
			throw new InvalidPKCS8PasswordException("not an encrypted key");
		}
		ByteBuffer in = ByteBuffer.wrap(wrapped);
		in.get();
		byte[] salt = new byte[saltLength];
		in.get(salt);
		int iterations = in.getInt();
		in.getLong();
		if (iterations < 1) {
			throw new InvalidPKCS8PasswordException("not an encrypted key");
		}
		BeltKeyUnWrap keyUnWrap = new BeltKeyUnWrap();
		keyUnWrap.init(new BeltKey(passwordKey(password, salt, iterations)), new byte[16]);
		byte[] value = new byte[wrapped.length - in.position() - 16];
		boolean ok = keyUnWrap.UnWrapTo(wrapped, in.position(), wrapped.length - in.position(), value, 0);
		keyUnWrap.clean();
		if (!ok) {
			throw new InvalidPKCS8PasswordException("wrong transport password");
		}
		return value;
	}

	private static byte[] encryptedPart(byte[] key) {
		ASN1Sequence sequence = sequence(key);
		return sequence == null ? key : ((ASN1OctetString) sequence.getObjectAt(sequence.size() - 1)).getOctets();
	}

	private static ASN1Sequence sequence(byte[] key) {
		try {
			ASN1Primitive primitive = ASN1Primitive.fromByteArray(key);
			if (primitive instanceof ASN1Sequence && ((ASN1Sequence) primitive).size() > 0) {
				ASN1Sequence sequence = (ASN1Sequence) primitive;
				if (sequence.getObjectAt(sequence.size() - 1) instanceof ASN1OctetString) {
					return sequence;
				}
			}
		} catch (IOException | RuntimeException e) {
			// not DER: a bare encrypted key
		}
		return null;
	}

	/** PBKDF2 with HMAC over belt-hash, one 32-byte block. */
	private static byte[] passwordKey(byte[] password, byte[] salt, int iterations) {
		byte[] u = hmac(password, ByteBuffer.allocate(salt.length + 4).put(salt).putInt(1).array());
		byte[] result = u.clone();
		for (int i = 1; i < iterations; i++) {
			u = hmac(password, u);
			for (int j = 0; j < result.length; j++) {
				result[j] ^= u[j];
			}
		}
		return result;
	}

	private static byte[] hmac(byte[] key, byte[] data) {
		byte[] k = key.length > 32 ? hash(key) : key;
		byte[] inner = new byte[32];
		byte[] outer = new byte[32];
		for (int i = 0; i < 32; i++) {
			byte b = i < k.length ? k[i] : 0;
			inner[i] = (byte) (b ^ 0x36);
			outer[i] = (byte) (b ^ 0x5C);
		}
		return hash(outer, hash(inner, data));
	}

	private static byte[] hash(byte[]... parts) {
		BeltMD md = new BeltMD();
		for (byte[] part : parts) {
			md.update(part, 0, part.length);
		}
		return md.getDigest();
	}
}
