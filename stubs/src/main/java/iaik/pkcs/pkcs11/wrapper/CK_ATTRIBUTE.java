package iaik.pkcs.pkcs11.wrapper;

/**
 * Stand-in for the wrapper's CK_ATTRIBUTE structure (vendor JNI wrapper, not available here): an
 * attribute type and its value. Values are Boolean, Long or Integer, byte[], String or char[]
 * and java.util.Date; the token returns byte[], Boolean or Long.
 */
public class CK_ATTRIBUTE {

	public long type;

	public Object pValue;
}
