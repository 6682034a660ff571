/*
 * Callback invoked by RevocationEventReceiver after each successful CRL download.
 */
package by.calrimex.titanpossdklib;

public interface ICocUpdatedReceiver {
    void RegisterWasCocUpdated();
}
