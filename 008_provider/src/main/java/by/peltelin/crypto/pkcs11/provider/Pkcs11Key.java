package by.peltelin.crypto.pkcs11.provider;

/**
 * Key that lives on a token.
 */
public interface Pkcs11Key {

	public long getCkKeyType();

	public long getCkClass();

	/**
	 * Template that finds the key on its token.
	 */
	public TemplateBuilder getCkTemplate();
}
