package by.peltelin.crypto.provider;

import sun.security.util.ObjectIdentifier;

/**
 * GOST 28147-89 cipher parameters: the S-block parameter set OID and an optional initialization
 * vector. Either may be null, then the cipher's defaults apply.
 */
public class CipherParameterGostSBlock extends CipherParameterOID {

	public CipherParameterGostSBlock(ObjectIdentifier sBlock, byte[] iv) {
		super(sBlock, iv);
	}
}
