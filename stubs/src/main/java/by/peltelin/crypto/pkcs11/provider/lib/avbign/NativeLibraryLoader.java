package by.peltelin.crypto.pkcs11.provider.lib.avbign;

/**
 * Stand-in for the AvBign device library loader (it unpacked and loaded the AvBign PKCS#11
 * module, which is not available here). Like the base loader it loads nothing: it hands out the
 * path that the PKCS#11 connector stand-in takes as module name, in the folder of the base loader
 * it is keyed by.
 */
public class NativeLibraryLoader {

	private final by.peltelin.crypto.util.NativeLibraryLoader loader;

	private NativeLibraryLoader(by.peltelin.crypto.util.NativeLibraryLoader loader) {
		this.loader = loader;
	}

	public static NativeLibraryLoader getInstance(String generatedName) {
		return new NativeLibraryLoader(by.peltelin.crypto.util.NativeLibraryLoader.getInstance(generatedName));
	}

	public String loadLibrary(String library) {
		return loader.loadLibrary(library);
	}
}
