/*
 * Generates session secret keys on a PKCS#11 token behind the JCE KeyGeneratorSpi interface. Only
 * engineInit(AlgorithmParameterSpec, SecureRandom) prepares the generator: it picks a virtual slot
 * if none is set and turns the spec into parameterTemplate. The other two init forms throw.
 * engineGenerateKey runs inside LoginController.doReleasableAction on the shared pkcs11Common. It
 * sends the fixed defaults, the subclass key type and parameterTemplate to C_GenerateKey with the
 * subclass mechanism, then stores a generated CKA_ID on the new object and lets the subclass wrap
 * slot id and id into a SecretKey.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public abstract class KeyGeneratorAbstr extends KeyGeneratorSpi implements ProviderDependent, PKCS11Constants, PeltelinExtensions {
    /**
     * Every cryptoki, session and slot call goes through this one instance, which is also handed
     * to LoginController, so login, generation and release all act on the same session and slot.
     */
    private Pkcs11Common pkcs11Common = new Pkcs11Common(true);
    
    /**
     * Stays unset until the spec form of engineInit runs, so that call must come before
     * engineGenerateKey; generateSecretKeyTemplate appends it after the default attributes.
     */
    protected TemplateBuilder parameterTemplate;

    protected KeyGeneratorAbstr() {
        super();
    }

    protected PKCS11 getCryptoki() {
        return pkcs11Common.getCryptoki();
    }

    /**
     * 
     * @return сессию
     */
    protected Pkcs11Session getSession() {
        return pkcs11Common.getSession();
    }

    long getVirtualSlotCount() {
        return pkcs11Common.getVirtualSlotCount();
    }

    protected long getVirtualSlotId() {
        return pkcs11Common.getVirtualSlotId();
    }
    
    long getTheVirtualSlotId() {
        return pkcs11Common.getTheVirtualSlotId();
    }

    protected Pkcs11VirtualToken getVirtualToken() {
        return pkcs11Common.getVirtualToken();
    }

    void release() {
        pkcs11Common.release();
    }
    
    void setVirtualSlotId(long virtualSlotId) {
        pkcs11Common.setVirtualSlotId(virtualSlotId);
    }

    @Override
    protected void engineInit(SecureRandom random) {
        // Throws whatever the debug flag, so a caller that passes only a random source gets
        // UnsupportedOperationException.
        if (Util.isDebug()) Util.log(this.getClass().getName() + ".engineInit(" + Util.getClassName(random) + ")");

        // не используется
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (Util.isDebug()) Util.log(this.getClass().getName() + ".engineInit(" + params + ", " + Util.getClassName(random) + ")");

        // initVirtualSlot only fills the slot when none is chosen yet, so a slot set earlier
        // through setVirtualSlotId is kept across re-initialisation.
        initVirtualSlot();
        initParameter(params);

        initSecureRandom(random);
    }

    protected void initParameter(AlgorithmParameterSpec algorithmparameterspec) throws InvalidAlgorithmParameterException {
        parameterTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(algorithmparameterspec);
    }

    private void initSecureRandom(SecureRandom random) {
        // переданный источник случайности не используется
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        if (Util.isDebug()) Util.log(this.getClass().getName() + ".engineInit(" + keySize + ", " + Util.getClassName(random) + ")");

        // не используется
        throw new UnsupportedOperationException();
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (Util.isDebug()) Util.log(this.getClass().getName() + ".engineGenerateKey()");

        // The Action returns Object, so the generated key is cast back to SecretKey here.
        return (SecretKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
            @Override
            public Object doAction() throws PKCS11Exception {
                return generateSecretKey();
            }
        });
    }

    private SecretKey generateSecretKey() throws PKCS11Exception {
        TemplateBuilder secretKeyTpl = generateSecretKeyTemplate();

        CK_MECHANISM secretKeyMech = new CK_MECHANISM();
        // Mechanism and key type both come from the subclass; the key type is also placed in the
        // template through buildCkTemplate.
        secretKeyMech.mechanism = getMechanism();

        long secretKeyHandle = getCryptoki().C_GenerateKey(getSession().getSessionId(), secretKeyMech, 
                secretKeyTpl.toCkAttributeArray());

        SecretKey key;
        // Id generation and writing CKA_ID run under the shared SECRET_KEY_ID_GENERATOR_LOCK.
        // Other code that takes the same lock cannot interleave between choosing an id and storing
        // it. A subclass overriding createSecretKey(long) also runs under this lock.
        synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
            key = createSecretKey(secretKeyHandle);
        }

        return key;
    }

    protected SecretKey createSecretKey(long secretKeyHandle) throws PKCS11Exception {
        // The id is derived from the fresh object's handle and written to it as CKA_ID; the
        // returned key carries only the slot id and this id, not the handle.
        byte[] id = Pkcs11Tool.generateSecretKeyId(getCryptoki(), getSession(), secretKeyHandle);
        Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secretKeyHandle, CKA_ID, id);
        return createSecretKey(getVirtualSlotId(), id);
    }

    /**
     * Шаблон ключевых атрибутов. Значения по умолчанию:
     * <ul>
     * <li>CKA_CLASS = CKO_SECRET_KEY</li>
     * <li>CKA_KEY_TYPE = переопределено в наследниках</li>
     * <li>CKA_TOKEN = false</li>
     * <li>CKA_DECRYPT = true</li>
     * <li>CKA_ENCRYPT = true</li>
     * <li>CKA_WRAP = true</li>
     * <li>CKA_UNWRAP = true</li>
     * <li>CKA_EXTRACTABLE = true</li>
     * <li>CKA_SENSITIVE = false</li>
     * <li>CKA_SIGN = true</li>
     * <li>CKA_VERIFY = true</li>
     * </ul>
     * Дополняется шаблоном параметров, заданным при инициализации.
     * 
     * @return the generated template
     */
    protected TemplateBuilder generateSecretKeyTemplate() {
        // атрибуты секретного ключа
        TemplateBuilder tb = buildCkTemplate(getKeyType());
        return tb.append(parameterTemplate);
    }

    /**
     * Public and static so other code can build the same eleven default attributes. Under PKCS#11,
     * CKA_TOKEN false makes a session object that disappears with the session. CKA_SENSITIVE false
     * with CKA_EXTRACTABLE true lets the key value be read back.
     */
    public static TemplateBuilder buildCkTemplate(int keyType) {
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_CLASS, CKO_SECRET_KEY);
        tb.append(CKA_KEY_TYPE, keyType);
        tb.append(CKA_TOKEN, false);
        tb.append(CKA_DECRYPT, true);
        tb.append(CKA_ENCRYPT, true);
        tb.append(CKA_WRAP, true);
        tb.append(CKA_UNWRAP, true);
        tb.append(CKA_EXTRACTABLE, true);
        tb.append(CKA_SENSITIVE, false);
        tb.append(CKA_SIGN, true);
        tb.append(CKA_VERIFY, true);
        return tb;
    }

    /**
     * Возвращает механизм в зависимости от реализации в наследниках.
     * 
     * @return mechanism identifier
     */
    protected abstract int getMechanism();
    
    /**
     * Возвращает тип ключа в зависимости от реализации в наследниках. Устанавливаетя в {@link KeyGeneratorAbstr#generateSecretKeyTemplate()}
     * 
     * @return key type
     */
    protected abstract int getKeyType();

    /**
     * Создает секретный ключ. Реализация в наследниках.
     * 
     * @param virtualSlotId номер виртуального слота
     * @param id идентификатор
     * @return the generated key
     */
    protected abstract SecretKey createSecretKey(long virtualSlotId, byte[] id);
    
    public abstract PeltelinProvider getProvider();    
    
    /**
     * Инициализация номера виртуального слота текущим номером по умолчанию
     */
    public void initVirtualSlot() {
        // Zero means no slot chosen yet. If the provider uses the soft token and has no virtual
        // token, the soft token's slot is taken; in every other case the provider's virtual token
        // supplies the slot.
        if (getTheVirtualSlotId() == 0) {
            PeltelinProvider provider = getProvider();
            if (provider.isUsingSoftToken() && provider.getVirtualToken() == null) {
                setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
            } else {
                setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId()); 
            }
        }
    }

}
