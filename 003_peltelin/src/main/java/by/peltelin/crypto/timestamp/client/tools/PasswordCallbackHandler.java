/*
 * Answers the callbacks of the provider login done by ReplyValidator. It requires a virtual slot
 * callback, changes its slot id from 0 to 1, and fills any password callback from a system
 * property. Any other callback type aborts with UnsupportedCallbackException, and when several
 * callbacks of one type arrive, the last one is used.
 */
package by.peltelin.crypto.timestamp.client.tools;

import by.peltelin.crypto.provider.Pkcs11VirtualSlotCallback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class PasswordCallbackHandler implements CallbackHandler {

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        PasswordCallback pc = null;
        Pkcs11VirtualSlotCallback vsc = null;

        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback) {
                pc = (PasswordCallback) callback;
            } else if (callback instanceof Pkcs11VirtualSlotCallback) {
                vsc = (Pkcs11VirtualSlotCallback) callback;
            } else {
                throw new UnsupportedCallbackException(callback,
                                "Unrecognized Callback - only supports username/password");
            }
        }

        // Unlike a missing password callback, a missing slot callback is an error.
        if (vsc == null) {
            throw new NullPointerException("Virtual slot callback cannot be null.");
        }
        // A slot id of 0 is replaced with 1; any other id is kept.
        if (vsc.getVirtualSlotId() == 0) {
            vsc.setVirtualSlotId(1);
        }
        if (pc != null) {
            // The token password comes from a system property; without it none is given.
            String password = System.getProperty("by.peltelin.crypto.timestamp.client.password");
            if (password != null) {
                pc.setPassword(password.toCharArray());
            }
        }
    }
}
