package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Marks the secret key generation parameters the providers accept.
 */
public interface KeyGenParameterSpec extends AlgorithmParameterSpec {
}
