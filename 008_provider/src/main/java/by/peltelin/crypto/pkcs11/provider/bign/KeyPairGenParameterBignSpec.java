package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.provider.Entropy;
import by.peltelin.crypto.provider.KeyPairGenParameterSpec;
import by.peltelin.crypto.provider.Pkcs11KeyPairGenParameterSpec;

import sun.security.x509.X500Name;

/**
 * 
 * <p>
 * Параметры генерации ключевой пары Bign
 * 
 */
interface KeyPairGenParameterBignSpec extends KeyPairGenParameterSpec, Entropy, Pkcs11KeyPairGenParameterSpec {
    /**
     * Возвращает DN владельца ключа.
     * 
     * @return DN владельца ключа.
     */
    X500Name getKeySubjectName();
    
    /**
     * Устанавливает имя владельца ключа
     *  
     * @param keySubjectName имя владельца ключа
     */
    public void setKeySubjectName(X500Name keySubjectName);
    
    /**
     * Установка метки ключа
     *
     * @param label метка ключа
     */
    void setLabel(char[] label);

    /**
     * Получение метки ключа
     *
     * @return метка ключа
     */
    char[] getLabel();
}
