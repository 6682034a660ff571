/*
 * Tracks a revocation-list download through the events pushed by the fiscal client's revocation
 * service. A start event clears Complete. A successful CRL download notifies the registered
 * ICocUpdatedReceiver, clears the error state and sets Complete, while a failed download sets
 * Complete together with the error flag and the exception message. Config-download events are only
 * logged.
 */
package by.calrimex.titanpossdklib;

import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadConfigSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlErrorEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationSubscriber;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.StartDownloadCrlEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevocationEventReceiver implements RevocationSubscriber {

    private static final Logger logger = LoggerFactory.getLogger(RevocationEventReceiver.class);

    /**
     * Complete is true after either success or failure, so callers need InError to tell the two
     * apart.
     */
    public boolean Complete;
    private boolean mInError;

    public boolean InError() {
        return mInError;
    }

    private String mErrorText = "";
    private ICocUpdatedReceiver mCocUpdatedReceiver;

    public String ErrorText() {
        return mErrorText;
    }

    /**
     * This must be set before the first successful CRL event, because that path calls the receiver
     * without a null check.
     */
    public void setCallbackContext(ICocUpdatedReceiver cocUpdatedReceiver) {
        mCocUpdatedReceiver = cocUpdatedReceiver;
    }

    @Override
    public void onRevocationServiceEvent(RevocationEvent revocationEvent) {
        if (revocationEvent instanceof StartDownloadCrlEvent) {
            Complete = false;
            StartDownloadCrlEvent event = (StartDownloadCrlEvent) revocationEvent;
            logger.info("Start to download CRL for [" + event.getLabel() + "]");
            return;
        }

        if (revocationEvent instanceof DownloadConfigSuccededEvent) {
            String label = ((DownloadConfigSuccededEvent) revocationEvent).getLabel();
            logger.info("File received: " + label);
            return;
        }

        if (revocationEvent instanceof DownloadCrlSuccededEvent) {
            DownloadCrlSuccededEvent event = (DownloadCrlSuccededEvent) revocationEvent;
            String message = "CRL updated for " + event.getLabel();
            // A CRL number of 0 leaves both the number and the date out of the message; the date
            // is appended only when the number is nonzero.
            if (event.getCrlNumber() != 0) {
                message += ". # " + event.getCrlNumber();
                if (event.getCrlThisUpdate() != null) {
                    message += ". date " + event.getCrlThisUpdate();
                }
            }
            logger.info(message);
            mCocUpdatedReceiver.RegisterWasCocUpdated();
            mInError = false;
            mErrorText = "";
            Complete = true;
            return;
        }

        if (revocationEvent instanceof DownloadCrlErrorEvent) {
            // The start event does not clear the error flag, so it stays set until a later
            // successful download.
            Complete = true;
            DownloadCrlErrorEvent event = (DownloadCrlErrorEvent) revocationEvent;
            mInError = true;
            mErrorText = event.getException().getMessage();
            logger.warn("CRL download failed for [" + event.getLabel() + "], error: " + event.getException().getMessage());
        }
    }
}
