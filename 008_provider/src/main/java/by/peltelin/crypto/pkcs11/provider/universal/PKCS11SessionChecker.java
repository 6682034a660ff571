/*
 * Runs checkSessions on each registered virtual token at a fixed interval, from one background
 * daemon thread. The singleton is created when the class initialises, and it starts that thread
 * only when the interval is positive. Otherwise add still records tokens, but nothing ever checks
 * them. Tokens are held weakly and guarded by locking the map, so add waits while a pass runs.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.Util;

import java.util.WeakHashMap;

class PKCS11SessionChecker implements Runnable {

    /**
     * Seconds between passes, read once from a system property; the default of 300 gives one pass
     * every five minutes.
     */
    private static final long INTERVAL = Long.getLong("by.peltelin.crypto.provider.pkcs11.sessionCheckInterval", 300);
    private static final PKCS11SessionChecker instance = new PKCS11SessionChecker();
    private WeakHashMap<Pkcs11VirtualToken, Boolean> tokens = new WeakHashMap<Pkcs11VirtualToken, Boolean>();

    static PKCS11SessionChecker getInstance() {
        return instance;
    }

    private PKCS11SessionChecker() {
        if (INTERVAL > 0) {
            if (Util.isDebugUniversal()) {
                Util.logUni("Starting PKCS11SessionChecker with " + INTERVAL + " seconds interval");
            }
            Thread thread = new Thread(this, "PKCS11SessionChecker");
            thread.setDaemon(true);
            thread.start();
        }
    }

    void add(Pkcs11VirtualToken token) {
        if (Util.isDebugUniversal()) {
            Util.logUni("Adding virtual token to checker thread, vsi: " + token.getVirtualSlotId());
        }
        synchronized (tokens) {
            tokens.put(token, Boolean.TRUE);
        }
    }

    public void run() {
        while (true) {
            try {
                // Sleeping first means a newly added token waits up to one interval for its first
                // check; 300 seconds becomes 300000 ms.
                Thread.sleep(INTERVAL * 1000);
                if (Util.isDebugUniversal()) {
                    Util.logUni("PKCS11SessionChecker fire");
                }
                synchronized (tokens) {
                    for (Pkcs11VirtualToken token : tokens.keySet()) {
                        if (token != null) {
                            if (Util.isDebugUniversal()) {
                                Util.logUni("PKCS11SessionChecker checking token, vsi: " + token.getVirtualSlotId());
                            }
                            try {
                                token.checkSessions();
                            } catch (RuntimeException ex) {
                                if (Util.isDebugUniversal()) {
                                    Util.logUni("PKCS11SessionChecker check failed: " + ex);
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt skips the current pass; the loop then sleeps again rather than
                // stopping.
                ;
            }
        }
    }

}
