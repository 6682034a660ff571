/*
 * Yes/no information prompt whose default is NO; KeyListCallbackHandler answers it through
 * isStoreCertificateToDevice.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import javax.security.auth.callback.ConfirmationCallback;

public class CertToContainerConfirmCallback extends ConfirmationCallback {

    private static final long serialVersionUID = 3125675597887987419L;

    public CertToContainerConfirmCallback(String prompt) {
        super(prompt, INFORMATION, YES_NO_OPTION, NO);
    }
}
