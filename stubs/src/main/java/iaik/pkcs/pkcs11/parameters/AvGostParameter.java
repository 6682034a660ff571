package iaik.pkcs.pkcs11.parameters;

/**
 * Stand-in for the vendor wrapper's older GOST 28147-89 parameter (vendor JNI wrapper, not
 * available here): the DER-encoded OID of the S-box (parameter set) for ECB and MAC. The
 * mechanism parameter handed to the token is a copy of that encoding.
 */
public class AvGostParameter implements Parameters {

	private final byte[] paramSetOid;

	public AvGostParameter(byte[] paramSetOid) {
		this.paramSetOid = paramSetOid.clone();
	}

	@Override
	public Object getPKCS11ParamsObject() {
		return paramSetOid.clone();
	}
}
