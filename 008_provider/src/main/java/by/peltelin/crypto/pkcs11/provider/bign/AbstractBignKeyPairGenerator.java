/*
 * Builds the PKCS#11 attribute templates used to generate Bign key pairs, by overriding the two
 * template hooks of KeyPairGeneratorAbstr. Each template starts from the GENERATE defaults that
 * the provider's template factory gives for the object class and key type. The specific attributes
 * are appended after them: the subject for both keys, and the wrapped parameters OID for the
 * public key only. Subclasses pass only the algorithm name to the constructor.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_EXTRACTABLE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_SENSITIVE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_SUBJECT;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;

import sun.security.util.ObjectIdentifier;

public abstract class AbstractBignKeyPairGenerator
    extends KeyPairGeneratorAbstr
    implements BignExtensions
{
    protected AbstractBignKeyPairGenerator(String algorithm) {
        super(algorithm);
    }
    
    @Override
    protected TemplateBuilder buildPublicKeyTemplate(int keyType, ObjectIdentifier paramsOid, byte[] subject) {
        // The factory's GENERATE defaults go in first, and the specific attributes are appended
        // after them. getProvider() must be an PeltelinProvider, or the cast throws
        // ClassCastException.
        TemplateBuilder tb = new TemplateBuilder();
        ((PeltelinProvider)getProvider())
            .getTemplateFactory()
            .getAttributes(TemplateFactory.Operation.GENERATE, CKO_PUBLIC_KEY, keyType, tb);
        
        // CKA_PK_PARAMS is the vendor attribute from BignExtensions (C_BY_BASE + 0x2), so the OID
        // is stored in the form BignUtils wraps it into, not as a raw ObjectIdentifier.
        tb.append(CKA_PK_PARAMS, BignUtils.wrapParametersOid(paramsOid));
        tb.append(CKA_SUBJECT, subject);
        
        return tb;
    }

    @Override
    protected TemplateBuilder buildPrivateKeyTemplate(int keyType, byte[] subject) {
        // The private template follows the same order as the public one but carries no parameters
        // attribute.
        TemplateBuilder tb = new TemplateBuilder();
        ((PeltelinProvider)getProvider())
            .getTemplateFactory()
            .getAttributes(TemplateFactory.Operation.GENERATE, CKO_PRIVATE_KEY, keyType, tb);
        
        tb.append(CKA_SUBJECT, subject);
        // The two flags are added together and only when isExtractable() is true; otherwise the
        // private key keeps whatever extractable and sensitive values the factory defaults supply.
        if (isExtractable()) {
            tb.append(CKA_EXTRACTABLE, true);
            tb.append(CKA_SENSITIVE, false);
        }
        
        return tb;
    }
}
