package by.peltelin.crypto.provider;

/**
 * Key whose token object can be destroyed.
 */
public interface Destroyable {

	public void destroy();
}
