package by.peltelin.crypto.pkcs11.provider.lib.avtoken;

/**
 * Stand-in for the AvToken provider's native library loader (it unpacked and loaded the device
 * libraries, which are not available here). Nothing is loaded: the libraries and resources are
 * named the way the providers' loader {@link by.peltelin.crypto.util.NativeLibraryLoader} of the
 * same generated name names them.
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

	public boolean isWin() {
		return loader.isWin();
	}

	public String loadResource(String resource) {
		return loader.loadResource(resource);
	}
}
