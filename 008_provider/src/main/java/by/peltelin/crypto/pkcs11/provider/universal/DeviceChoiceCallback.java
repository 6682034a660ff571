/*
 * Choice callback over device names that always allows multiple selections, with the caller's
 * default index.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import javax.security.auth.callback.ChoiceCallback;

public class DeviceChoiceCallback extends ChoiceCallback {

    private static final long serialVersionUID = -5600017599509081773L;

    public DeviceChoiceCallback(String prompt, String[] devices, int chosenDefaultIndex) {
        super(prompt, devices, chosenDefaultIndex, true);
    }
}
