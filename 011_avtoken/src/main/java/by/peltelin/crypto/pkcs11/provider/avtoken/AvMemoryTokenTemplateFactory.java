/*
 * Registers, once at construction, the attribute templates used when bign-family key pairs are
 * generated. There is one template per object class and key type. Each template is a
 * TemplateBuilder of boolean attributes passed to createKeyTemplate with Operation.GENERATE.
 * Because the public and private halves of a type get separate templates, their abilities are set
 * independently.
 */
package by.peltelin.crypto.pkcs11.provider.avtoken;

import by.peltelin.crypto.pkcs11.provider.AbstractTemplateFactory;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;
import by.peltelin.crypto.pkcs11.provider.bign.BignExtensions;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class AvMemoryTokenTemplateFactory extends AbstractTemplateFactory implements BignExtensions {

	public AvMemoryTokenTemplateFactory() {
		// builder for public key generation
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(PKCS11Constants.CKA_TOKEN, true);
		tb.append(PKCS11Constants.CKA_VERIFY, true);
		tb.append(PKCS11Constants.CKA_DERIVE, true);
		tb.append(PKCS11Constants.CKA_WRAP, true);

		// The same builder is passed for all five key types, so the BDS, BDH, compound and
		// with-hash public keys all get token, verify, derive and wrap set.
		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PUBLIC_KEY, CKK_BDS, tb);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PUBLIC_KEY, CKK_BDH, tb);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PUBLIC_KEY, CKK_COMPOUND_BDS, tb);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PUBLIC_KEY, CKK_BDS_WITH_HASH, tb);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PUBLIC_KEY, CKK_COMPOUND_BDS_WITH_HASH, tb);

		// A fresh builder is needed because the bign public key gets no CKA_DERIVE, unlike the
		// five types above.
		tb = new TemplateBuilder();
		tb.append(PKCS11Constants.CKA_TOKEN, true);
		tb.append(PKCS11Constants.CKA_VERIFY, true);
		tb.append(PKCS11Constants.CKA_WRAP, true);

		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PUBLIC_KEY, CKK_BIGN, tb);

		// builder for private key generation
		TemplateBuilder tb1 = new TemplateBuilder();
		tb1.append(PKCS11Constants.CKA_TOKEN, true);
		tb1.append(PKCS11Constants.CKA_PRIVATE, true);
		tb1.append(PKCS11Constants.CKA_SIGN, true);
		tb1.append(PKCS11Constants.CKA_DERIVE, true);
		tb1.append(PKCS11Constants.CKA_UNWRAP, true);
		tb1.append(PKCS11Constants.CKA_EXTRACTABLE, true);

		// BDH is left out of this group of four; its private key gets its own, smaller template
		// further down.
		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PRIVATE_KEY, CKK_BDS, tb1);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PRIVATE_KEY, CKK_COMPOUND_BDS, tb1);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PRIVATE_KEY, CKK_BDS_WITH_HASH, tb1);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PRIVATE_KEY, CKK_COMPOUND_BDS_WITH_HASH, tb1);

		// The BDH private key gets only token, derive and extractable; no CKA_SIGN, CKA_UNWRAP or
		// CKA_PRIVATE is appended for it.
		tb1 = new TemplateBuilder();
		tb1.append(PKCS11Constants.CKA_TOKEN, true);
		tb1.append(PKCS11Constants.CKA_DERIVE, true);
		tb1.append(PKCS11Constants.CKA_EXTRACTABLE, true);

		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PRIVATE_KEY, CKK_BDH, tb1);

		// The bign private key can sign and unwrap but not derive and, like BDH, has no
		// CKA_PRIVATE entry in its template.
		tb1 = new TemplateBuilder();
		tb1.append(PKCS11Constants.CKA_TOKEN, true);
		tb1.append(PKCS11Constants.CKA_SIGN, true);
		tb1.append(PKCS11Constants.CKA_UNWRAP, true);
		tb1.append(PKCS11Constants.CKA_EXTRACTABLE, true);

		createKeyTemplate(TemplateFactory.Operation.GENERATE, PKCS11Constants.CKO_PRIVATE_KEY, CKK_BIGN, tb1);
	}

}
