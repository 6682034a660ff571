package by.peltelin.crypto.pkcs11.provider.bign;

import iaik.pkcs.pkcs11.parameters.GOST_28147_89Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * GOST 28147-89 in counter (gamma) mode on the PKCS#11 token; the IV comes from the parameter spec.
 */
public class CipherGOST_28147_89_CTR extends CipherGOST_28147_89 {

	@Override
	protected int getMechanism() {
		return CKM_GOST_28147_89_CTR;
	}

	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if (isEncryptMode() || isDecryptMode()) {
			setCipherParameter(new GOST_28147_89Parameters(CipherBelT.initVector(spec, 8, isEncryptMode())));
		}
	}
}
