package by.peltelin.crypto.pkcs11.provider.avhsm;

import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.Util;

import java.util.WeakHashMap;

import sun.security.util.Debug;

/**
 * This class performs sessions refresh in different tokens in its own thread to
 * keep AvHSM slots alive. Runnable awakens in seconds set by
 * by.peltelin.crypto.provider.avhsm.sessionCheckInterval system property (value
 * zero means disabled). Default value is 5 minutes.
 *
 */
class AvHSMSessionChecker implements Runnable {

    /**
     * Given in seconds, default 300 (5 minutes). Zero or a negative value starts no thread.
     */
    private static final long INTERVAL = Long.getLong("by.peltelin.crypto.provider.avhsm.sessionCheckInterval", 5L * 60L);

    private static final Debug debug = Debug.getInstance("avhsm");

    private static final AvHSMSessionChecker instance = new AvHSMSessionChecker();

    /**
     * Weak keys: a token is dropped once nothing else references it, so registering it here does
     * not keep it alive.
     */
    private WeakHashMap<Pkcs11VirtualToken, Boolean> tokens = new WeakHashMap<Pkcs11VirtualToken, Boolean>();

    /**
     * Retrieve instance of checker.
     *
     * @return instance of checker.
     */
    static AvHSMSessionChecker getInstance() {
        return instance;
    }

    /**
     * Private constructor. It starts runnable, if necessary.
     */
    private AvHSMSessionChecker() {
        if (INTERVAL > 0) {
            if (debug != null) {
                Util.log(debug, "Starting AvHSMSessionChecker with " + INTERVAL + " seconds interval");
            }
            Thread thread = new Thread(this, "AvHSMSessionChecker");
            // Daemon, so the checker never keeps the JVM running.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Add token instance to checker.
     *
     * @param e token instance to add.
     */
    void add(Pkcs11VirtualToken e) {
        // Tokens are recorded even when no thread was started; in that case they are never
        // checked.
        synchronized (tokens) {
            tokens.put(e, Boolean.TRUE);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // An interrupt is swallowed and the loop goes on.
        while (true) {
            try {
                // Example: the default 300 s gives a 300000 ms sleep.
                Thread.sleep(INTERVAL * 1000);
                if (debug != null) {
                    Util.log(debug, "AvHSMSessionChecker fire");
                }
                // The same lock as add guards the iteration against concurrent registration.
                synchronized (tokens) {
                    for (Pkcs11VirtualToken token : tokens.keySet()) {
                        if (token != null) {
                            if (debug != null) {
                                Util.log(debug, "AvHSMSessionChecker checking token, vsi: " + token.getVirtualSlotId());
                            }
                            // An unchecked exception from checkSessions is logged and the next
                            // token is checked.
                            try {
                                token.checkSessions();
                            } catch (RuntimeException ex) {
                                if (debug != null) {
                                    Util.log(debug, "AvHSMSessionChecker check failed: " + ex);
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // nothing
            }
        }
    }
}
