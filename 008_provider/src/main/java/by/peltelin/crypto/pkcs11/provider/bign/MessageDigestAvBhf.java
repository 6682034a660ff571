package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.MessageDigestAbstr;
import by.peltelin.crypto.provider.MessageDigestParameterBhf;
import by.peltelin.crypto.provider.MessageDigestParameterSpec;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;

import java.security.InvalidAlgorithmParameterException;

/**
 * Bhf under the vendor OID computed on the token. A {@link MessageDigestParameterBhf} gives the initial vector, which
 * goes to the token as mechanism parameter.
 */
public class MessageDigestAvBhf extends MessageDigestAbstr implements BignExtensions, Pkcs11MessageDigestIntf, Pkcs11SlotIntf {

	private static final String ALGORITHM_NAME = "AvBhf";

	public MessageDigestAvBhf() {
		super(ALGORITHM_NAME);
	}

	/**
	 * Null goes back to the token's default initial vector; only Bhf parameters are accepted.
	 */
	public synchronized void setParameter(MessageDigestParameterSpec param) throws InvalidAlgorithmParameterException {
		if (param == null) {
			setParameterInner(null);
		} else if (param instanceof MessageDigestParameterBhf) {
			byte[] iv = ((MessageDigestParameterBhf) param).getIV();
			setParameterInner(iv != null ? new InitializationVectorParameters(iv.clone()) : null);
		} else {
			throw new InvalidAlgorithmParameterException("Only Bhf parameters are supported.");
		}
	}

	public long getMechanism() {
		return CKM_BHF;
	}
}
