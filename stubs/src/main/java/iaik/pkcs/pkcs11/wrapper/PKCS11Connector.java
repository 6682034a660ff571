package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

/**
 * Stand-in for the wrapper's module connector (vendor JNI wrapper and vendor PKCS#11 modules, not
 * available here). Every module name gets its own software token, {@link PKCS11Implementation};
 * no native code is loaded and the wrapper library path is not used.
 */
public class PKCS11Connector {

	private PKCS11Connector() {
	}

	public static PKCS11 connectToPKCS11Module(String pkcs11ModulePath, String pkcs11WrapperPath) throws IOException {
		return new PKCS11Implementation(pkcs11ModulePath);
	}
}
