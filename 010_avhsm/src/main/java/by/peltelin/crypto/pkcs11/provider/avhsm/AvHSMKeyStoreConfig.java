package by.peltelin.crypto.pkcs11.provider.avhsm;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.ProviderException;
import java.util.Properties;

import sun.security.util.Debug;

/**
 * Parsed slot settings. It keeps the raw bytes next to the parsed properties, so the exact text
 * can be written back or passed on at token init.
 */
public class AvHSMKeyStoreConfig {

    private static final Debug debug = Debug.getInstance("avhsm");

    private Properties props = new Properties();

    private byte[] configBytes;

    private long slotId;

    public AvHSMKeyStoreConfig() {
    }

    /**
     * This method will :<br>
     * <ol>
     * <li>load properties from given {@link InputStream};</li>
     * <li>extract required property named "SlotId";</li>
     * <li>validate its format and store into internal field;</li>
     * </ol>
     *
     * @param is {@link InputStream} to load properties from
     * @throws IOException when an IO error occurs.
     * @throws ProviderException when "SlotId" is missing or not a number.
     */
    public void load(InputStream is) throws IOException {
        if (debug != null) {
            debug.println("loading properties");
        }
        // The whole stream is read and kept. The stream is not closed here; the caller owns it.
        configBytes = readFromStream(is);
        props.load(new ByteArrayInputStream(configBytes));
        if (!props.containsKey("SlotId")) {
            throw new ProviderException("no SlotId property in config");
        }
        if (debug != null) {
            debug.println("properties loaded");
            for (Object element : props.keySet()) {
                String key = (String) element;
                debug.println(key + ": " + props.getProperty(key));
            }
        }
        String property = props.getProperty("SlotId");
        try {
            // Properties strips leading blanks from the value but not trailing ones. So "SlotId=5
            // " fails here with ProviderException, as does an empty value.
            this.slotId = Long.parseLong(property);
        } catch (NumberFormatException e) {
            throw new ProviderException("bad slotId property in config: " + property);
        }
    }

    /**
     * Read all data from input and return it as a byte array.
     *
     * @param is stream to read from
     * @return all bytes read
     * @throws IOException on read error
     */
    private byte[] readFromStream(InputStream is) throws IOException {
        final byte[] buffer = new byte[1024];
        int len;
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Loops until read returns -1. A read of 0 bytes just continues.
        while ((len = is.read(buffer)) >= 0) {
            os.write(buffer, 0, len);
        }
        return os.toByteArray();
    }

    /**
     * Retrieves current Slot Id to use.
     *
     * @return slot id
     */
    public final long getSlotId() {
        return slotId;
    }

    /**
     * Converts config to token init parameter.
     *
     * @return init parameter: config bytes terminated by a zero byte.
     * @throws IOException
     */
    public final Object toInitParameter() throws IOException {
        // copy the config bytes, have to end it with 0x0 byte
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Needs load to have run first, since configBytes is null before that. Example:
        // "SlotId=3\n" (9 bytes) gives a 10-byte parameter ending in 0x00.
        baos.write(configBytes);
        baos.write(0);

        byte[] paramBytes = baos.toByteArray();
        if (debug != null) {
            debug.println("init parameter value: " + ByteArrayUtil.toHexString(paramBytes));
        }
        return paramBytes;
    }

    /**
     * Retrieves raw bytes of config.
     *
     * @return plain content of config
     */
    public final byte[] getConfigBytes() {
        return configBytes;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only slotId is hashed, matching equals. Example: slotId 5 gives 31 * 1 + 5 = 36.
        result = prime * result + (int) (slotId ^ (slotId >>> 32));
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AvHSMKeyStoreConfig)) {
            return false;
        }
        AvHSMKeyStoreConfig other = (AvHSMKeyStoreConfig) obj;
        // Configs with the same slot but different other properties count as equal.
        if (slotId != other.slotId) {
            return false;
        }
        return true;
    }

}
