package by.peltelin.crypto.pkcs7;

import by.peltelin.crypt.util.AvJavaSecKitConfig;

/**
 * This class extends common config parameters used for working with PKCS7 by specific config parameters.
 */
public class PKCS7SignConfig {

	/**
	 * current instance
	 */
	private static PKCS7SignConfig instance = null;

	/**
	 * common config parameters
	 */
	private AvJavaSecKitConfig commonConfig;

	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private PKCS7SignConfig() {
	}

	/**
	 * Returns current instance.
	 *
	 * @return current instance
	 */
	public static PKCS7SignConfig getInstance() {
		// Loads on the first call. Later calls return the same instance.
		if (instance == null) {
			instance = load();
		}

		return instance;
	}

	/**
	 * cloning is forbidden.
	 *
	 * @return throws CloneNotSupportedException exception
	 * @throws CloneNotSupportedException always
	 */
	public Object clone()
		throws CloneNotSupportedException {
		// Forbidden so the single instance cannot be copied.
		throw new CloneNotSupportedException();
	}

	/**
	 * Loads configuration parameters.
	 *
	 * @return current instance
	 */
	private static PKCS7SignConfig load() {
		PKCS7SignConfig cfg = new PKCS7SignConfig();
		cfg.initialize();
		return cfg;
	}

	/**
	 * Initializes configuration parameters.
	 */
	private void initialize() {
		this.commonConfig = AvJavaSecKitConfig.getInstance();
	}

	/**
	 * Returns signer key ID.
	 *
	 * @return signer key ID
	 */
	public byte[] getSignerKeyId() {
		// Taken as is from the shared common configuration.
		return commonConfig.getSignerKeyId();
	}
}
