package iaik.pkcs.pkcs11.parameters;

/**
 * Stand-in for the vendor wrapper's GOST 28147-89 mode parameters (vendor JNI wrapper, not
 * available here): the initialisation vector of the CTR and CFB modes. The mechanism parameter
 * handed to the token is a copy of the IV.
 */
public class GOST_28147_89Parameters implements Parameters {

	private final byte[] iv;

	public GOST_28147_89Parameters(byte[] iv) {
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
