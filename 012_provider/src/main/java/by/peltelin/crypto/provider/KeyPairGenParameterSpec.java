package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Marks the key pair generation parameters the providers accept.
 */
public interface KeyPairGenParameterSpec extends AlgorithmParameterSpec {
}
