/*
 * Yields a CKA_EC_PARAMS template holding DER NULL, the encoding for curve parameters implied by
 * the token.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

/**
 * Bign domain parameters implied by the token (DER NULL).
 */
public class KeyParametersBignImplicit extends KeyParametersBign {

	private static final long serialVersionUID = -1479049364587011187L;

	private static final byte[] DER_NULL = { 0x05, 0x00 };

	public KeyParametersBignImplicit() {
	}

	@Override
	public TemplateBuilder getCkTemplate() {
		// The clone keeps the shared static array out of every template built.
		return TemplateBuilder.build(CKA_EC_PARAMS, DER_NULL.clone());
	}
}
