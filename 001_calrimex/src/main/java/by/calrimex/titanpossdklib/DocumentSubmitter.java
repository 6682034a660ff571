/*
 * Each run() call makes at most one sending pass over the documents held in the token. It reads
 * the SKO document count and, when nothing is pending and the shift is closed, runs time
 * synchronization if needed. Otherwise it fetches documents from the token, submits each through
 * the fiscal client, and hands the server's ticket back to the token to accept. Any failure sets
 * an error flag, an error text and a wait counter, so the next SEND_REPEAT_SECONDS calls skip
 * sending; a lone ShiftState document in the SKO pauses sending for 10 calls. The in-process flag
 * guards against re-entry, finish() sets the interrupt flag that stops further passes, and
 * UpdateTokenContext installs a new token and clears that flag.
 */
package by.calrimex.titanpossdklib;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.calrimex.jskotools.Sko;
import by.calrimex.skodocumens.CustNfDocumentShiftState;
import by.calrimex.skodocumens.SkoDocumentBase;
import by.calrimex.skodocumens.SkoDocumentsFactory;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentSubmitter implements Runnable {

    /**
     * This counts run() calls, not seconds, so the wait lasts 30 seconds only if run() is
     * scheduled once per second.
     */
    private static final int SEND_REPEAT_SECONDS = 30;
    private static final Logger logger = LoggerFactory.getLogger(DocumentSubmitter.class);

    private final FiscalClient mClient;
    private FiscalSoftwareToken mToken;
    private final Sko mSko;
    private IShiftHelper mShiftHelper;
    private TimeSyncronizer mTymeSyncronizer;
    private SkoDocumentsFactory mSkoDocumentsFactory;
    /**
     * True for the length of one pass, including the error sleep in the outer catch, so an
     * overlapping run() call returns at once.
     */
    private boolean mSubmitterInProcess;
    private boolean mNeedInterrupt;
    /**
     * Holds the number of run() calls still to skip. It is set to SEND_REPEAT_SECONDS after any
     * send failure and to 10 while a single ShiftState document is waiting.
     */
    private int mWaitCounter = 0;

    /**
     * Holds the age in days, rounded to two decimals, of the last document decoded while sending.
     * It is -1 until the first pass sets it, and 0 when nothing is pending or decoding fails.
     */
    private double mOldestDocumentAge = -1;

    public double getOldestDocumentAge() {
        return mOldestDocumentAge;
    }

    /**
     * Caches a positive ShiftState check, so the token's first document is read only once while
     * the count stays at 1.
     */
    private boolean mCheckedOneShiftStateInSko = false;

    private long mLastRunTimeMillis;

    public long GetLastRunTimeMillis() {
        return mLastRunTimeMillis;
    }

    public boolean InProcess() {
        return mSubmitterInProcess;
    }

    private boolean mInError;

    public boolean InError() {
        return mInError;
    }

    private String mErrorText = "";

    public String ErrorText() {
        return mErrorText;
    }

    /**
     * Starts at 60 so the very first pass logs the status line and the memory dump; after that,
     * since the post-increment passes 0 through 60 before matching again, it logs once every 61
     * passes.
     */
    private int alivecnt = 60;

    /**
     * The token and the client both come from the given Sko, and the time synchronizer is built
     * from that pair.
     */
    public DocumentSubmitter(Sko sko, IShiftHelper shiftHelper) {
        mToken = sko.getToken();
        mClient = sko.getClient();
        mSko = sko;
        mShiftHelper = shiftHelper;
        mSubmitterInProcess = false;
        mNeedInterrupt = false;
        mTymeSyncronizer = new TimeSyncronizer(mToken, mClient);
        mSkoDocumentsFactory = new SkoDocumentsFactory();
    }

    public void UpdateTokenContext(FiscalSoftwareToken token) {
        mToken = token;
        // The synchronizer is rebuilt because it holds the old token; the client is kept.
        mTymeSyncronizer = new TimeSyncronizer(mToken, mClient);
        // the token was opened again (after close or unplug): sending resumes once the workers start
        mNeedInterrupt = false;
    }

    @Override
    public void run() {

        // This returns before the last-run time is stamped, so a call rejected as overlapping does
        // not update GetLastRunTimeMillis.
        if (mSubmitterInProcess) {
            return;
        }

        mLastRunTimeMillis = System.currentTimeMillis();
        // Set by finish(); every call returns here until the token context is updated.
        if (mNeedInterrupt) {
            return;
        }

        mSubmitterInProcess = true;

        try {
            int documentsCount = mSko.getDocumentsCount();
            logger.trace("run - enter run, DC:{}", documentsCount);

            if (alivecnt++ == 60) {
                logger.info("DC:{}  NC:{}  NR:{}  AGE:{}", documentsCount,
                        mSko.getNextChequeNumber(), mSko.getNextReportNumber(), mOldestDocumentAge);
                mSko.dumpSkoMemoryState("on submitter idle");
                alivecnt = 0;
            }


            // A waiting pass does nothing else, not even time synchronization.
            if (mWaitCounter > 0) {
                mWaitCounter -= 1;
                logger.trace("run - in WaitCounter {}", mWaitCounter);
            } else if (checkOneShiftStateInSko()) {
                // if one shift state document in sko - wait until this possible
                mWaitCounter = 10;
            } else {

                // Time is synchronized only when the SKO holds no documents, the shift is closed
                // and the synchronizer reports that a sync is needed.
                if (documentsCount == 0 && !mShiftHelper.isShiftOpened() && (mTymeSyncronizer.needTimeSyncronization())) {
                    // try time synchro on closed shift
                    mTymeSyncronizer.performTimeSyncronization();
                }

                if (documentsCount == 0 ) {
                    mOldestDocumentAge = 0;
                } else {

                    // Нужно извлекать документы из токена и вообще без разбора отправлять на сервер.

                    List<TokenDocument> tokenDocuments = mToken.getDocuments(1);
                    // If the list is empty although the count is nonzero, the age is reset to 0
                    // and nothing is sent.
                    if (!tokenDocuments.isEmpty()) {

                        mSko.dumpSkoMemoryState("before submit");
                        for (TokenDocument tokenDoc : tokenDocuments) {

                            // The age is refreshed for every document, so after the loop it
                            // reflects the last one decoded.
                            decodeDocumentAge(tokenDoc);

                            TokenDocumentTicket ticket;

                            try {
                                byte[] content = tokenDoc.getContent();
                                int len = content.length;
                                final byte eventType = (byte) 0xf0;
                                final byte auxCheckDataType = (byte) 0xf1;
                                // Empty content gets -1 as its type byte, which matches none of
                                // the markers, so it is logged as Fiscal; the label is used only
                                // for logging.
                                final byte d_type = len > 0 ? content[0] : (byte) -1;
                                String s_doc_type = "Fiscal";
                                if (d_type == eventType) {
                                    s_doc_type = "Event";
                                } else if (d_type == auxCheckDataType) {
                                    s_doc_type = "AuxCheckData";
                                }

                                final byte shiftStateType = (byte) 0xf3;
                                if (d_type == shiftStateType) {
                                    s_doc_type = "ShiftState";
                                }

                                logger.info("{} Document {} in CKO, length {} bytes (total DC:{})", s_doc_type, tokenDoc.getId(), len, documentsCount);
                                // If submitDocument throws, the catch below stops the whole batch
                                // with break, leaving the remaining documents for a pass after the
                                // wait.
                                ticket = mClient.submitDocument(tokenDoc);
                                logger.info("{} Document {} Success sent to server", s_doc_type, tokenDoc.getId());

                            } catch (Exception e) {
                                logger.error("Error send to server, repeat after 30 s, error: " + e.getMessage());
                                mErrorText = "Ошибка передачи документов " + e.getMessage();
                                mInError = true;
                                mWaitCounter = SEND_REPEAT_SECONDS;
                                break;
                            }

                            mSko.resetDocumentsCount();

                            // A rejected ticket is not passed to the token; the batch stops and
                            // the wait counter is armed.
                            if (!ticket.isAccepted()) {
                                logger.error("AcceptTicked {} rejected by server: {} [{}]", tokenDoc.getId(), ticket.getErrorMessage(),
                                        ticket.getErrorCode());
                                mErrorText = "Документ отвергается сервером " + ticket.getErrorMessage();
                                mInError = true;
                                mWaitCounter = SEND_REPEAT_SECONDS;
                                break;
                            }

                            mSko.resetDocumentsCount();

                            // When the token accepts the ticket, the error state is cleared and
                            // the loop moves on to the next document; when it does not, control
                            // falls through to the error path below.
                            if (mToken.acceptTicket(ticket)) {
                                logger.info("AcceptTicked {} : confirmed ", tokenDoc.getId());
                                mErrorText = "";
                                mInError = false;
                                mSko.resetDocumentsCount();
                                continue;
                            }

                            logger.error("AcceptTicked {} : not accepted, interrupt {} {}", tokenDoc.getId(), ticket.getErrorMessage());
                            mErrorText = "Подтверждение сервера не принято токеном";
                            mInError = true;
                            mWaitCounter = SEND_REPEAT_SECONDS;
                            break;
                        }

                        mSko.dumpSkoMemoryState("after submit");
                    } else {
                        mOldestDocumentAge = 0;
                    }
                }
            }

        } catch (Exception ex) {
            // After finish() has set the interrupt flag, errors are dropped silently. Otherwise
            // this thread sleeps 30 s while mSubmitterInProcess is still true, so every run() call
            // in that time returns at once.
            if (!mNeedInterrupt) {
                logger.error("error: " + ex.getMessage());
                try {
                    Thread.sleep(SEND_REPEAT_SECONDS * 1000);
                } catch (Exception exu) {
                }
            }
        }
        mSubmitterInProcess = false;
    }

    /**
     * Returns true only when the SKO count is exactly 1 and the token's first document has at
     * least 200 bytes of content starting with the ShiftState marker 0xf3. Any count other than 1
     * clears the cache.
     */
    private boolean checkOneShiftStateInSko() throws TokenException, IOException, UnpluggedTokenException {

        if (mSko.getDocumentsCount() != 1) {
            mCheckedOneShiftStateInSko = false;
            return false;
        }

        if (mCheckedOneShiftStateInSko) {
            return true;
        }

        // ok we have one document in СKO - maybe it it ShiftState ?
        TokenDocument tokenDoc = mToken.getFirstDocument();
        byte[] content = tokenDoc.getContent();
        if (content != null && content.length >= 200) {
            final boolean res = content[0] == (byte) 0xf3;
            if (res) {
                mCheckedOneShiftStateInSko = true;
            }
            return res;
        }

        return false;
    }

    /**
     * Parses the content through the factory. If the factory returns null or the document has no
     * DocDate, the previous age is kept. For a ShiftState document the token's date is set before
     * DocDate is read.
     */
    private void decodeDocumentAge(TokenDocument tokenDoc) {

        try {
            SkoDocumentBase document = mSkoDocumentsFactory.createSkoDocument(tokenDoc.getContent());
            if (document == null) {
                return;
            }

            if (document instanceof CustNfDocumentShiftState) {
                ((CustNfDocumentShiftState) document).setTokenDate(tokenDoc.getDate());
            }

            if (document.DocDate == null) {
                return;
            }

            long l_now = new Date().getTime();
            long l_doc = document.DocDate.getTime();
            // Example: a document 36 hours old gives 129,600,000 ms, which becomes 129,600 s, then
            // 1.5 days, and rounds to 1.5.
            long l = l_now - l_doc;
            l = l / 1000;
            double d = l;
            d = d / 60 / 60 / 24;
            d = Math.round(d * 100.0) / 100.0;
            mOldestDocumentAge = d;
            logger.debug("OldestDocumentAge is {} days", mOldestDocumentAge);

        } catch (Exception e) {
            logger.error("decodeDocumentDate {}", e.getMessage());
            mOldestDocumentAge = 0;
        }
    }

    /**
     * Polls the token's count every 100 ms while more than one document remains, for at most 99
     * sleeps (about 9.9 s). It sends nothing itself, so it relies on run() draining the token
     * meanwhile. The interrupt flag is set even when the wait times out or the count query throws.
     */
    public void finish() {
        try {
            int cnt = 100;
            logger.debug("Wait all documents sent up to 10s..");
            while (mToken.getDocumentsCount() > 1) {
                if (--cnt == 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception ie) {
                }
            }
        } catch (Exception e) {
            logger.error("Error {} in finish scope", e.getMessage());

        }
        logger.debug("Done.");
        mNeedInterrupt = true;
    }


}
