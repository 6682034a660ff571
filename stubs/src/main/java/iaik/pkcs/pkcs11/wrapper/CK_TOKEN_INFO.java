package iaik.pkcs.pkcs11.wrapper;

/**
 * Stand-in for the wrapper's CK_TOKEN_INFO structure (vendor JNI wrapper, not available here).
 * Label (32) and serial number (16) are blank-padded like the PKCS#11 fields.
 */
public class CK_TOKEN_INFO {

	public char[] label;

	public char[] serialNumber;

	public long ulMaxRwSessionCount;

	@Override
	public String toString() {
		return "label: " + new String(label).trim() + ", serialNumber: " + new String(serialNumber).trim()
				+ ", ulMaxRwSessionCount: " + ulMaxRwSessionCount;
	}
}
