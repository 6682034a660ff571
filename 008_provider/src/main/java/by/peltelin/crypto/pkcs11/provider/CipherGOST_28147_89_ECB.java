/*
 * Wraps and unwraps GOST 28147-89 secret keys on a PKCS#11 token using a fixed mechanism, and
 * routes the parameter spec by cipher mode. In encrypt or decrypt mode the spec becomes the
 * cipher's Parameters object. In unwrap mode it becomes an attribute template that is later
 * appended to the unwrapped key's template. Wrapping passes the cipher's own key handle and the
 * target key's handle to C_WrapKey. Unwrapping calls C_UnwrapKey, gives the new key a generated
 * CKA_ID under a shared lock, and returns a key that names it by virtual slot and that ID. Both
 * operations release the session resources in finally and rethrow PKCS11Exception as
 * ProviderException.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

public class CipherGOST_28147_89_ECB extends CipherGOST_28147_89 {
    /**
     * Set only when initCipherParameterSpec runs in unwrap mode; genUnwrappedSecretKeyTpl appends
     * it to each unwrapped key's template.
     */
    private TemplateBuilder unwrappedKeyParamTemplate;


    @Override
    protected int getMechanism() {
        // vendor-defined mechanism 0x8E000001
        return -1912602623;
    }

    @Override
    protected void initCipherParameterSpec(AlgorithmParameterSpec paramSpec)
            throws InvalidAlgorithmParameterException {
        // The two checks are separate, so a spec given in any other mode, such as wrap, is
        // ignored.
        if (this.isEncryptMode() || this.isDecryptMode()) {
            this.initCipherParameterInner(paramSpec);
        }

        if (this.isUnwrapMode()) {
            this.initUnwrappedKeyParameterInner(paramSpec);
        }
    }

    private void initCipherParameterInner(AlgorithmParameterSpec paramSpec)
            throws InvalidAlgorithmParameterException {
        Parameters result = null;
        result = Pkcs11ParametersFactory.createAvGostParameter(paramSpec);
        this.setCipherParameter(result);
    }

    private void initUnwrappedKeyParameterInner(AlgorithmParameterSpec paramSpec)
            throws InvalidAlgorithmParameterException {
        this.unwrappedKeyParamTemplate = Pkcs11ParametersFactory
                .createKeyGenParameterCkTemplate(paramSpec);
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        if (Util.isDebug()) Util.log(this.getClass().getName() +
                ".engineWrap(" +
                Util.getClassName(key) +
                ")");

        byte[] result = null;

        try {
            // If ensureInitialized throws, the finally block still calls release.
            this.ensureInitialized();

            CK_MECHANISM mechanism = new CK_MECHANISM();
            mechanism.mechanism = this.getMechanism();

            // The mechanism carries no parameter, and the wrapping key is the secret key the
            // cipher holds in its session. The token returns the encrypted key bytes.
            result = this.getCryptoki().C_WrapKey(
                    this.getSession().getSessionId(),
                    mechanism,
                    this.getSessionSecretKey().getHandle(),
                    this.getSessionWrappedKey(key).getHandle());
        } catch (PKCS11Exception e) {
            // ProviderException is unchecked, so token failures escape the declared checked
            // exceptions while keeping the original as the cause.
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } finally {
            this.release();
        }

        return result;
    }

    /**
     * Accepts only SecretKeyGOST_28147_89 and resolves it to its session object. Any other key
     * gives an InvalidKeyException, which leaves engineWrap after release has run.
     */
    private Pkcs11SessionObject getSessionWrappedKey(Key key)
            throws PKCS11Exception, InvalidKeyException {
        Pkcs11SessionObject result = null;
        if (key instanceof SecretKeyGOST_28147_89) {
            SecretKeyGOST_28147_89 secretKey = (SecretKeyGOST_28147_89) key;
            result = this.getSessionKey(secretKey);
            return result;
        } else {
            throw new InvalidKeyException("Invalid wrapped key instance.");
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey,
                               String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        if (Util.isDebug()) Util.log(this.getClass().getName() +
                ".engineUnwrap(wrappedKey, " +
                wrappedKeyAlgorithm +
                "," + wrappedKeyType +
                ")");

        SecretKey result = null;

        // Empty input or a null algorithm returns null before any token call and without calling
        // release.
        if (wrappedKey == null || wrappedKey.length == 0) {
            return null;
        }

        if (wrappedKeyAlgorithm == null) {
            return null;
        }

        // The name must match exactly, case included.
        if (!wrappedKeyAlgorithm.equals("GOST_28147_89")) {
            throw new NoSuchAlgorithmException(MessageFormat.format(
                    "Unsupported wrapped key algorithm {0}.",
                    wrappedKeyAlgorithm));
        }

        // A wrong key type is also reported as NoSuchAlgorithmException.
        if(wrappedKeyType != Cipher.SECRET_KEY) {
            throw new NoSuchAlgorithmException("Wrapped key type must be Cipher.SECRET_KEY.");
        }

        try {
            Pkcs11SessionObject sessionUnwrappingKey = this
                    .getSessionSecretKey();

            CK_MECHANISM mechanism = new CK_MECHANISM();
            mechanism.mechanism = this.getMechanism();

            // The template is the base template for the fixed key type plus the parameters stored
            // at unwrap-mode init.
            TemplateBuilder unwrappedSecretKeyTpl = this.genUnwrappedSecretKeyTpl();
            long unwrappedSecretKeyHandle = this.getCryptoki().C_UnwrapKey(
                    this.getSession().getSessionId(),
                    mechanism,
                    sessionUnwrappingKey.getHandle(),
                    wrappedKey,
                    unwrappedSecretKeyTpl.toCkAttributeArray());

            // The same lock guards ID generation in key agreement, so generating an ID and writing
            // it to CKA_ID happen as one step relative to every holder of the lock.
            synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
                byte[] id = Pkcs11Tool.generateSecretKeyId(this.getCryptoki(),
                        this.getSession(),
                        unwrappedSecretKeyHandle);
                Pkcs11Tool.setAttributeValue(this.getCryptoki(), this.getSession(), unwrappedSecretKeyHandle, CKA_ID, id);
                // The returned key refers to the token object by slot and CKA_ID, not by session
                // handle.
                result = new SecretKeyGOST_28147_89(this.getVirtualSlotId(), id);
            }

        } catch (PKCS11Exception e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } finally {
            this.release();
        }

        return result;
    }

    private TemplateBuilder genUnwrappedSecretKeyTpl() {
        // vendor-defined key type 0x8E000000
        TemplateBuilder tb = KeyGeneratorAbstr
                .buildCkTemplate(-1912602624);
        return tb.append(this.unwrappedKeyParamTemplate);
    }
}
