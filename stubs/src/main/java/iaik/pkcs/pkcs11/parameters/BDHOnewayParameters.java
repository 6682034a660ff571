package iaik.pkcs.pkcs11.parameters;

/**
 * Stand-in for the vendor wrapper's one-sided BDH parameters (vendor JNI wrapper, not available
 * here): the public value VA, handed to the token as the same array. Side B gives side A's VA;
 * side A gives an empty buffer that the token fills with its ephemeral public value.
 */
public class BDHOnewayParameters implements Parameters {

	private final byte[] va;

	public BDHOnewayParameters(byte[] va) {
		this.va = va;
	}

	@Override
	public Object getPKCS11ParamsObject() {
		return va;
	}
}
