/*
 * Keeps a fiscal token's clock in step with the fiscal server on a retry schedule. A caller polls
 * needTimeSyncronization and, when it returns true, calls performTimeSyncronization. That method
 * has the token build a request, sends the request through the client, and passes the returned
 * ticket back to the token. Each outcome rewrites the one shared deadline mNextSyncTime: 60
 * minutes ahead after the token accepts, and 5 minutes ahead after a server rejection, a token
 * rejection or any exception.
 */
package by.calrimex.titanpossdklib;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSyncronizer {

    private final static Logger logger = LoggerFactory.getLogger(TimeSyncronizer.class);

    private final FiscalSoftwareToken mToken;
    private final FiscalClient mClient;

    /**
     * Holds epoch milliseconds; starting at 0 makes the first poll return true, so a sync runs
     * right away.
     */
    private long mNextSyncTime = 0;

    public TimeSyncronizer(FiscalSoftwareToken token, FiscalClient client) {
        mToken = token;
        mClient = client;
    }

    public boolean needTimeSyncronization() {
        boolean res = System.currentTimeMillis() > mNextSyncTime;
        return res;
    }

    public void performTimeSyncronization() {
        try {
            // init time synchronization - send request to server
            TimeSync timeSyncRequest = mToken.generateTimeSyncRequest();
            TimeSyncTicket time_ticket = mClient.synchronizeTime(timeSyncRequest);
            if (!time_ticket.isAccepted()) {
                logger.error("TymeSync request rejected by server");
                mNextSyncTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
            } else {
                logger.debug("TymeSync request sent to server");
                // send incoming values to token
                if (!mToken.acceptTimeSyncTicket(time_ticket)) {
                    mNextSyncTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
                    logger.error("TymeSync ticket rejected by token");
                } else {
                    mNextSyncTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(60);
                    logger.info("TymeSync accepted by token and complete.");
                }
            }
        } catch (Exception e) {
            // Exceptions from either the token or the client land here and are treated like a
            // rejection, so a failing server is retried every 5 minutes instead of hourly.
            mNextSyncTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
            logger.error("TymeSync common error {}", e.getMessage());
        }
    }
}
