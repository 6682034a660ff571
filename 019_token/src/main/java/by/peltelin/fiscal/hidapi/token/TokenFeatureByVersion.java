/*
 * Derives each capability from the DeviceVersion by comparing its major, minor and patch parts
 * with fixed thresholds, and reads no other state.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.token.param.DeviceVersion;

public final class TokenFeatureByVersion implements TokenFeature {

	private final DeviceVersion version;

	public TokenFeatureByVersion(DeviceVersion deviceVersion) {
		this.version = deviceVersion;
	}

	@Override
	public boolean hasMaxCodeLen() {
		// Major 3 is excluded at any minor. For example, major 1 minor 15 gives true, while major
		// 3 minor 20 gives false.
		return !version.majorEquals(3) && (version.minorEquals(15) || version.minorMoreThan(15));
	}

	@Override
	public boolean containsPinLengthAttribute() {
		// Any major above 1 passes. Otherwise a minor below 3 fails, and at minor 3 or above the
		// patch must be at least 395: patch 400 gives true, patch 394 gives false.
		if (version.majorMoreThan(1)) {
			return true;
		}
		if (version.minorLessThan(3)) {
			return false;
		}
		return !version.patchLessThan(395);
	}

	@Override
	public boolean useV2WriteQFileCommands() {
		return version.minorEquals(19);
	}

	@Override
	public boolean canReadDocumentQFile() {
		// Major 3 qualifies only at minors 14 and 15. Every other major needs minor 16 or higher.
		return version.majorEquals(3) && (version.minorEquals(14) || version.minorEquals(15))
				|| !version.majorEquals(3) && (version.minorEquals(16) || version.minorMoreThan(16));
	}

	@Override
	public boolean canReadDocumentByChunks() {
		return version.minorEquals(13) || version.minorMoreThan(13);
	}

	@Override
	public boolean useLargeDocuments() {
		return (version.majorEquals(1) || version.majorEquals(4)) && (version.minorEquals(17) || version.minorMoreThan(17));
	}
	
	@Override
	public boolean hasFixedSession() {
		// Minor 19 is rejected first, so major 1 minor 19 has no fixed session even though
		// useLargeDocuments returns true for it.
		if (version.minorEquals(19)) {
			return false;
		}
		
		return (version.majorEquals(1) || version.majorEquals(4)) && (version.minorEquals(17) || version.minorMoreThan(17));
	}
	
	@Override
	public boolean hasMaxDocumentSizeAttribute() {
		return version.minorEquals(13) || version.minorMoreThan(13);
	}

}
