package by.peltelin.crypto.pkcs11.provider.bign;

import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * BelT in CTR mode on the PKCS#11 token; the IV comes from the parameter spec.
 */
public class CipherBelTCTR extends CipherBelT {

	@Override
	protected int getMechanism() {
		return CKM_BELT_CTR;
	}

	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if (isEncryptMode() || isDecryptMode()) {
			setCipherParameter(new InitializationVectorParameters(initVector(spec, 16, isEncryptMode())));
		}
	}
}
