package by.peltelin.crypto.provider;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * AvTLS master secret parameters: own ephemeral BDH private key and the other side's public value.
 */
public class AvTLSMasterSecretParameterSpec implements AlgorithmParameterSpec {

	private final PrivateKey privateKey;

	private final PublicKey publicV;

	public AvTLSMasterSecretParameterSpec(PrivateKey privateKey, PublicKey publicV) {
		this.privateKey = privateKey;
		this.publicV = publicV;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public PublicKey getPublicV() {
		return publicV;
	}
}
