/*
 * Registers key-generation templates for the Bign-family key types: public keys (object class 2)
 * and private keys (object class 3). Each template is a list of attribute codes, each set to true.
 * Key types that share the same attribute set share one builder, and each group starts a new
 * builder, so attributes never carry over from one group to the next.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.AbstractTemplateFactory;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;
import by.peltelin.crypto.pkcs11.provider.bign.BignExtensions;

public class AvMemoryTokenTemplateFactory extends AbstractTemplateFactory
		implements BignExtensions {

	public AvMemoryTokenTemplateFactory() {
		TemplateBuilder tb;

		// public key templates (object class 2)
		{
			tb = new TemplateBuilder();

			// These five attributes apply to all five public key types generated below.
			tb.append(1L, true);

			tb.append(266L, true);
			tb.append(268L, true);
			tb.append(262L, true);
			tb.append(CKA_COPYABLE, true);

			createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L,
					CKK_BDS, tb);
			createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L,
					CKK_BDH, tb);
			createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L,
					CKK_COMPOUND_BDS, tb);
			createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L,
					CKK_BDS_WITH_HASH, tb);
			createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L,
					CKK_COMPOUND_BDS_WITH_HASH, tb);

		}

		{
			// CKK_BIGN public keys get a smaller set than the group above; 268L is not included.
			tb = new TemplateBuilder();

			tb.append(1L, true);

			tb.append(266L, true);
			tb.append(262L, true);
			tb.append(CKA_COPYABLE, true);

			createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L,
					CKK_BIGN, tb);
		}

		// private key templates (object class 3)
		TemplateBuilder tb1;

		{
			// Only this private-key group also sets 2L, on top of 264L, 268L, 263L and 354L.
			tb1 = new TemplateBuilder();

			tb1.append(1L, true);
			tb1.append(2L, true);

			tb1.append(264L, true);
			tb1.append(268L, true);
			tb1.append(263L, true);

			tb1.append(354L, true);
			tb1.append(CKA_COPYABLE, true);

			createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L,
					CKK_BDS, tb1);
			createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L,
					CKK_COMPOUND_BDS, tb1);
			createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L,
					CKK_BDS_WITH_HASH, tb1);
			createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L,
					CKK_COMPOUND_BDS_WITH_HASH, tb1);
		}

		{
			// CKK_BDH private keys get a reduced set: 268L and 354L, without 264L or 263L.
			tb1 = new TemplateBuilder();

			tb1.append(1L, true);

			tb1.append(268L, true);
			tb1.append(354L, true);
			tb1.append(CKA_COPYABLE, true);

			createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L,
					CKK_BDH, tb1);
		}

		{
			// CKK_BIGN private keys use 264L, 263L and 354L but not 268L; this is the reverse of
			// the CKK_BDH group.
			tb1 = new TemplateBuilder();

			tb1.append(1L, true);

			tb1.append(264L, true);
			tb1.append(263L, true);
			tb1.append(354L, true);
			tb1.append(CKA_COPYABLE, true);

			createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L,
					CKK_BIGN, tb1);
		}
	}

}
