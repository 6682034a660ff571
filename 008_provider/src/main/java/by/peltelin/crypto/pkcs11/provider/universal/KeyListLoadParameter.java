/*
 * Key store load parameter that carries only the CallbackHandlerProtection it was built with,
 * returned as the protection parameter.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import java.security.KeyStore;

public class KeyListLoadParameter implements KeyStore.LoadStoreParameter {

    private KeyStore.CallbackHandlerProtection protectionParameter;

    public KeyListLoadParameter(KeyStore.CallbackHandlerProtection protectionParameter) {
        this.protectionParameter = protectionParameter;
    }

    @Override
    public KeyStore.CallbackHandlerProtection getProtectionParameter() {
        return protectionParameter;
    }
}
