/*
 * Builds the key-generation attribute templates for each Bign key type on the token and registers
 * a public and a private template per type with the base factory. Every template makes the key a
 * token object, and every private template is also private and non-extractable.
 */
package by.peltelin.crypto.pkcs11.provider.avbign;

import by.peltelin.crypto.pkcs11.provider.AbstractTemplateFactory;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;
import by.peltelin.crypto.pkcs11.provider.bign.BignExtensions;

/**
 * Key generation templates. Attributes: 1 = CKA_TOKEN, 2 = CKA_PRIVATE,
 * 262 = CKA_WRAP, 263 = CKA_UNWRAP, 264 = CKA_SIGN, 266 = CKA_VERIFY,
 * 268 = CKA_DERIVE, 354 = CKA_EXTRACTABLE. Object classes: 2 = public key,
 * 3 = private key.
 */
public class AvBignTemplateFactory extends AbstractTemplateFactory implements BignExtensions {

	public AvBignTemplateFactory() {
		TemplateBuilder tb;

		// AvBds public key
		tb = new TemplateBuilder();
		// The four BDS-family types and BDH get identical public templates allowing verify, wrap
		// and derive.
		tb.append(1L, true);
		tb.append(266L, true);
		tb.append(262L, true);
		tb.append(268L, true);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, CKK_BDS, tb);

		// AvBdh/NoAuth public key
		tb = new TemplateBuilder();
		tb.append(1L, true);
		tb.append(266L, true);
		tb.append(262L, true);
		tb.append(268L, true);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, CKK_BDH, tb);

		// AvCompoundBds public key
		tb = new TemplateBuilder();
		tb.append(1L, true);
		tb.append(266L, true);
		tb.append(262L, true);
		tb.append(268L, true);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, CKK_COMPOUND_BDS, tb);

		// AvBdsHash public key
		tb = new TemplateBuilder();
		tb.append(1L, true);
		tb.append(266L, true);
		tb.append(262L, true);
		tb.append(268L, true);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, CKK_BDS_WITH_HASH, tb);

		// AvCompoundBdsHash public key
		tb = new TemplateBuilder();
		tb.append(1L, true);
		tb.append(266L, true);
		tb.append(262L, true);
		tb.append(268L, true);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, CKK_COMPOUND_BDS_WITH_HASH, tb);

		// BIGN public key
		tb = new TemplateBuilder();
		// Unlike the other public keys, the BIGN public key is not given derive.
		tb.append(1L, true);
		tb.append(266L, true);
		tb.append(262L, true);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, CKK_BIGN, tb);

		// AvBds, AvCompoundBds, AvBdsHash, AvCompoundBdsHash private keys
		TemplateBuilder tb1 = new TemplateBuilder();
		// One builder serves all four BDS-family private keys, allowing sign, unwrap and derive.
		tb1.append(1L, true);
		tb1.append(2L, true);
		tb1.append(264L, true);
		tb1.append(263L, true);
		tb1.append(268L, true);
		tb1.append(354L, false);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, CKK_BDS, tb1);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, CKK_COMPOUND_BDS, tb1);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, CKK_BDS_WITH_HASH, tb1);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, CKK_COMPOUND_BDS_WITH_HASH, tb1);

		// AvBdh/noAuth private key
		tb1 = new TemplateBuilder();
		// The BDH private key only derives; it gets neither sign nor unwrap.
		tb1.append(1L, true);
		tb1.append(2L, true);
		tb1.append(268L, true);
		tb1.append(354L, false);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, CKK_BDH, tb1);

		// BIGN private key
		tb1 = new TemplateBuilder();
		// The BIGN private key signs and unwraps but does not derive.
		tb1.append(1L, true);
		tb1.append(2L, true);
		tb1.append(264L, true);
		tb1.append(263L, true);
		tb1.append(354L, false);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, CKK_BIGN, tb1);
	}
}
