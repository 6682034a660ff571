/*
 * Choice callback over device type names that allows multiple selections; KeyListCallbackHandler
 * answers it through chooseDeviceTypes.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import javax.security.auth.callback.ChoiceCallback;

public class DeviceTypeChoiceCallback extends ChoiceCallback {

    private static final long serialVersionUID = 8226599171167104351L;

    public DeviceTypeChoiceCallback(String prompt, String[] deviceTypes, int chosenDefaultIndex) {
        super(prompt, deviceTypes, chosenDefaultIndex, true);
    }
}
