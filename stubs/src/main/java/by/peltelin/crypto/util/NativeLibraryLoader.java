package by.peltelin.crypto.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the providers' native library loader (it unpacked and loaded the JNI wrapper and
 * the vendor PKCS#11 modules, which are not available here). Nothing is loaded: each library name
 * is mapped to its platform file name in a folder of this loader, and that path is what the
 * PKCS#11 connector stand-in receives as module path.
 */
public class NativeLibraryLoader {

	private static final Map<String, NativeLibraryLoader> instances = new HashMap<String, NativeLibraryLoader>();

	private final String name;

	private final File dir;

	private NativeLibraryLoader(String name) {
		this.name = name;
		this.dir = new File(System.getProperty("java.io.tmpdir"), name);
	}

	public static synchronized NativeLibraryLoader getInstance(String name) {
		NativeLibraryLoader loader = instances.get(name);
		if (loader == null) {
			loader = new NativeLibraryLoader(name);
			instances.put(name, loader);
		}
		return loader;
	}

	/**
	 * Path of the library file, as the real loader returned it after loading.
	 */
	public String loadLibrary(String library) {
		return new File(dir, System.mapLibraryName(library)).getAbsolutePath();
	}

	/**
	 * Name the device loaders are keyed by.
	 */
	public String getGeneratedName() {
		return name;
	}

	public boolean isWin() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	/**
	 * Path of a resource file of the libraries.
	 */
	public String loadResource(String resource) {
		return new File(dir, resource).getAbsolutePath();
	}
}
