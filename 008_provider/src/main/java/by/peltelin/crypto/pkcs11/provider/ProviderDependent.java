package by.peltelin.crypto.pkcs11.provider;

/**
 * Service whose token comes from the provider instance that registered it.
 */
public interface ProviderDependent {

	public PeltelinProvider getProvider();
}
