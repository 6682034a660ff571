package iaik.pkcs.pkcs11.parameters;

/**
 * Stand-in for the vendor wrapper's older GOST 28147-89 IV parameter (vendor JNI wrapper, not
 * available here). The mechanism parameter handed to the token is a copy of the IV.
 */
public class AvGostIVParameter implements Parameters {

	private final byte[] iv;

	public AvGostIVParameter(byte[] iv) {
		this.iv = iv.clone();
	}

	public byte[] getIV() {
		return iv.clone();
	}

	@Override
	public Object getPKCS11ParamsObject() {
		return iv.clone();
	}
}
