package by.peltelin.crypto.provider;

/**
 * Parameter that carries caller entropy for the token random generator.
 */
public interface Entropy {

	public byte[] getEntropy();

	public void setEntropy(byte[] entropy);
}
