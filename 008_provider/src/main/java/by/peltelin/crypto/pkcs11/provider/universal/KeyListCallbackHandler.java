/*
 * Answers this package's device callbacks without asking anyone. By default it selects every
 * device type and device, gives a single-choice device prompt the first device, and declines
 * storing the certificate to a device. Subclasses change these answers by overriding the four
 * protected methods, each of which gets the prompt, and handle maps the strings they return back
 * to indexes. Any other callback type stops handling with UnsupportedCallbackException; callbacks
 * earlier in the array are already answered by then.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class KeyListCallbackHandler implements CallbackHandler {

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        OUTER:
        for (Callback cb : callbacks) {
            if (cb instanceof DeviceTypeChoiceCallback) {
                DeviceTypeChoiceCallback dtcc = (DeviceTypeChoiceCallback) cb;
                String[] choices = dtcc.getChoices();
                String[] chosen = chooseDeviceTypes(dtcc.getPrompt(), choices);
                dtcc.setSelectedIndexes(getChosenIndexes(choices, chosen));
            } else if (cb instanceof DeviceChoiceCallback) {
                DeviceChoiceCallback dcc = (DeviceChoiceCallback) cb;
                String[] choices = dcc.getChoices();

                // In single selection the chosen string is matched to its first index. When
                // nothing matches, for example when chooseDevice returns null for an empty list,
                // no index is set and the loop moves on.
                if (!dcc.allowMultipleSelections()) {
                    String chosen = chooseDevice(dcc.getPrompt(), choices);
                    for (int i = 0; i < choices.length; i++) {
                        if (choices[i].equals(chosen)) {
                            dcc.setSelectedIndex(i);
                            continue OUTER;
                        }
                    }
                } else {
                    String[] chosen = chooseDevices(dcc.getPrompt(), choices);
                    dcc.setSelectedIndexes(getChosenIndexes(choices, chosen));
                }
            } else if (cb instanceof CertToContainerConfirmCallback) {
                CertToContainerConfirmCallback ctccc = (CertToContainerConfirmCallback) cb;
                boolean isOK = isStoreCertificateToDevice(ctccc.getPrompt());

                ctccc.setSelectedIndex(isOK ? CertToContainerConfirmCallback.YES : CertToContainerConfirmCallback.NO);
            } else {
                throw new UnsupportedCallbackException(cb);
            }
        }
    }

    /**
     * Returns the indexes, in ascending order, of the choices that equal any chosen string; for
     * example, choices [a, b, a] with chosen [a] give [0, 2]. The shortcut applies only when the
     * very same array object comes back, not merely an equal one.
     */
    private int[] getChosenIndexes(String[] choices, String[] chosen) {
        // unchanged choices mean everything is selected
        if (choices == chosen) {
            int[] indexes = new int[choices.length];

            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = i;
            }
            return indexes;
        }
        Set<Integer> result = new HashSet<>();

        for (int i = 0; i < choices.length; i++) {
            for (String elem : chosen) {
                if (choices[i].equals(elem)) {
                    result.add(i);
                }
            }
        }
        // The set drops indexes matched by more than one chosen string, and the sort restores the
        // ascending order the HashSet loses.
        int[] indexes = new int[result.size()];
        int i = 0;

        for (int elem : result) {
            indexes[i++] = elem;
        }
        Arrays.sort(indexes);
        return indexes;
    }

    protected String[] chooseDeviceTypes(String prompt, String[] supportedTypes) {
        return supportedTypes;
    }

    protected String[] chooseDevices(String prompt, String[] availableDevices) {
        return availableDevices;
    }

    protected String chooseDevice(String prompt, String[] availableDevices) {
        return availableDevices.length > 0 ? availableDevices[0] : null;
    }

    /**
     * This default makes handle answer NO, the same as the callback's default option.
     */
    protected boolean isStoreCertificateToDevice(String prompt) {
        return false;
    }
}
