package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Marks message digest parameters.
 */
public interface MessageDigestParameterSpec extends AlgorithmParameterSpec {
}
