package by.peltelin.stub.fiscaltoken;

import by.peltelin.crypto.avcj.belt.BeltCTR;
import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltMac;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in token's side of secure messaging: {@code IV[16] | belt-ctr(data) | belt-mac[8]} over
 * IV and ciphertext, with the encryption and MAC keys of the login.
 */
class SoftTokenSecureMessage {

	private static final int IV_LEN = 16;
	private static final int MAC_LEN = 8;

	private final BeltCTR ctr = new BeltCTR();
	private final BeltMac mac = new BeltMac();
	private final SecureRandom random;

	SoftTokenSecureMessage(byte[] encKey, byte[] macKey, SecureRandom random) {
		ctr.init(new BeltKey(encKey));
		mac.init(new BeltKey(macKey));
		this.random = random;
	}

	byte[] wrap(byte[] data) {
		byte[] out = new byte[IV_LEN + data.length + MAC_LEN];
		byte[] iv = new byte[IV_LEN];
		random.nextBytes(iv);
		System.arraycopy(iv, 0, out, 0, IV_LEN);
		System.arraycopy(data, 0, out, IV_LEN, data.length);
		ctr.reset(iv);
		ctr.update(out, IV_LEN, data.length);
		mac.reset();
		mac.update(out, 0, IV_LEN + data.length);
		mac.hmacCopy(out, IV_LEN + data.length);
		return out;
	}

	/**
	 * Null when the message is too short or its MAC does not match.
	 */
	byte[] unwrap(byte[] message) {
		if (message.length < IV_LEN + MAC_LEN) {
			return null;
		}
		mac.reset();
		mac.update(message, 0, message.length - MAC_LEN);
		if (!mac.hmacEquals(message, message.length - MAC_LEN)) {
			return null;
		}
		byte[] data = Arrays.copyOfRange(message, IV_LEN, message.length - MAC_LEN);
		ctr.reset(message, 0);
		ctr.update(data, 0, data.length);
		return data;
	}

}
