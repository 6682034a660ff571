package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * 
 * <p>
 * Абстрактный генератор секретных ключей BelT.
 * 
 */
public abstract class KeyGeneratorBelT extends AbstractBignKeyGenerator {

    /**
     * A value of 0 means no CKA_VALUE_LEN is placed in the template. Only engineInit(int,
     * SecureRandom) sets it, and that call stores the key size as given, without checking it.
     */
    private int valueLength = 0;
    
    /**
     * Возвращает идентификатор механизма генерации ключа,
     * соответствующий алгоритму формируемого ключа.
     * 
     * @return Возвращает идентификатор механизма генерации ключа.
     */
    protected int getMechanism() {
        return CKM_BELT_KEY_GEN;
    }
    
    /**
     * Возвращает тип ключа, соответствующий генерируемому ключу.
     * 
     * @return Возвращает тип генерируемого ключа.
     */
    protected int getKeyType() {
        return CKK_BELT;
    }
    
    /**
     * Создание экземпляра {@link SecretKey} по дескриптору ключа
     * @param virtualSlotId
     * виртуальный слот
     * @param secretKeyHandle
     * дескриптор секретного ключа
     * @param keyIdentifier
     * идентификатор ключа
     * @return экземпляр
     * {@link SecretKey}
     */
    protected SecretKey createSecretKey(final long virtualSlotId, 
            final long secretKeyHandle, byte[] keyIdentifier) {
        // This variant keeps the object handle in the key. The two-argument variant refers to the
        // key by identifier only.
        return new SecretKeyBelTMemory(getVirtualSlotId(), 
                secretKeyHandle, keyIdentifier);
    }
    
    protected SecretKey createSecretKey(final long virtualSlotId, byte[] keyIdentifier) {
        return new SecretKeyBelT(getVirtualSlotId(), keyIdentifier);        
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineInit" + 
                "(" + keySize + ", " + Util.getClassName(random) + ")");
        }
        // длина ключа запоминается и задаётся в шаблоне, параметры не передаются
        this.valueLength = keySize;
        try {
            // No parameters are passed on, so the superclass receives null. This overload cannot
            // throw a checked exception, so a rejection surfaces as a ProviderException with the
            // original as its cause.
            engineInit(null, random);
        } catch (InvalidAlgorithmParameterException e) {
            final ProviderException pe = new ProviderException("invalid parameters");
            pe.initCause(e);
            throw pe;
        }
    }
    
    @Override
    protected TemplateBuilder generateSecretKeyTemplate() {
        TemplateBuilder tb = super.generateSecretKeyTemplate();
        if (0 != valueLength) {
            tb.append(CKA_VALUE_LEN, valueLength);
        }
        return tb;
    }
    

}
