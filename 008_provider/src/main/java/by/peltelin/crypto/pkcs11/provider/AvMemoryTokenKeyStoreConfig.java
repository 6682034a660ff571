/*
 * Holds a memory-token configuration read as Java properties. load drains a stream into a byte
 * array, parses those bytes, and keeps both the raw bytes and the parsed properties. getSlotId
 * reads the numeric SlotId property. toInitParameter and getConfigBytes hand out the raw bytes, so
 * load or getDefault must run before them.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import sun.security.util.Debug;

public class AvMemoryTokenKeyStoreConfig {

	private static final Debug debug = Debug.getInstance("avmemorytoken");

	private Properties props = new Properties();
	private byte[] configBytes;

	/**
	 * Builds a config from the single line Slots=2; it sets no SlotId, so getSlotId on it returns
	 * 1.
	 */
	public static AvMemoryTokenKeyStoreConfig getDefault() throws IOException
	{
		AvMemoryTokenKeyStoreConfig config = new AvMemoryTokenKeyStoreConfig();
		config.load(new ByteArrayInputStream("Slots=2".getBytes()));

		return config;
	}

	public void load(InputStream is) throws IOException
	{
		if (debug != null) {
			debug.println("loading properties");
		}

		// The raw bytes are kept so toInitParameter can pass on the exact input text rather than a
		// re-serialized Properties.
		this.configBytes = readFromStream(is);
		this.props.load(new ByteArrayInputStream(this.configBytes));

		if (debug != null) {
			debug.println("properties loaded");
			for (Object element : this.props.keySet()) {
				String key = (String) element;
				debug.println(key + ": " + props.getProperty(key));
			}
		}
	}

	private byte[] readFromStream(InputStream is) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Reads until read returns -1; the stream is not closed here.
		while ((len = is.read(buffer)) >= 0) {
			os.write(buffer, 0, len);
		}

		return os.toByteArray();
	}

	public final long getSlotId()
	{
		// This is the fallback when SlotId is absent or not a valid long; for example, SlotId=abc
		// yields 1.
		long slotId = 1;

		if (this.props.containsKey("SlotId")) {

			String slotIdStr = this.props.getProperty("SlotId");

			try {
				slotId = Long.parseLong(slotIdStr);
			} catch (NumberFormatException e) {
				if (debug != null) {
					debug.println("wrong SlotId property given: " + slotIdStr);
					e.printStackTrace();
				}
			}
		}

		return slotId;
	}

	public final Object toInitParameter() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(this.configBytes);
		// Appends one zero byte after the config text, so 7 loaded bytes give an 8-byte parameter.
		baos.write(0);

		byte[] paramBytes = baos.toByteArray();

		if (debug != null) {
			debug.println("init parameter value: " + ByteArrayUtil.toHexString(paramBytes));
		}

		return paramBytes;
	}
	
	
	public final byte[] getConfigBytes() {
		return configBytes;
	}
}
