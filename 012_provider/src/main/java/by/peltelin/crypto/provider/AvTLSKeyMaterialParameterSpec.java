package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * AvTLS key material parameters: the master secret on the token and the client and server
 * random values of the handshake.
 */
public class AvTLSKeyMaterialParameterSpec implements AlgorithmParameterSpec {

	private final SecretKey masterSecret;

	private final byte[] clientRandom;

	private final byte[] serverRandom;

	public AvTLSKeyMaterialParameterSpec(SecretKey masterSecret, byte[] clientRandom, byte[] serverRandom) {
		this.masterSecret = masterSecret;
		this.clientRandom = clientRandom;
		this.serverRandom = serverRandom;
	}

	public SecretKey getMasterSecret() {
		return masterSecret;
	}

	public byte[] getClientRandom() {
		return clientRandom;
	}

	public byte[] getServerRandom() {
		return serverRandom;
	}
}
