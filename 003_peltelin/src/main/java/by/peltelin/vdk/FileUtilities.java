package by.peltelin.vdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Whole-file reads and writes.
 */
public class FileUtilities {

	private FileUtilities() {
	}

	/**
	 * @return the whole content of the file
	 * @throws IOException the file is missing or unreadable
	 */
	public static byte[] loadFromFile(String fileName) throws IOException {
		return Files.readAllBytes(new File(fileName).toPath());
	}

	/**
	 * Same as {@link #loadFromFile(String)}.
	 */
	public static byte[] loadFromFileThrowing(String fileName) throws IOException {
		return loadFromFile(fileName);
	}

	/**
	 * Replaces the file's content with the data.
	 */
	public static void saveToFile(String fileName, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(fileName, false);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
