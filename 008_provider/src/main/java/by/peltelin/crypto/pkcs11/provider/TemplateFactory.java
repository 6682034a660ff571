package by.peltelin.crypto.pkcs11.provider;

/**
 * Supplies the attributes a provider's token wants in the templates of an operation, by object
 * class and key type.
 */
public interface TemplateFactory {

	public enum Operation {
		GENERATE
	}

	/**
	 * Appends the attributes registered for the operation, object class and key type to the
	 * given builder; nothing when none are registered.
	 */
	public void getAttributes(Operation operation, long objectClass, int keyType, TemplateBuilder template);
}
