package by.peltelin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Small helpers: hex strings and properties files.
 */
public class Utilities {
	private static final String HEX_CHARS = "0123456789ABCDEF";

	private Utilities() {
	}

	/**
	 * @return the bytes as upper-case hex, two characters each
	 */
	public static String convertBytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX_CHARS.charAt((b >> 4) & 0x0F));
			sb.append(HEX_CHARS.charAt(b & 0x0F));
		}
		return sb.toString();
	}

	/**
	 * Same as {@link #convertBytesToHex(byte[])}.
	 */
	public static String array2hex(byte[] data) {
		return convertBytesToHex(data);
	}

	/**
	 * Reads a cp1251 properties file.
	 */
	public static Cp1251Properties loadProperties(File file) throws IOException {
		Cp1251Properties props = new Cp1251Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	/**
	 * Writes the properties to the file, creating missing parent folders and replacing the old
	 * content.
	 */
	public static void forceSaveProperties(Properties props, File file, String comment) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent);
		}
		OutputStream out = new FileOutputStream(file, false);
		try {
			props.store(out, comment);
		} finally {
			out.close();
		}
	}
}
