package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Pkcs11TokenInfo;

import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;

/**
 * Token information of one slot of a PKCS#11 library.
 */
public class PKCS11TokenInfoImpl implements Pkcs11TokenInfo {

	private final String libraryPath;

	private final long slotId;

	private final CK_TOKEN_INFO info;

	public PKCS11TokenInfoImpl(String libraryPath, long slotId, CK_TOKEN_INFO info) {
		this.libraryPath = libraryPath;
		this.slotId = slotId;
		this.info = info;
	}

	/**
	 * The label without its blank padding.
	 */
	public String getLabel() {
		return info.label == null ? null : new String(info.label).trim();
	}

	public char[] getSerialNumber() {
		return info.serialNumber;
	}

	/**
	 * Tokens without a limit report 0 (CK_EFFECTIVELY_INFINITE) or -1 (CK_UNAVAILABLE_INFORMATION);
	 * both give {@link Pkcs11VirtualToken#DEFAULT_MAX_RW_SESSIONS_COUNT}.
	 */
	public long getMaxRwSessionCount() {
		long count = info.ulMaxRwSessionCount;
		if (count == 0 || count == -1) {
			return Pkcs11VirtualToken.DEFAULT_MAX_RW_SESSIONS_COUNT;
		}
		return count;
	}

	@Override
	public String toString() {
		return "Pkcs11TokenInfo: library=" + libraryPath + ", slot=" + slotId + ", label=" + getLabel();
	}
}
