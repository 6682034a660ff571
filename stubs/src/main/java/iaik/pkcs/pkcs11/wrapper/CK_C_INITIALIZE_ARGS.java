package iaik.pkcs.pkcs11.wrapper;

/**
 * Stand-in for the wrapper's CK_C_INITIALIZE_ARGS structure (vendor JNI wrapper, not available
 * here). pReserved carries the module's init parameter: properties text ended by a zero byte.
 */
public class CK_C_INITIALIZE_ARGS {

	public long flags;

	public Object pReserved;
}
