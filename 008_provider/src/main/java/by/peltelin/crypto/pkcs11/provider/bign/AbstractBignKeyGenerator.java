package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11ParametersFactory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.ProviderDependent;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Base of the Bign-family secret key generators: the key is generated on the provider's token with
 * the template of {@link BignUtils#buildSecretKeyTemplate(long)} and gets a CKA_ID from
 * {@link BignUtils#generateSecretKeyId}.
 */
public abstract class AbstractBignKeyGenerator extends KeyGeneratorSpi
		implements ProviderDependent, PKCS11Constants, BignExtensions {

	private Pkcs11Common pkcs11Common = new Pkcs11Common(true);

	/**
	 * Attributes from the parameter spec of init, appended to the key template.
	 */
	private TemplateBuilder parameterTemplate;

	protected long getVirtualSlotId() {
		return pkcs11Common.getVirtualSlotId();
	}

	/**
	 * Only the AlgorithmParameterSpec form of init is supported by default.
	 */
	@Override
	protected void engineInit(SecureRandom random) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInit(int keySize, SecureRandom random) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The random source is not used: the token generates the key.
	 */
	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + params + ", " + Util.getClassName(random) + ")");
		}
		initVirtualSlot();
		parameterTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(params);
	}

	@Override
	protected SecretKey engineGenerateKey() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGenerateKey()");
		}
		initVirtualSlot();
		return (SecretKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
			@Override
			public Object doAction() throws PKCS11Exception {
				return generateSecretKey();
			}
		});
	}

	private SecretKey generateSecretKey() throws PKCS11Exception {
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = getMechanism();

		long handle = pkcs11Common.getCryptoki().C_GenerateKey(pkcs11Common.getSession().getSessionId(), mechanism,
				generateSecretKeyTemplate().toCkAttributeArray());

		byte[] id = BignUtils.generateSecretKeyId(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle);
		Pkcs11Tool.setAttributeValue(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, CKA_ID, id);

		return createSecretKey(getVirtualSlotId(), handle, id);
	}

	/**
	 * The secret key template of the key type, with the attributes of the init parameters.
	 */
	protected TemplateBuilder generateSecretKeyTemplate() {
		return BignUtils.buildSecretKeyTemplate(getKeyType()).append(parameterTemplate);
	}

	/**
	 * The generated key by its handle; by default the key named by slot and CKA_ID.
	 */
	protected SecretKey createSecretKey(long virtualSlotId, long secretKeyHandle, byte[] keyIdentifier) {
		return createSecretKey(virtualSlotId, keyIdentifier);
	}

	protected abstract SecretKey createSecretKey(long virtualSlotId, byte[] keyIdentifier);

	protected abstract int getMechanism();

	protected abstract int getKeyType();

	public abstract PeltelinProvider getProvider();

	/**
	 * Binds the generator to the provider's token, the soft token when the provider has no other.
	 */
	private void initVirtualSlot() {
		if (pkcs11Common.getTheVirtualSlotId() == 0) {
			pkcs11Common.setVirtualSlotId(getProvider().getDefaultVirtualToken().getVirtualSlotId());
		}
	}
}
