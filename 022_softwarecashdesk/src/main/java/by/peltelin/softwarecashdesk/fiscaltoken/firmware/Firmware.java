/*
 * Bundles firmware image bytes with a version string and rejects construction if either is null or
 * empty.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.firmware;

public class Firmware {
    private final byte[] data;
    private final String version;

    public Firmware(byte[] data, String version) {
        if (data == null || data.length == 0)
            throw new IllegalArgumentException("firmware data cannot be null or empty");
        if (version == null || version.isEmpty())
            throw new IllegalArgumentException("firmware version cannot be null or empty");

        // The array is assigned, not copied, so later changes the caller makes to it show through
        // getData.
        this.data = data;
        this.version = version;
    }

    public byte[] getData() {
        return data;
    }

    public String getVersion() {
        return version;
    }
}
