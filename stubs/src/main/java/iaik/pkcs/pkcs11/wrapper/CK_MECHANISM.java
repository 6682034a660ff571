package iaik.pkcs.pkcs11.wrapper;

/**
 * Stand-in for the wrapper's CK_MECHANISM structure (vendor JNI wrapper, not available here): a
 * mechanism number and its parameter, a byte[] or the object a
 * {@link iaik.pkcs.pkcs11.parameters.Parameters} returns.
 */
public class CK_MECHANISM {

	public long mechanism;

	public Object pParameter;
}
