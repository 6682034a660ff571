package iaik.pkcs.pkcs11.parameters;

/**
 * Stand-in for the vendor wrapper's one-sided BDH parameters (vendor JNI wrapper, not available
 * here): the other party's public value VA. The mechanism parameter handed to the token is a copy
 * of it.
 */
public class BDHOnewayParameters implements Parameters {

	private final byte[] va;

	public BDHOnewayParameters(byte[] va) {
		this.va = va.clone();
	}

	@Override
	public Object getPKCS11ParamsObject() {
		return va.clone();
	}
}
