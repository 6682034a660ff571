package iaik.pkcs.pkcs11.wrapper;

/**
 * Stand-in for the wrapper's CK_SESSION_INFO structure (vendor JNI wrapper, not available here):
 * the session state (CKS_*).
 */
public class CK_SESSION_INFO {

	public long state;
}
