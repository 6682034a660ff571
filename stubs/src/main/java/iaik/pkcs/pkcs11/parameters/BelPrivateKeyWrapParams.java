package iaik.pkcs.pkcs11.parameters;

/**
 * Stand-in for the vendor wrapper's password-based private key wrap parameters (vendor JNI
 * wrapper, not available here): the password and, for wrapping, the encryption parameters;
 * unwrapping takes them from the wrapped key, so they are null there. The mechanism parameter
 * handed to the token is a snapshot of the current values, itself a BelPrivateKeyWrapParams.
 */
public class BelPrivateKeyWrapParams implements Parameters {

	private final byte[] password;
	private BelPrivateKeyWrapEncrParams encrParams;

	public BelPrivateKeyWrapParams(byte[] password, BelPrivateKeyWrapEncrParams encrParams) {
		this.password = password.clone();
		this.encrParams = encrParams;
	}

	public void setEncrParams(BelPrivateKeyWrapEncrParams encrParams) {
		this.encrParams = encrParams;
	}

	public BelPrivateKeyWrapEncrParams getEncrParams() {
		return encrParams;
	}

	public byte[] getPassword() {
		return password.clone();
	}

	@Override
	public Object getPKCS11ParamsObject() {
		return new BelPrivateKeyWrapParams(password, encrParams);
	}
}
