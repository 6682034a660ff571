/*
 * Records device events in two ways: createEvent serializes them as custom documents written to
 * the SKO through SkoWriter, and sendEventDirect signs them with the token and sends them to the
 * server on a background task. Each named helper maps to a fixed code and parameter pair; some use
 * only the written path, some only the direct path, and some use both or fall back from one to the
 * other. Token error codes arriving through ITokenErrorsReceiver become events, with overflow and
 * hardware-error events throttled to one per five minutes. Two flags suppress repeats of the
 * CKO-on event and of the written blocked event.
 */
package by.calrimex.titanpossdklib;

import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;
import by.calrimex.Utils;
import by.calrimex.jskotools.ITokenErrorsReceiver;
import by.calrimex.jskotools.Sko;
import by.calrimex.skodocumens.CustNfDocumentEvent;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsHelper implements ITokenErrorsReceiver {

    private static final Logger logger = LoggerFactory.getLogger(EventsHelper.class);
    private static final int TOKEN_ERROR_OVERFLOW = 103;
    private static final int BLOCKED_BY_KKO = 106;
    private final Sko mSko;
    private final SkoWriter mSkoWriter;
    /**
     * Counts consecutive code-3 events. Once it passes 100, further code-3 events are dropped but
     * still reported as successful.
     */
    private int mEvents3;
    /**
     * Incremented before serialization, so the count also includes events whose serialization or
     * write later fails; callers may reset it through the setter.
     */
    private int mEventsCount;
    private boolean mEventCkoOnAlreadySent;
    private boolean mEventTsokBlockedAlreadyWritten;

    public int getEventsCount() {
        return mEventsCount;
    }

    public void setEventsCount(int value) {
        mEventsCount = value;
    }

    public String getLastError() {
        return mLastError;
    }

    private String mLastError = "";

    public EventsHelper(Sko sko, SkoWriter skoWriter) {
        mEventCkoOnAlreadySent = false;
        mEventTsokBlockedAlreadyWritten = false;
        mSko = sko;
        mSkoWriter = skoWriter;

        logger.debug("EventsSubmitter constructor");

    }

    /**
     * A null date is replaced with the current time. Only a signing failure returns false and sets
     * mLastError. The send itself runs asynchronously on the common fork-join pool, so true means
     * the event was signed and queued, not delivered, and network errors are only logged.
     */
    private boolean sendEventDirect(int eventCode, String eventParameter, String eventAttachment, Date eventDate)
    {
        if (eventDate == null) {
            eventDate = new Date();
        }
        mLastError = "";

        final SignedEvent signedEvent;
        try {
            logger.info("Send Event Direct {}-{}", eventCode, eventParameter);
            DeviceEvent deviceEvent = new DeviceEvent(mSko.getSerialNumber(), mSko.getCashRegisterIDL(), eventDate, eventCode, eventParameter, eventAttachment);
            signedEvent = mSko.getToken().signEvent(deviceEvent);
        } catch (Exception e) {
            logger.error("Error send direct event {}-{} {}", eventCode, eventParameter, e.getMessage());
            mLastError = e.getMessage();
            return false;
        }

        CompletableFuture.runAsync(() -> {
            try {
                mSko.getClient().sendEvent(signedEvent);
                logger.info("Send Event Direct {}-{} - sent", eventCode, eventParameter);
            } catch (IOException e) {
                logger.error("Error client send direct event {}-{} {}", eventCode, eventParameter, e.getMessage());
            }
        });

        return true;
    }

    public boolean createEvent(int eventCode, String eventParameter, String eventAttachment, Date eventDate) {
        mLastError = "";

        if (eventDate == null) {
            eventDate = new Date();
        }

        logger.info("Create Event {}-{} attach:{} eventdate: {}", eventCode, eventParameter, eventAttachment, Utils.dateToString(eventDate));

        // Example: on the 101st consecutive code-3 event the pre-increment gives 101, which is
        // over 100, so nothing is written and true is returned. Any other event code resets the
        // run to 0.
        if (eventCode == 3) {
            if (++mEvents3 > 100) {
                logger.error("Too many CKO events with code 3 : {}", mEvents3 );
                return true;
            }
        } else {
            mEvents3 = 0;
        }
        mEventsCount++;

        CustNfDocumentEvent nfdEvent = new CustNfDocumentEvent();
        nfdEvent.DocDate = eventDate;
        nfdEvent.TokenSerial = mSko.getSerialNumber();
        nfdEvent.CashRegisterId = mSko.getCashRegisterIDL();
        nfdEvent.Code = eventCode;
        nfdEvent.Parameter = eventParameter;
        nfdEvent.Attachment = eventAttachment;

        if (!nfdEvent.serializeDocument()) {
            mLastError = nfdEvent.getLastError();
            logger.error("Error serialize event {}", nfdEvent.getLastError());
            return false;
        }

        // On success SkoWriter also triggers the registered shift-state persistence.
        if (!mSkoWriter.writeDocument(nfdEvent)) {
            mLastError = mSkoWriter.getLastError();
            logger.error("Error write event as custom document");
            return false;
        }

        return true;
    }

    /**
     * Clears the blocked flag, so the next blocked event is written again. It records the CKO-on
     * event only once per instance and falls back to a direct send when the write fails.
     */
    public boolean sendEventCkoOn() {

        mEventTsokBlockedAlreadyWritten = false;

        if (mEventCkoOnAlreadySent) {
            return true;
        }

        boolean res = createEvent(1010, "0", "", null);
        if (!res) {
            res = sendEventDirect(1010, "0", "", null);
        }

        if (res) {
            mEventCkoOnAlreadySent = true;
        }

        return res;
    }

    public boolean sendEventCkoOff() {
        return createEvent(1011, "0", "", null);

    }

    public boolean sendEventOnShiftOpen() {
        mEventTsokBlockedAlreadyWritten = false;
        return createEvent(26, "0", "", null);
    }

    public boolean sendEventTsokDate(Date tcokDate) {
        return createEvent(1005, "0", "", tcokDate);
    }

    public boolean sendEventOnShiftClose() {
        return createEvent(27, "0", "", null);
    }

    public boolean sendEventOnZReportError() {
        return createEvent(3, "102", "", null);
    }

    /**
     * The direct send happens on every call, while the written event is repeated only until one
     * write succeeds. The flag is reset by sendEventCkoOn and sendEventOnShiftOpen, and the method
     * returns true whatever the outcome.
     */
    public boolean sendEventOnTsokBlocked() {
        sendEventDirect(3, "103", "", null);
        if (mEventTsokBlockedAlreadyWritten) {
            return true;
        }
        mEventTsokBlockedAlreadyWritten = createEvent(3, "103", "", null);
        return true;
    }

    public boolean sendEvent24hours() {
        return createEvent(3, "105", "", null);
    }

    public boolean sendEvent7days() {
        return createEvent(3, "104", "", null);
    }

    public boolean sendEventTokenHardwareErrorException() {
        return sendEventDirect(3, "100", "", null);
    }

    @Override
    public boolean sendEventOvewflow() {
        // Overflow is both sent directly and written; only the result of the write is returned.
        sendEventDirect(3, "101", "", null);
        return createEvent(3, "101", "", null);
    }

    public boolean sendEventBlockedByKko() {
        return createEvent(3, "106", "", null);
    }

    /**
     * These fields hold the earliest time the next event may be sent, not the time of the last
     * one.
     */
    private long mLastTimeOfTokenOverflowEvent = 0;
    private long mLastTimeOfTokenHardwareErrorEvent = 0;

    @Override
    public void registerTokenException(int code, String message) {

        // Example: an overflow at time t sends an event and blocks further overflow events until t
        // plus 300,000 ms.
        if (code == TOKEN_ERROR_OVERFLOW) {
            // not more than once every 5 minutes
            if (mLastTimeOfTokenOverflowEvent > System.currentTimeMillis()) {
                return;
            }
            mLastTimeOfTokenOverflowEvent = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
            sendEventOvewflow();
            return;
        }

        if (code == BLOCKED_BY_KKO) {
            sendEventBlockedByKko();
            return;
        }

        // token hardware error event - not more than once every 5 minutes
        if (mLastTimeOfTokenHardwareErrorEvent > System.currentTimeMillis()) {
            return;
        }
        mLastTimeOfTokenHardwareErrorEvent = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
        sendEventTokenHardwareErrorException();
    }
}
