/*
 * Registers the attribute templates used when generating keys, one for each pair of object class
 * and numeric key type. The constructor fills a TemplateBuilder with boolean attributes and passes
 * it to the inherited createKeyTemplate under the GENERATE operation, keyed by class 2 or 3 and a
 * key type. Key types whose allowed uses match share one builder, and the rest get their own
 * narrower set.
 */
package by.peltelin.crypto.pkcs11.provider.avhsm;

import by.peltelin.crypto.pkcs11.provider.AbstractTemplateFactory;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;
import by.peltelin.crypto.pkcs11.provider.bign.BignExtensions;

public class AvHSMTemplateFactory extends AbstractTemplateFactory implements BignExtensions {

    /**
     * Every template is registered during construction, so all of them exist once the factory is
     * built.
     */
    public AvHSMTemplateFactory() {
        TemplateBuilder builder;
        TemplateBuilder privateKeyBuilder;

        // public key templates (object class 2 = CKO_PUBLIC_KEY)

        builder = new TemplateBuilder();
        builder.append(1L, true);   // CKA_TOKEN
        builder.append(266L, true); // CKA_VERIFY
        builder.append(262L, true); // CKA_WRAP
        builder.append(268L, true); // CKA_DERIVE
        // This same four-attribute set is registered as the public template for five key types.
        createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554044, builder);
        createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554042, builder);
        createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554039, builder);
        createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554043, builder);
        createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554040, builder);

        // A fresh builder without CKA_DERIVE, so type -1911554045 public keys do not get
        // derivation; its private template below omits it too.
        builder = new TemplateBuilder();
        builder.append(1L, true);   // CKA_TOKEN
        builder.append(266L, true); // CKA_VERIFY
        builder.append(262L, true); // CKA_WRAP
        createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554045, builder);

        // private key templates (object class 3 = CKO_PRIVATE_KEY)
        privateKeyBuilder = new TemplateBuilder();
        privateKeyBuilder.append(1L, true);    // CKA_TOKEN
        privateKeyBuilder.append(2L, true);    // CKA_PRIVATE
        privateKeyBuilder.append(264L, true);  // CKA_SIGN
        privateKeyBuilder.append(263L, true);  // CKA_UNWRAP
        privateKeyBuilder.append(268L, true);  // CKA_DERIVE
        // Every private template here sets CKA_EXTRACTABLE to false.
        privateKeyBuilder.append(354L, false); // CKA_EXTRACTABLE

        createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554044, privateKeyBuilder);
        createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554039, privateKeyBuilder);
        createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554043, privateKeyBuilder);
        createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554040, privateKeyBuilder);

        // Type -1911554042 gets a derive-only private key with no CKA_SIGN or CKA_UNWRAP, though
        // its public template above still sets verify and wrap.
        privateKeyBuilder = new TemplateBuilder();
        privateKeyBuilder.append(1L, true);   // CKA_TOKEN
        privateKeyBuilder.append(2L, true);   // CKA_PRIVATE
        privateKeyBuilder.append(268L, true); // CKA_DERIVE
        privateKeyBuilder.append(354L, false); // CKA_EXTRACTABLE
        createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554042, privateKeyBuilder);

        // Type -1911554045 private keys can sign and unwrap but not derive, matching its
        // derive-free public template.
        privateKeyBuilder = new TemplateBuilder();
        privateKeyBuilder.append(1L, true);   // CKA_TOKEN
        privateKeyBuilder.append(2L, true);   // CKA_PRIVATE
        privateKeyBuilder.append(264L, true); // CKA_SIGN
        privateKeyBuilder.append(263L, true); // CKA_UNWRAP
        privateKeyBuilder.append(354L, false); // CKA_EXTRACTABLE
        createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554045, privateKeyBuilder);
    }
}
