/*
 * Key store for the HSM device kind. load() loads two native libraries through an HSM-specific
 * loader, then registers the PKCS#11 library, passing the raw bytes of the first config file it
 * finds as the init parameter. A missing config file raises ProviderConfigurationException, which
 * the base constructor turns into the unsupported state. Every token it creates is registered with
 * the session checker. Login always logs out first and supplies the password through a callback
 * handler. The license check always passes.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

class AvHSMKeyStoreImpl extends PKCS11TokenKeyStoreImpl {

	public AvHSMKeyStoreImpl() throws PKCS11Exception, IOException {
		super();
	}

	@Override
	public void load() throws IOException, PKCS11Exception, ProviderConfigurationException {
		// The HSM loader is keyed by the name generated by the main provider loader, so the main
		// loader must be available first.
		NativeLibraryLoader libraryLoader = NativeLibraryLoader.getInstance("avjceprov");
		by.peltelin.crypto.pkcs11.provider.lib.avhsm.NativeLibraryLoader avhsmLoader = 
				by.peltelin.crypto.pkcs11.provider.lib.avhsm.NativeLibraryLoader.getInstance(libraryLoader.getGeneratedName());
		avhsmLoader.loadLibrary("AvPolarSSL-avc");
		// Both fields must be set here, because the base class uses them after construction.
		pkcs11Lib = avhsmLoader.loadLibrary("avcryptokihsm");
		pkcs11 = Pkcs11Factory.getInstance().registerLibrary(pkcs11Lib, getInitParameter());
	}
	
	/**
	 * Order decides priority: avcryptokihsm.cfg in ~/.avhsm is used before hsm.cfg when both
	 * exist.
	 */
	static File[] getAvHSMConfigFile() {
		String home = System.getProperty("user.home");
		File dir = new File(home, ".avhsm");
		return new File[] {
					new File(dir, "avcryptokihsm.cfg"),
					new File(dir, "hsm.cfg")
					};
	}

	@SuppressWarnings("resource")
	private Object getInitParameter() throws IOException, ProviderConfigurationException {
		File[] configs = getAvHSMConfigFile();
		File config = null;
		for (File file : configs) {
			if (file.exists() && file.isFile()) {
				config = file;
				break;
			}
		}
		if (config == null) {
			throw new ProviderConfigurationException("could not find " + getDeviceName() + " configuration file, possible files: "
					+ Arrays.toString(configs));
		}
		if (Util.isDebugUniversal()) {
			Util.logUni("loading hsm config file: " + config.getAbsolutePath());
		}
		int length = (int) config.length();
		FileInputStream fis = new FileInputStream(config);
		try {
			DataInputStream dis = new DataInputStream(fis);
			byte[] configBytes = new byte[length+1]; // 0 terminated
			dis.readFully(configBytes, 0, length);
			if (Util.isDebugUniversal()) {
				Util.logUni("init parameter value: " + ByteArrayUtil.toHexString(configBytes));
			}
			return configBytes;
		} finally {
			fis.close();
		}
	}

	@Override
	protected Pkcs11VirtualToken createToken(long slotId) throws PKCS11Exception, IOException {
		Pkcs11VirtualToken virtualToken = super.createToken(slotId);
		PKCS11SessionChecker.getInstance().add(virtualToken);
		return virtualToken;
	}
	
	@Override
	protected void login(Pkcs11VirtualToken virtualToken, char[] password) throws PKCS11Exception {
		// Logging out first means login always starts from a logged-out token, even if a session
		// was already authenticated.
		virtualToken.logout();
		PasswordCallbackHandler handler = new PasswordCallbackHandler(password);
		virtualToken.login(handler);
	}

	@Override
	protected String getDeviceName() {
		return ProvType.HSM.getName();
	}
	
	@Override
	protected boolean checkLicenseValid(Pkcs11Common common) {
		return true;
	}
	
	/**
	 * Holds its own copy of the password, so the caller may wipe its array after login; a null
	 * password stays null and is passed on as null.
	 */
	private static class PasswordCallbackHandler implements CallbackHandler {
		private char[]				password;

		private PasswordCallbackHandler(char[] password) {
			if (password != null) {
				this.password = password.clone();
			}
		}

		@Override
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			// Only the first callback is examined; any others are ignored, and a non-password
			// first callback is rejected.
			if (!(callbacks[0] instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callbacks[0]);
			}

			PasswordCallback pc = (PasswordCallback) callbacks[0];
			pc.setPassword(password);
		}

		@Override
		protected void finalize() throws Throwable {
			if (password != null) {
				Arrays.fill(password, ' ');
			}
			super.finalize();
		}
	}

}
