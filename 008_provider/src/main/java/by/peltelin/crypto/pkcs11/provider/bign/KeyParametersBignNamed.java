/*
 * Holds a parameter set OID, fixed at construction, and turns it into a CKA_EC_PARAMS template.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

import sun.security.util.ObjectIdentifier;

/**
 * Bign domain parameters named by their OID.
 */
public class KeyParametersBignNamed extends KeyParametersBign {

	private static final long serialVersionUID = 8516279339452618493L;

	private final ObjectIdentifier paramSetOid;

	public KeyParametersBignNamed(ObjectIdentifier paramSetOid) {
		this.paramSetOid = paramSetOid;
	}

	public ObjectIdentifier getParamSetOid() {
		return paramSetOid;
	}

	@Override
	public TemplateBuilder getCkTemplate() {
		// A fresh attribute value is built from the OID on each call by BignUtils.wrapSBlockOid.
		return TemplateBuilder.build(CKA_EC_PARAMS, BignUtils.wrapSBlockOid(paramSetOid));
	}
}
