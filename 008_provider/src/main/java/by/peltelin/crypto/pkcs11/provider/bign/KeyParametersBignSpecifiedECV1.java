package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

/**
 * Explicit Bign curve parameters (ECParameters, version 1). The generator creates it without the
 * curve, so it adds no key attribute.
 */
public class KeyParametersBignSpecifiedECV1 extends KeyParametersBign {

	private static final long serialVersionUID = 4954418630839766208L;

	public KeyParametersBignSpecifiedECV1() {
	}

	@Override
	public TemplateBuilder getCkTemplate() {
		return new TemplateBuilder();
	}
}
