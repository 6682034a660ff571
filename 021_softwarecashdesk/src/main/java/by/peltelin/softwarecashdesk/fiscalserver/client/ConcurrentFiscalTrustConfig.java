/*
 * Keeps the CRL list behind a lock with a count of active readers, so native CRL objects are not
 * closed while a reader between addUser and removeUser may hold them. A replacement given while
 * readers exist is parked as pending and applied by the removeUser call that brings the count to
 * zero. Lists that leave use are closed outside the lock, skipping any CRL object also in the list
 * kept in use.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Concurrent {@link ClientCAStore} implementation.
 *
 * @implNote {@link ConcurrentFiscalTrustConfig#addUser()} and {@link ConcurrentFiscalTrustConfig#removeUser()}
 * must be called before usage of {@link ClientCAStore#getClientCrlStore()},
 * to prevent closing native CRL-resources in the time of usage.
 *
 * For changing crl store should be called {@link FiscalTrustConfig#setClientCrlStore(List)}.
 * Method creates copy of crl list to apply changes.
 * Unused CRLs must be closed to prevent memory leakage.
 */
class ConcurrentFiscalTrustConfig extends FiscalTrustConfig implements ClientCAStore {

    protected ConcurrentFiscalTrustConfig(RootMode rootMode,
                                          List<X509Certificate> clientRootStore,
                                          List<X509Certificate> clientCertStore,
                                          List<X509CRL> clientCrlStore,
                                          CertAuthorityTypeConverter typeConverter) {
        super(rootMode, clientRootStore, clientCertStore, typeConverter);
        this.typeConverter = typeConverter;
        // The initial list is converted to native-backed CRLs and wrapped read-only; a null list
        // stays null rather than becoming empty.
        this.clientCrlStore = clientCrlStore != null ?
                Collections.unmodifiableList(typeConverter.convertCrls(clientCrlStore)) : null;
    }

    @Override
    public void addUser() {
        lock.lock();
        try {
            ++usersCounter;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeUser() {

        List<X509CRL> crlsToClose = null;
        List<X509CRL> crlsInUse = null;

        lock.lock();
        try {
            // Only the call that drops the count to zero swaps in a pending list; with two
            // readers, the first removeUser leaves the count at 1 and changes nothing.
            if ((--usersCounter == 0) && hasNewClientCrlStore) {

                crlsToClose = clientCrlStore;
                clientCrlStore = (newClientCrlStore != null) ?
                        Collections.unmodifiableList(typeConverter.convertCrls(newClientCrlStore)) : null;
                crlsInUse = clientCrlStore;

                newClientCrlStore = null;
                hasNewClientCrlStore = false;
            }
        } finally {
            lock.unlock();
        }

        // Closing happens after unlock so native release does not hold up other threads; CRLs
        // carried over into the new list are spared by identity.
        close(crlsToClose, crlsInUse);
    }

    @Override
    public List<X509CRL> getClientCrlStore() {
        // Must be called under ClientCAStore#addUser() lock, otherwise
        // it's impossible to guarantee that crl-resources won't be closed in the time of usage
        return clientCrlStore;
    }

    @Override
    public void setClientCrlStore(List<X509CRL> clientCrlStore) {

        List<List<X509CRL>> crlsToClose = new ArrayList<>();
        List<X509CRL> crlsInUse = null;

        lock.lock();
        try {
            // With no readers the new list replaces the current one at once, and both the old
            // current list and any unapplied pending list are closed.
            if (usersCounter == 0) {
                crlsToClose.add(this.clientCrlStore);
                crlsToClose.add(this.newClientCrlStore);

                this.clientCrlStore = (clientCrlStore != null) ?
                        Collections.unmodifiableList(typeConverter.convertCrls(clientCrlStore)) : null;
                crlsInUse = this.clientCrlStore;

                newClientCrlStore = null;
                hasNewClientCrlStore = false;

            } else {
                crlsToClose.add(newClientCrlStore);

                // Here clientCrlStore is the parameter, not the field, so the pending list is
                // stored unconverted and the old pending list is closed except for CRL objects the
                // incoming list also holds.
                crlsInUse = clientCrlStore;
                newClientCrlStore = clientCrlStore;
                hasNewClientCrlStore = true;
            }
        } finally {
            lock.unlock();
        }

        for (List<X509CRL> crlList : crlsToClose) {
            close(crlList, crlsInUse);
        }
    }

    private void close(List<X509CRL> crlsToClose, List<X509CRL> crlsInUse) {
        if (crlsToClose == null) {
            return;
        }

        for (X509CRL crl : crlsToClose) {
            if (!isUsed(crl, crlsInUse)) {
                typeConverter.close(crl);
            }
        }
    }

    private boolean isUsed(X509CRL crl, List<X509CRL> crlsInUse) {
        if (crlsInUse == null) {
            return false;
        }

        for (X509CRL nextCrl : crlsInUse) {
            // Identity, not equals, decides use, since conversion passes existing native CRLs
            // through as the same objects.
            if (crl == nextCrl) {
                return true;
            }
        }
        return false;
    }

    private final ReentrantLock lock = new ReentrantLock();
    private final CertAuthorityTypeConverter typeConverter;
    private int usersCounter;
    private List<X509CRL> clientCrlStore;
    private List<X509CRL> newClientCrlStore;
    /**
     * Needed beside newClientCrlStore because a pending null list is a valid request to clear the
     * store.
     */
    private boolean hasNewClientCrlStore;
}
