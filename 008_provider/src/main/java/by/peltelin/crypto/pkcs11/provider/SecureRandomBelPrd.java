/*
 * Feeds a SecureRandom from a token. setSeed becomes C_SeedRandom and nextBytes becomes
 * C_GenerateRandom, both on the session of one Pkcs11Common built on first use. Each call runs
 * through LoginController.doReleasableAction. generateSeed takes its bytes from the same token
 * generator.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.SecureRandomSpi;

/**
 * Random numbers of the token (SecureRandom "BelPrd"). The token is the provider's soft token
 * when the provider uses one, else its virtual token. Seeds are passed to the token.
 */
public abstract class SecureRandomBelPrd extends SecureRandomSpi implements ProviderDependent {

	private static final long serialVersionUID = -7049375426925693286L;

	private transient Pkcs11Common pkcs11Common;

	public abstract PeltelinProvider getProvider();

	/**
	 * Built once and kept, so the choice between the soft token and the virtual token is fixed at
	 * first use. Because the field is transient, a deserialized instance builds it again.
	 */
	private Pkcs11Common getCommon() {
		if (pkcs11Common == null) {
			PeltelinProvider provider = getProvider();
			Pkcs11VirtualToken token = provider.isUsingSoftToken() ? provider.getSoftVirtualToken()
					: provider.getVirtualToken();
			pkcs11Common = new Pkcs11Common(token);
		}
		return pkcs11Common;
	}

	@Override
	protected void engineSetSeed(final byte[] seed) {
		final Pkcs11Common common = getCommon();
		LoginController.doReleasableAction(common, new LoginController.VoidAction() {
			public void doAction() throws PKCS11Exception {
				common.getCryptoki().C_SeedRandom(common.getSession().getSessionId(), seed);
			}
		});
	}

	@Override
	protected void engineNextBytes(final byte[] bytes) {
		final Pkcs11Common common = getCommon();
		LoginController.doReleasableAction(common, new LoginController.VoidAction() {
			public void doAction() throws PKCS11Exception {
				common.getCryptoki().C_GenerateRandom(common.getSession().getSessionId(), bytes);
			}
		});
	}

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		// The token's random generator fills the seed; no separate entropy source is used.
		byte[] seed = new byte[numBytes];
		engineNextBytes(seed);
		return seed;
	}
}
