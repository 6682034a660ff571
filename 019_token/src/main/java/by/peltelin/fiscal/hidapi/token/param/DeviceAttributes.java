/*
 * Immutable holder of a device's attributes: its version, label, PIN and PUK code lengths with
 * their maxima, and a maximum document size, all set once in the constructor and read back through
 * getters.
 */
package by.peltelin.fiscal.hidapi.token.param;

public class DeviceAttributes {
	private final DeviceVersion deviceVersion;
	private final String label;
	private final int pinCodeLen;
	private final int pukCodeLen;
	private final int pinCodeMaxLen;
	private final int pukCodeMaxLen;
	private final int maxDocumentSize;
	
	public DeviceAttributes(
		DeviceVersion v, 
		String label,
		int pinCodeLen,
		int pukCodeLen,
		int pinCodeMaxLen,
		int pukCodeMaxLen,
		int maxDocumentSize)
	{
		this.deviceVersion = v;
		this.label = label;
		this.pinCodeLen = pinCodeLen;
		this.pukCodeLen = pukCodeLen;
		this.pinCodeMaxLen = pinCodeMaxLen;
		this.pukCodeMaxLen = pukCodeMaxLen;
		this.maxDocumentSize = maxDocumentSize;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Formats the version through DeviceVersion.toString, so major 1, minor 2 and patch 3 give
	 * "1.02.00003"; a null version throws NullPointerException here.
	 */
	public String getVersion() {
		return deviceVersion.toString();
	}
	
	public DeviceVersion getDeviceVersion() {
		return deviceVersion;
	}

	public int getPinCodeLen() {
		return pinCodeLen;
	}

	public int getPukCodeLen() {
		return pukCodeLen;
	}

	public int getPinCodeMaxLen() {
		return pinCodeMaxLen;
	}

	public int getPukCodeMaxLen() {
		return pukCodeMaxLen;
	}

	public int getMaxDocumentSize() {
		return maxDocumentSize;
	}
}
