package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.Serializable;

/**
 * Domain parameters of a Bign key (STB 34.101.45 DomainParameters): a named curve, the token's
 * implicit curve or explicit curve parameters.
 */
public abstract class KeyParametersBign implements Serializable, PKCS11Constants {

	private static final long serialVersionUID = -2113404395307419836L;

	/**
	 * The parameters as key attribute (CKA_EC_PARAMS).
	 */
	public abstract TemplateBuilder getCkTemplate();
}
