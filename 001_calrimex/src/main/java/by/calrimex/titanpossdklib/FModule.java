/*
 * Acts as the entry point the host calls to drive a fiscal device wrapper (Sko). The constructor
 * wires the device, document writer, events helper and shift state together. init() brings up the
 * device, a thread pool and certificate and revocation timers. pinCodeAuth() unlocks the device,
 * loads shift state and starts background workers. Each document operation runs a chain of guard
 * checks, takes the next cheque number, serializes and validates the document, writes it through
 * Sko and only then updates ShiftStateObj and fills a result object. mLastError is the shared
 * error channel: most public methods clear it on entry and set it on failure, and finit() tears
 * everything down.
 */
package by.calrimex.titanpossdklib;

import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationSubscriber;
import by.calrimex.Utils;
import by.calrimex.jskotools.Sko;
import by.calrimex.skodocumens.CustNfDocumentAuxCheckData;
import by.calrimex.skodocumens.SkoDocumentMCheck;
import by.calrimex.skodocumens.SkoDocumentMDeposit;
import by.calrimex.skodocumens.SkoDocumentMIssuingCash;
import by.calrimex.skodocumens.SkoDocumentMReturn;
import by.calrimex.skodocumens.SkoDocumentMRollback;
import by.calrimex.skodocumens.SkoDocumentMWithdrawal;
import by.calrimex.skodocumens.SkoDocumentMZReport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

//
//			Fiscal module.
//
//			Implements exported functions for Titan
//

public class FModule implements ICocUpdatedReceiver, IShiftHelper {
    private static final Logger logger = LoggerFactory.getLogger(FModule.class);
    private static final String BUILD_DATE = "2025-02-27";
    private static final String MODULE_VERSION = "0.107";
    /**
     * Directory used for persisted shift state, the revocation task context and the fakecert
     * marker file checked in checkCertificate.
     */
    private final String mBasePath;
    /**
     * PIN given to the constructor; when non-empty, init() authenticates with it automatically
     * under the cashier id "AUTOMATIC".
     */
    private final String mPin;
    private EventsHelper mEventsHelper;
    private Sko mSko;
    private ShiftStateObj mShiftStateObj;
    /**
     * The writer also receives the shift state through registerShiftStateWriter in the
     * constructor, so device writes and shift bookkeeping go through one object.
     */
    private by.calrimex.titanpossdklib.SkoWriter mSkoWriter;

    public Sko getSko() {
        return mSko;
    }

    /**
     * Result of the last real certificate query; it starts true, so CertificateState() reports
     * true before any check has run.
     */
    private boolean mCertificateState = true;

    public boolean CertificateState() {
        return mCertificateState;
    }

    /**
     * Guards startWorkers and stopWorkers against double start or double stop.
     */
    private boolean mWorkersStarted = false;
    /**
     * Set true only at the end of a successful pinCodeAuth; no code in this class sets it back to
     * false.
     */
    private boolean mPinCodeAuthentificated = false;
    private ScheduledExecutorService mExecutorService;
    /**
     * Handle of the scheduled document-submitter task; the watchdog and stopWorkers cancel it and
     * replace it with a new schedule.
     */
    private Future mDocumentsSubmitterWorker;
    private DocumentSubmitter mDocumentsSubmitter;
    private java.util.Timer mTimerWatchdogPeriodicalThreads;
    // Revocation
    private RevocationService mRevocationService;
    private RevocationSubscriber mRevocationEventSubscriber;
    private CocCheckUpdateTimerTask mCocCheckUpdateTimerTask;

    @Override
    public void RegisterWasCocUpdated() {
        // Clearing the cache flag makes the next checkCertificate query Sko again instead of
        // returning the cached success. This object is registered as the receiver's callback in
        // startCocCheckerTask.
        mLastCheckCertificateOkNotNeedCheckAgain = false;
    }

    private BlockStateCheckTimerTask mBlockStateCheckTimerTask;

    private DocumentLoader mDocumentLoader; // downloader
    public boolean isPinCodeAuthentificated() {
        return mPinCodeAuthentificated;
    }

    private boolean mInitialized = false;
    /**
     * An empty value means no error from this class; getLastError then falls back to the shift
     * state's own error text.
     */
    private String mLastError = "";
    private Properties mProperties = new Properties();
    /**
     * Stamped onto every document as Cashier; pinCodeAuth replaces it when given a non-null
     * cashier.
     */
    private String mCashierId = "ADM";
    /**
     * Remembers the last PIN so that pinCodeAuth(null, null), called from checkInitizlied after a
     * re-init, can authenticate again without the caller repeating it.
     */
    private String mLastPin = "";
    private java.util.Timer mTimerCocCheck;
    private java.util.Timer mTimerCertCheck;
    private java.util.Timer mTimerBlockStateCheck;
    /**
     * Set only from a successful certificate check, so failures are never cached and are retried
     * on each call.
     */
    private boolean mLastCheckCertificateOkNotNeedCheckAgain = false;

    public String getLastError() {
        // Falls back to the shift state's error when this class has none, so errors raised inside
        // ShiftStateObj still reach the caller.
        if (mLastError.isEmpty()) {
            return mShiftStateObj.getLastError();
        }
        return mLastError;
    }

    public String getDocumentsSenderStatus() {
        // The submitter is created in the first init(), so before that this reports an empty
        // status.
        return mDocumentsSubmitter == null ? "" : mDocumentsSubmitter.ErrorText();
    }

    public String getRevocationServiceStatus() {
        // The subscriber is created as a RevocationEventReceiver in the constructor and never
        // reassigned, so this cast holds.
        return ((RevocationEventReceiver) mRevocationEventSubscriber).ErrorText();
    }

    /**
     * Only wires the collaborating objects together; init() must be called before any device or
     * document operation.
     */
    public FModule(String server, String serialNumber, String pinCode, String basePath) {
        logger.info("-----------------------------------------------------------");
        logger.info("FModule ver {} {}", MODULE_VERSION, BUILD_DATE);
        Properties prop = System.getProperties();
        logger.info("JRE ver {}", prop.getProperty("java.runtime.version"));
        logger.trace("CP {}", prop.getProperty("java.class.path"));
        logger.debug("JavaHome {}", prop.getProperty("java.home"));
        logger.debug("Timezone {}", prop.getProperty("user.timezone"));
        logger.debug("JavaLibraryPath {}", prop.getProperty("java.library.path"));
        // The PIN is logged only as a mask, never in clear text.
        logger.info("AIS-PKS-server:{} Serial:{} Pin:{}", server,
                serialNumber.isEmpty() ? "NONE" : serialNumber,
                pinCode.isEmpty() ? "NONE" : "***");
        logger.debug("BasePath {}", prop.getProperty("BasePath"));
        logger.debug("UserDir {}", prop.getProperty("user.dir"));
        mBasePath = basePath;
        mProperties.put("ServerUrl", server);
        mProperties.put("PIN", pinCode);
        // ServerUrl and PIN are put first, and putAll then copies every system property over them,
        // so a system property with either key overrides the constructor argument.
        mProperties.putAll(System.getProperties());
        mSko = new Sko(mProperties, basePath);
        mSkoWriter = new by.calrimex.titanpossdklib.SkoWriter(mSko);
        mEventsHelper = new EventsHelper(mSko, mSkoWriter);
        // Token errors from both the device and the shift state are routed to the events helper.
        mSko.registerITokenErrorsReceiver(mEventsHelper);
        mRevocationEventSubscriber = new RevocationEventReceiver();
        mShiftStateObj = new ShiftStateObj(mSko, mBasePath);
        mShiftStateObj.registerITokenErrorsReceiver(mEventsHelper);
        mSkoWriter.registerShiftStateWriter(mShiftStateObj);
        // auto auth if any
        mPin = pinCode;
        if (!mPin.isEmpty()) {
            logger.info("Configured PIN: {}", "***");
        }
        logger.debug("FModule done");
    }

    /**
     * Returns true when already initialized but still sets an informational message in mLastError.
     * Heavy objects (pool, submitter, revocation service, timers, loader) are built only while
     * mExecutorService is null, which holds on the first call and again after finit() nulls it.
     */
    public Boolean init() {
        logger.debug("init");
        if (mInitialized) {
            mLastError = "Модуль уже инициализирован";
            logger.info("Already initialized");
            return true;
        }
        mLastError = "";
        if (!mSko.init()) {
            mLastError = mSko.getLastError();
            logger.error(mLastError);
            return false;
        }
        if (mExecutorService == null) {
            // pool for document submitting and telemetry tasks
            mExecutorService = Executors.newScheduledThreadPool(5);
            mDocumentsSubmitter = new DocumentSubmitter(mSko, this);
            // Run without an event because no PIN authentication has happened yet; pinCodeAuth
            // repeats the check with events enabled.
            checkCertificate(false);
            mRevocationService = mSko.getFiscalClientFactory().createRevocationService();
            mTimerCertCheck = new java.util.Timer();
            TimerCertCheckTask timerCertCheckTask = new TimerCertCheckTask();
            // First run after 1 second, then every minute. Because success is cached, the timer
            // only reaches the device again after a failure or after RegisterWasCocUpdated clears
            // the cache.
            mTimerCertCheck.scheduleAtFixedRate(timerCertCheckTask, TimeUnit.SECONDS.toMillis(1), TimeUnit.MINUTES.toMillis(1));
            mDocumentLoader = new DocumentLoader();
            mDocumentLoader.setContext(mSko.getClientAvCashProxy(),
                    mSko.getSerialNumber(),
                    mSko.getCashRegisterIDL());
            // revocation service check enable
            boolean doStartRevocationService = Boolean.parseBoolean(System.getProperty("DoStartRevocationService", "true"));
            if (doStartRevocationService) {
                startCocCheckerTask();
            }
        } else {
            // Re-init path reached when the device lost its initialized state but the pool still
            // exists: only the submitter's token is refreshed.
            mDocumentsSubmitter.UpdateTokenContext(mSko.getToken());
        }
        logger.debug("Init done.");
        mInitialized = true;
        // Auto-authentication happens after mInitialized is set, because pinCodeAuth calls
        // checkInitizlied, which would otherwise call init again.
        if (!mPin.isEmpty()) {
            pinCodeAuth(mPin, "AUTOMATIC");
        }
        // handler for SIGTERM
        Signal.handle(new Signal("TERM"), new SignalHandler() {
            @Override
            public void handle(Signal sig) {
                logger.info("SIGTERM received");
                finit();
                System.exit(0);
            }
        });
        return true;
    }

    /**
     * Syncs mInitialized with the device's real state. If the device is not initialized it re-runs
     * init and then pinCodeAuth(null, null), which reuses mLastPin and keeps the current cashier.
     * Passing a null PIN makes pinCodeAuth skip its own call back into this method, which prevents
     * recursion.
     */
    public boolean checkInitizlied() {
        mInitialized = mSko.isInitizlied();
        if (mInitialized) {
            return true;
        }
        // попытаемся инит
        if (init()) {
            pinCodeAuth(null, null);
            return true;
        }
        return false;
    }

    /**
     * Order: stop the certificate timer, stop revocation checking, close the device (which stops
     * workers when authenticated), stop any workers still running, then shut down the pool and
     * null it so a later init() rebuilds everything.
     */
    public void finit() {
        mLastError = "";
        logger.info("Finit - begin");
        if (mTimerCertCheck != null) {
            mTimerCertCheck.cancel();
        }
        stopCocCheckerTask();
        close();
        if (mWorkersStarted) {
            stopWorkers();
        }
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
        logger.info("FINIT - done. {}", mLastError);
    }

    /**
     * Returns true without doing anything when the device or this module is not initialized. The
     * CKO-off event is sent and workers are stopped only when the device is PIN-authenticated.
     */
    public boolean close() {
        mLastError = "";
        if (!mSko.isInitizlied()) {
            return true;
        }
        logger.info("close");
        if (!mInitialized) {
            return true;
        }
        if (mSko.isPinAuthentificated()) {
            mEventsHelper.sendEventCkoOff();
            stopWorkers();
        }
        boolean res = mSko.close();
        if (res) {
            return true;
        }
        mLastError = mSko.getLastError();
        return false;
    }

    /**
     * A null pin means "reuse mLastPin" and skips the init check. A null cashier keeps the current
     * cashier. If the device is already authenticated the method returns true right after storing
     * the arguments; for example, pinCodeAuth(null, "X") then only switches the cashier id.
     */
    public boolean pinCodeAuth(String pin, String cashier) {
        mLastError = "";
        if (pin != null) {
            if (!checkInitizlied()) {
                mLastError = mSko.getLastError();
                return false;
            }
        }
        if (pin != null) {
            mLastPin = pin;
        }
        if (cashier != null) {
            mCashierId = cashier;
        }
        if (mSko.isPinAuthentificated()) {
            return true;
        }
        if (!mSko.pinCodeAuth(mLastPin)) {
            mLastError = mSko.getLastError();
            return false;
        }
        mSko.dumpSkoMemoryState("on auth");
        // Shift state is loaded only after authentication; if it is not ready afterwards, a forced
        // initialize is attempted, and checkCommonShiftConditions later refuses operations while
        // it is still not ready.
        mShiftStateObj.initialize();
        if (!mShiftStateObj.isReady()) {
            mShiftStateObj.doForcedInitialize();
        }
        checkCertificate(true); // sends an event if the certificate check fails
        // A failed CKO-on event aborts the method before workers start and before
        // mPinCodeAuthentificated is set, although the device itself stays authenticated.
        if (!mEventsHelper.sendEventCkoOn()) {
            mLastError = mEventsHelper.getLastError();
            return false;
        }
        // Workers start unless the system property DoStartWorkers is set to something other than
        // "true".
        boolean doStartWorkers = Boolean.parseBoolean(System.getProperty("DoStartWorkers", "true"));
        if (doStartWorkers) {
            startWorkers();
        }
        mPinCodeAuthentificated = true;
        return true;
    }

    // restarts the documents sender if it has not run for an hour or was cancelled
    private class TimerWatchdogPeriodicalThreadsTask extends java.util.TimerTask {
        /**
         * Runs hourly, starting one minute after startWorkers. For example, if the submitter last
         * ran 90 minutes ago, l_d is 5,400,000 ms, which exceeds the 3,600,000 ms limit, so the
         * task is cancelled and rescheduled with no initial delay and a 1-second gap. Exceptions
         * are swallowed because an exception escaping a TimerTask would cancel the whole Timer.
         */
        @Override
        public void run() {
            logger.debug("TimerWatchdogPeriodicalThreadsTask");
            long lim_millis = TimeUnit.HOURS.toMillis(1);
            long l_d = System.currentTimeMillis() - mDocumentsSubmitter.GetLastRunTimeMillis();
            logger.trace("Documents {}", l_d);
            if (l_d > lim_millis || mDocumentsSubmitterWorker.isCancelled()) {
                logger.warn("TimerWatchdogPeriodicalThreadsTask - Documents thread restart after {}", l_d);
                try {
                    mDocumentsSubmitterWorker.cancel(true);
                    mDocumentsSubmitterWorker = mExecutorService.scheduleWithFixedDelay(mDocumentsSubmitter, 0, 1, TimeUnit.SECONDS);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Needs init() to have created mExecutorService. It schedules the submitter (3-second initial
     * delay, then 1 second between runs), the hourly watchdog, and the block-state check (first
     * after 1 second, then every 20 minutes). The block-state task receives the shift state so it
     * can update BlockedState.
     */
    public boolean startWorkers() {
        mLastError = "";
        if (mWorkersStarted) {
            logger.warn("startWorkers already started");
            return false;
        }
        mWorkersStarted = true;
        try {
            // документы отсылаются с задержкой 1 секунда между запусками
            mDocumentsSubmitterWorker = mExecutorService.scheduleWithFixedDelay(mDocumentsSubmitter, 3, 1, TimeUnit.SECONDS);
            logger.info("Documents sender worker started");
            mTimerWatchdogPeriodicalThreads = new java.util.Timer();
            TimerWatchdogPeriodicalThreadsTask timerWatchdogPeriodicalThreadsTask = new TimerWatchdogPeriodicalThreadsTask();
            mTimerWatchdogPeriodicalThreads.scheduleAtFixedRate(timerWatchdogPeriodicalThreadsTask, TimeUnit.MINUTES.toMillis(1), TimeUnit.HOURS.toMillis(1));
            mTimerBlockStateCheck = new Timer();
            mBlockStateCheckTimerTask = new BlockStateCheckTimerTask();
            mBlockStateCheckTimerTask.setContext(mSko.getClientAvCashProxy(),
                    mSko.getSerialNumber(),
                    mSko.getCashRegisterIDL(),
                    mSko.getUnp(), mShiftStateObj);
            mTimerBlockStateCheck.scheduleAtFixedRate(mBlockStateCheckTimerTask, TimeUnit.SECONDS.toMillis(1), TimeUnit.MINUTES.toMillis(20));
            return true;
        } catch (Exception e) {
            mLastError = e.getMessage();
            logger.error("startWorkers {}",mLastError);
            return false;
        }
    }
    public String getBlockedTextReason()
    {
        // Returns an empty string rather than a stale reason when the shift state is not blocked.
        if (!mShiftStateObj.BlockedState.getIsBlocked())
            return "";
        return  mShiftStateObj.BlockedState.getBlockedTextReason();
    }
    public Object getIsBlocked()
    {
        // Returns the flag boxed as an Object.
        return mShiftStateObj.BlockedState.getIsBlocked();
    }
    public boolean isShiftStateObjReady()
    {
        return mShiftStateObj.isReady();
    }

    public String getShiftStateObjLastError()
    {
        return mShiftStateObj.getLastError();
    }
    public double getOldestDocumentAge()
    {
        return mDocumentsSubmitter.getOldestDocumentAge();
    }
    public int getLastRollbackDocNumber()
    {
        // Number of the last rolled-back document, which mrollback uses to refuse a second
        // rollback of the same number.
        return mShiftStateObj.LastRollbackDocNumber;
    }

    /**
     * Cancels both timers, then replaces the submitter task with one that runs every 200 ms while
     * finish() is called on the submitter. The final cancel after the try block stops whichever
     * submitter task is current at that point.
     */
    private void stopWorkers() {
        if (!mWorkersStarted) {
            logger.warn("Workers was not started");
            return;
        }
        mWorkersStarted = false;
        mTimerWatchdogPeriodicalThreads.cancel();
        mTimerWatchdogPeriodicalThreads = null;
        mTimerBlockStateCheck.cancel();
        mTimerBlockStateCheck = null;
        try {
            mDocumentsSubmitterWorker.cancel(true);
            mDocumentsSubmitterWorker = mExecutorService.scheduleWithFixedDelay(mDocumentsSubmitter, 0, 200, TimeUnit.MILLISECONDS);
            mDocumentsSubmitter.finish();
        } catch (Exception e) {
            logger.warn("DocumentsSubmitter-finish {}", e.getMessage());
        }
        mDocumentsSubmitterWorker.cancel(true);
    }

    /**
     * Periodic check that never sends events; failures only update mCertificateState and
     * mLastError.
     */
    private class TimerCertCheckTask extends TimerTask {

        @Override
        public void run() {
            checkCertificate(false);
        }
    }

    /**
     * If a file named fakecert exists under mBasePath, the check fails with a fixed message
     * without asking the device and without changing the cache or mCertificateState. Otherwise a
     * cached success returns at once. A real query copies the device's last error into mLastError
     * even on success, caches only a success, and sends the blocked event only on failure when
     * generateEvent is true.
     */
    public boolean checkCertificate(Boolean generateEvent) {
        if (Files.exists(Paths.get(mBasePath, "fakecert"))) {
            mLastError = "FAKECERT ERROR SIMULATE";
            return false;
        }
        mLastError = "";
        if (mLastCheckCertificateOkNotNeedCheckAgain) {
            logger.info("checkCertificate - OK (cached)");
            return true;
        }
        mCertificateState = mSko.checkCertificate();
        mLastError = mSko.getLastError();
        mLastCheckCertificateOkNotNeedCheckAgain = mCertificateState;
        if (mCertificateState) {
            return true;
        }
        if (generateEvent) {
            mEventsHelper.sendEventOnTsokBlocked();
        }
        return false;
    }

    public boolean inError() {
        // When the module cannot be initialized this returns false (not "in error") and leaves the
        // reason in mLastError, so callers must check that field as well.
        if (!checkInitizlied()) {
            mLastError = mSko.getLastError();
            return false;
        }
        boolean res = false;
        // Any one of the submitter, the shift state readiness or the revocation receiver reporting
        // a problem makes the result true.
        if (mDocumentsSubmitter.InError()) {
            res = true;
        }
        if (!mShiftStateObj.isReady()) {
            res = true;
        }
        if (((RevocationEventReceiver) mRevocationEventSubscriber).InError()) {
            res = true;
        }
        return res;
    }

    /**
     * Precedence: a block reason is set first, then overwritten by a submitter error, and a
     * revocation error is appended last. For example, blocked plus submitter error gives only the
     * submitter text, with the revocation text added after it if present.
     */
    public String getErrorsText() {
        String res = "";
        if (!checkInitizlied()) {
            return mSko.getLastError();
        }
        if (mShiftStateObj.BlockedState.getIsBlocked()) {
            res = mShiftStateObj.BlockedState.getBlockedTextReason();
        }
        if (!mDocumentsSubmitter.ErrorText().isEmpty()) {
            res = "Отправка документов: " + mDocumentsSubmitter.ErrorText();
        }
        if (!((RevocationEventReceiver) mRevocationEventSubscriber).ErrorText().isEmpty()) {
            res += " Обновление СОС: " + ((RevocationEventReceiver) mRevocationEventSubscriber).ErrorText();
        }
        return res;
    }

    //
    //				Revocation
    //
    public void startCocCheckerTask() {
        // CocInterval is read in minutes (default 60) before the already-started check; a
        // non-numeric value makes Long.parseLong throw NumberFormatException. The first run
        // happens after 1 second.
        long cocIntervalMinutes = Long.parseLong(System.getProperties().getProperty("CocInterval", "60"));
        logger.debug("Configured CocIntervalMinutes {}", cocIntervalMinutes);
        if (mCocCheckUpdateTimerTask != null) {
            logger.info("Start CocCheckerTask skip: already started");
            return;
        }
        logger.info("Start CocCheckerTask");
        mCocCheckUpdateTimerTask = new CocCheckUpdateTimerTask();
        mCocCheckUpdateTimerTask.setContext(mRevocationService, mRevocationEventSubscriber, mSko.getClientAvCashProxy(), mSko.getSerialNumber(), mBasePath);
        ((RevocationEventReceiver) mRevocationEventSubscriber).setCallbackContext(this);
        mTimerCocCheck = new java.util.Timer();
        mTimerCocCheck.scheduleAtFixedRate(mCocCheckUpdateTimerTask, TimeUnit.SECONDS.toMillis(1), TimeUnit.MINUTES.toMillis(cocIntervalMinutes));
    }

    /**
     * Returns true in every case; the fields are nulled so startCocCheckerTask can start a fresh
     * timer later.
     */
    public boolean stopCocCheckerTask() {
        mLastError = "";
        if (mCocCheckUpdateTimerTask != null) {
            mCocCheckUpdateTimerTask.stopRevocationService();
            mCocCheckUpdateTimerTask = null;
        }
        if (mTimerCocCheck != null) {
            mTimerCocCheck.cancel();
            mTimerCocCheck = null;
        }
        return true;
    }

    @Override
    public boolean isShiftOpened() {
        // Uses the cached mInitialized flag rather than checkInitizlied, so this never triggers an
        // init attempt.
        if (!mInitialized) {
            mLastError = mSko.getLastError();
            return false;
        }
        mLastError = "";
        return mShiftStateObj.ShiftOpened;
    }

    /**
     * Guards run in a fixed order (initialized, not blocked, authenticated, shift state ready,
     * optionally shift open), and the first failure's message is left in mLastError. Open shift,
     * X-report and cash queries pass false because they must work with a closed shift.
     */
    private boolean checkCommonShiftConditions(boolean checkShiftMustBeOpened) {
        mLastError = "";
        if (!checkInitizlied()) {
            mLastError = mSko.getLastError();
            return false;
        }
        if (mShiftStateObj.BlockedState.getIsBlocked()) {
            mLastError = mShiftStateObj.BlockedState.getBlockedTextReason();
            return false;
        }
        if (!mSko.isPinAuthentificated()) {
            mLastError = "Команда требует обязательной аутентификации";
            return false;
        }
        if (!mShiftStateObj.isReady()) {
            mLastError = "Неконсистентное состояние информации о смене. Необходима первичная синхронизация кассы.";
            return false;
        }
        if (checkShiftMustBeOpened && !mShiftStateObj.ShiftOpened) {
            mLastError = "Операция возможна только при открытой смене";
            return false;
        }
        return true;
    }

    /**
     * The shift can close only when no currency has a positive cash balance. For example, balances
     * {A: 0, B: 5} fail on B. Zero or negative balances pass. A null map returns false with
     * mLastError left empty.
     */
    private boolean checkCanShiftCloseConditions(boolean generateEvent) {
        mLastError = "";
        // in CashBox must be 0
        HashMap<String, BigDecimal> inBox = getCashInAllCurr();
        if (inBox == null) {
            return false;
        }
        for (Map.Entry<String, BigDecimal> entry : inBox.entrySet()) {
            if (entry.getValue().compareTo(BigDecimal.ZERO) > 0) {
                if (generateEvent) {
                    mEventsHelper.sendEventOnZReportError();
                }
                mLastError = "В кассе присутствуют наличные";
                return false;
            }
        }
        return true;
    }

    /**
     * A closed shift always passes. For a shift opened at 08:00 the limit is 08:00 the next day,
     * and because the comparison is strict, a call at exactly that millisecond already fails.
     */
    private boolean checkShift24hours(boolean generateEvent) {
        mLastError = "";
        if (!mShiftStateObj.ShiftOpened) {
            return true;
        }
        long shiftMax24time = mShiftStateObj.MZReport.ShiftOpenDate.getTime() + TimeUnit.HOURS.toMillis(24);
        long now = (new Date()).getTime();
        if (shiftMax24time > now) {
            return true;
        }
        mLastError = "Блокировка: смена открыта более 24 часов";
        if (generateEvent) {
            mEventsHelper.sendEvent24hours();
        }
        return false;
    }

    private boolean check7days() {
        // Unlike the other checks, this one sends its event on every failure, with no flag to
        // suppress it.
        if (!mSko.check7daysOldDoc()) {
            mLastError = mSko.getLastError();
            mEventsHelper.sendEvent7days();
            return false;
        }
        return true;
    }

    private boolean checkAllowedCurrency(String currency) {
        mLastError = "";
        if (!mSko.checkAllowedCurrency(currency)) {
            mLastError = "Валюта не определена " + currency;
            return false;
        }
        return true;
    }

    /**
     * Fails when the device or shift state reported anything in mLastError during getCashIn.
     * Otherwise it compares amounts: with 100 in the box, a sum of 150 fails and a sum of 100
     * passes.
     */
    private boolean checkCashInSumAvail(BigDecimal sum, String currency) {
        if (sum == BigDecimal.ZERO) {
            return true;
        }
        BigDecimal cashIn = getCashIn(currency);
        if (!mLastError.isEmpty()) {
            return false;
        }
        if (sum.compareTo(cashIn) > 0) {
            String s = "В кассе недостаточно наличных";
            mLastError = s;
            return false;
        }
        return true;
    }

    private boolean checkIsPositive(BigDecimal sum) {
        // Zero counts as valid; only a negative sign fails.
        if (sum.signum() >= 0) {
            return true;
        }
        mLastError = "Отрицательная сумма";
        return false;
    }

    public boolean openShift() {
        mLastError = "";
        logger.info("openShift");
        // The empty branch is the failure path: the failing check has already put its reason into
        // mLastError, which is then logged below.
        if (!checkCertificate(true) || !checkCommonShiftConditions(false)) {
        } else {
            if (mShiftStateObj.ShiftOpened) {
                mLastError = "Смена уже была открыта ранее";
            } else {
                // The shift is closed. Open it and send the events about opening
                mShiftStateObj.openShift();
                if (!mEventsHelper.sendEventOnShiftOpen()) {
                    mLastError = mEventsHelper.getLastError();
                } else {
                    if (mEventsHelper.sendEventTsokDate(mSko.getCertExptDate())) {
                        logger.info("openShift - success opened.");
                        return true;
                    }
                    mLastError = mEventsHelper.getLastError();
                }
            }
        }
        logger.error("openShift {} ", mLastError);
        return false;
    }

    /**
     * An empty currency falls back to the device default. Returns zero on failure with mLastError
     * set, so callers cannot tell "no cash" from an error by the value alone.
     */
    public BigDecimal getCashIn(String currency) {
        if (!checkInitizlied()) {
            mLastError = mSko.getLastError();
            return BigDecimal.ZERO;
        }
        if (currency.isEmpty()) {
            currency = mSko.getDefaultCurrency();
        }
        logger.info("getCashIn {}", currency);
        if (!checkCommonShiftConditions(false)) {
            return BigDecimal.ZERO;
        }
        mLastError = "";
        BigDecimal res = mShiftStateObj.getCashIn(currency);
        if (res == BigDecimal.ZERO) {
            mLastError = mShiftStateObj.getLastError();
        }
        return res;
    }

    public HashMap<String, BigDecimal> getCashInAllCurr() {
        logger.debug("getCashInAllCurr");
        mLastError = "";
        // Performs no init or authentication checks and returns the shift state's result as is,
        // which may be null; checkCanShiftCloseConditions handles that case.
        HashMap<String, BigDecimal> res = mShiftStateObj.getCashInAllCurr();
        return res;
    }

    public HashMap<String, BigDecimal> getCumulativeTotals() {
        logger.debug("getCashInAllCurr");
        // Returns the shift state's own CumulativeTotals map object, so changes by the caller
        // affect the shift state directly.
        HashMap<String, BigDecimal> res = mShiftStateObj.CumulativeTotals;
        return res;
    }

    /**
     * A null or empty currency falls back to the device default. After the guard chain, the
     * document is numbered, serialized, validated, checked against the 7-day rule and written.
     * Only after a successful write is the deposit added to the shift totals and rb filled; any
     * failure copies mLastError into rb.ErrorText.
     */
    public boolean deposit(BigDecimal sum, String currency, WebResults.ResDocument rb) {
        if (currency == null || currency.isEmpty()) {
            currency = mSko.getDefaultCurrency();
        }
        logger.info("deposit {} {}", sum, currency);
        mLastError = "";
        if (!checkCertificate(true) ||
                !checkCommonShiftConditions(true) ||
                !checkIsPositive(sum) ||
                !checkAllowedCurrency(currency) ||
                !checkShift24hours(true)) {
        } else {
            SkoDocumentMDeposit doc = new SkoDocumentMDeposit();
            doc.Cashier = mCashierId;
            doc.DocCurrency = currency;
            doc.TotalSum = sum;
            // The next cheque number (a long) is narrowed to int. It is taken before the write,
            // and shift totals change only after writeDocument succeeds, so a failed write leaves
            // the totals untouched.
            doc.DocNumber = (int) mSko.getNextChequeNumber();
            // serialize
            if (!doc.serializeDocument()) {
                mLastError = doc.getLastError();
            } else if (!doc.checkCorrect()) {
                mLastError = doc.getLastError();
            } else if (!check7days()) {
            } else if (!mSko.writeDocument(doc)) {
                mLastError = mSko.getLastError();
            } else {
                mShiftStateObj.registerDeposit(sum, currency);
                rb.Number = doc.DocNumber;
                rb.UID = doc.UID;
                // Position carries the document date as text from Utils.dateToString.
                rb.Position = Utils.dateToString(doc.DocDate);
                rb.ErrorText = "";
                rb.Currency = doc.DocCurrency;
                logger.info("deposit success sum:{} {}  uid:{}  num:{}  date:{}", sum, currency, doc.UID, doc.DocNumber, Utils.dateToString(doc.DocDate));
                return true;
            }
        }
        logger.error("deposit {} ", mLastError);
        rb.ErrorText = mLastError;
        return false;
    }

    /**
     * Same pipeline as deposit, but the guards check that the box holds enough cash in this
     * currency and there is no 24-hour check. On success the amount is registered as a withdrawal
     * in the shift state.
     */
    public boolean withdraw(BigDecimal sum, String currency, WebResults.ResDocument rb) {
        if (currency == null || currency.isEmpty()) {
            currency = mSko.getDefaultCurrency();
        }
        logger.info("withdraw {} {}", sum, currency);
        mLastError = "";
        if (!checkCertificate(true) ||
                !checkCommonShiftConditions(true) ||
                !checkAllowedCurrency(currency) ||
                !checkIsPositive(sum) ||
                !checkCashInSumAvail(sum, currency)) {
        } else {
            SkoDocumentMWithdrawal doc = new SkoDocumentMWithdrawal();
            doc.Cashier = mCashierId;
            doc.DocCurrency = currency;
            doc.TotalSum = sum;
            doc.DocNumber = (int) mSko.getNextChequeNumber();
            // serialize
            if (!doc.serializeDocument()) {
                mLastError = doc.getLastError();
            } else if (!doc.checkCorrect()) {
                mLastError = doc.getLastError();
            } else if (!check7days()) {
            } else if (!mSko.writeDocument(doc)) {
                mLastError = mSko.getLastError();
            } else {
                mShiftStateObj.registerWithdrawal(sum, currency);
                rb.Number = doc.DocNumber;
                rb.UID = doc.UID;
                rb.Position = Utils.dateToString(doc.DocDate);
                rb.ErrorText = "";
                rb.Currency = doc.DocCurrency;
                logger.info("withdraw success sum:{} {}  uid:{}  num:{}  date:{}", sum, currency, doc.UID, doc.DocNumber, Utils.dateToString(doc.DocDate));
                return true;
            }
        }
        logger.error("withdraw {} ", mLastError);
        rb.ErrorText = mLastError;
        return false;
    }

    /**
     * Same pipeline as withdraw, plus the 24-hour check. Here the cash availability check runs
     * before the sign check, and success registers the amount as issued cash.
     */
    public boolean issuingCash(BigDecimal sum, String currency, WebResults.ResDocument rb) {
        if (currency == null || currency.isEmpty()) {
            currency = mSko.getDefaultCurrency();
        }
        logger.info("issuingCash {} {}", sum, currency);
        mLastError = "";
        if (!checkCertificate(true) ||
                !checkCommonShiftConditions(true) ||
                !checkAllowedCurrency(currency) ||
                !checkCashInSumAvail(sum, currency) ||
                !checkIsPositive(sum) ||
                !checkShift24hours(true)) {
        } else {
            SkoDocumentMIssuingCash doc = new SkoDocumentMIssuingCash();
            doc.Cashier = mCashierId;
            doc.DocCurrency = currency;
            doc.TotalSum = sum;
            doc.DocNumber = (int) mSko.getNextChequeNumber();
            // serialize
            if (!doc.serializeDocument()) {
                mLastError = doc.getLastError();
            } else if (!doc.checkCorrect()) {
                mLastError = doc.getLastError();
            } else if (!check7days()) {
            } else if (!mSko.writeDocument(doc)) {
                mLastError = mSko.getLastError();
            } else {
                mShiftStateObj.registerIssuingCash(sum, currency);
                rb.Number = doc.DocNumber;
                rb.UID = doc.UID;
                rb.Position = Utils.dateToString(doc.DocDate);
                rb.ErrorText = "";
                rb.Currency = doc.DocCurrency;
                logger.info("issuingCash success sum:{} {}  uid:{}  num:{}  date:{}", sum, currency, doc.UID, doc.DocNumber, Utils.dateToString(doc.DocDate));
                return true;
            }
        }
        logger.error("withdraw {} ", mLastError);
        rb.ErrorText = mLastError;
        return false;
    }

    /**
     * Builds no new document and writes nothing to the device. It returns the shift state's live
     * MZReport object, stamping the current time only while the shift is open.
     */
    public SkoDocumentMZReport getXreport() {
        logger.info("getXreport");
        mLastError = "";
        if (!checkCommonShiftConditions(false)) {
            return null;
        }
        // if shift is opened set the current time into the report
        if (mShiftStateObj.ShiftOpened) {
            mShiftStateObj.MZReport.DocDate = new Date();
        }
        return mShiftStateObj.MZReport;
    }

    /**
     * Writes an extra document linking auxCheckData to the given UID. A write failure is only
     * logged and does not change the caller's result. The shift state is persisted in either case.
     */
    private void createAuxCheckDataDocument(String uid, Object auxCheckData) {
        CustNfDocumentAuxCheckData doc2 = new CustNfDocumentAuxCheckData();
        doc2.UID = uid;
        doc2.AuxCheckData = auxCheckData;
        doc2.serializeDocument();
        if (mSko.writeDocument(doc2)) {
            logger.info("CustNfDocumentAuxCheckData success of uid {} ", uid);
        } else {
            logger.error("CustNfDocumentAuxCheckData error {} ", mSko.getLastError());
        }
        mShiftStateObj.saveToPersistent();
    }

    /**
     * Guards are certificate, open shift, then an empty cash box. The shift state's own report
     * then gets the current time and the next report number, passes the 7-day rule, and is
     * serialized and written. Serialize or write failures send the Z-report error event. Only
     * after a successful write are the close event sent and the shift state closed, and the same
     * report object is returned.
     */
    public SkoDocumentMZReport closeShift() {
        logger.info("closeShift");
        mLastError = "";
        if (!checkCertificate(true)) {
            return null;
        }
        if (!checkCommonShiftConditions(true)) {
            return null;
        }
        if (!checkCanShiftCloseConditions(true)) {
            return null;
        }
        mShiftStateObj.MZReport.DocDate = new Date();
        mShiftStateObj.MZReport.DocNumber = mSko.getNextReportNumber();
        SkoDocumentMZReport zreport = mShiftStateObj.MZReport;
        try {
            zreport.assignFrom(mShiftStateObj.MZReport);
        } catch (Exception e) {
            mLastError = "closeShift " + e.getMessage();
            return null;
        }
        if (!check7days()) {
            return null;
        }
        // serialize
        if (!zreport.serializeDocument()) {
            mLastError = zreport.getLastError();
            mEventsHelper.sendEventOnZReportError();
            return null;
        }
        if (!mSko.writeDocument(zreport)) {
            mLastError = mSko.getLastError();
            mEventsHelper.sendEventOnZReportError();
            return null;
        } // Document written
        mEventsHelper.sendEventOnShiftClose();
        mShiftStateObj.closeShift();
        return zreport;
    }

    public Boolean mcheck(SkoDocumentMCheck doc, List<BigDecimal> corrections, Object auxCheckData, WebResults.ResDocument rb) {
        // The cashier and default currency are stamped onto the caller's document before the
        // guards, so they stay set even when the check fails.
        doc.Cashier = mCashierId;
        if (doc.DocCurrency == null || doc.DocCurrency.isEmpty()) {
            doc.DocCurrency = mSko.getDefaultCurrency();
        }
        logger.info("mcheck {} {}", doc.TotalSum, doc.DocCurrency);
        mLastError = "";
        // Besides positivity, this chain includes the 24-hour check, so checks cannot be issued on
        // a shift open for 24 hours or more.
        if (!checkCertificate(true) ||
                !checkCommonShiftConditions(true) ||
                !checkAllowedCurrency(doc.DocCurrency) ||
                !checkIsPositive(doc.TotalSum) ||
                !checkShift24hours(true)) {
        } else {
            doc.DocNumber = (int) mSko.getNextChequeNumber();
            // serialize
            if (!doc.serializeDocument()) {
                mLastError = doc.getLastError();
            } else if (!doc.checkCorrect()) {
                mLastError = doc.getLastError();
            } else if (!check7days()) {
            } else if (!mSko.writeDocument(doc)) {
                mLastError = mSko.getLastError();
            } else {
                // register check
                mShiftStateObj.registerMCheck(doc, corrections, auxCheckData);
                rb.Number = doc.DocNumber;
                rb.UID = doc.UID;
                rb.Position = Utils.dateToString(doc.DocDate);
                rb.ErrorText = "";
                rb.Currency = doc.DocCurrency;
                logger.info("MCheck success sum:{} {}  uid:{}  num:{}  date:{}", doc.TotalSum, doc.DocCurrency, doc.UID, doc.DocNumber, Utils.dateToString(doc.DocDate));
                createAuxCheckDataDocument(doc.UID, auxCheckData);
                return true;
            }
        }
        logger.error("mckeck {} ", mLastError);
        rb.ErrorText = mLastError;
        return false;
    }

    /**
     * Unlike mcheck, this has no sign check, and checkCorrect runs before serializeDocument.
     * Success registers the refund in the shift state and writes the aux-data document.
     */
    public Boolean mrefund(SkoDocumentMReturn doc, Object auxCheckData, WebResults.ResDocument rb) {
        doc.Cashier = mCashierId;
        if (doc.DocCurrency == null || doc.DocCurrency.isEmpty()) {
            doc.DocCurrency = mSko.getDefaultCurrency();
        }
        logger.info("mrefund {} {}", doc.TotalSum, doc.DocCurrency);
        mLastError = "";
        if (!checkCertificate(true) ||
                !checkCommonShiftConditions(true) ||
                !checkAllowedCurrency(doc.DocCurrency) ||
                !checkShift24hours(true)) {
        } else {
            doc.DocNumber = (int) mSko.getNextChequeNumber();
            if (!doc.checkCorrect()) {
                mLastError = doc.getLastError();
            } else if (!doc.serializeDocument()) {
                mLastError = doc.getLastError();
            } else if (!check7days()) {
            } else if (!mSko.writeDocument(doc)) {
                mLastError = mSko.getLastError();
            } else {
                // register mrefund
                mShiftStateObj.registerMrefund(doc, auxCheckData);
                rb.Number = doc.DocNumber;
                rb.UID = doc.UID;
                rb.Position = Utils.dateToString(doc.DocDate);
                rb.ErrorText = "";
                rb.Currency = doc.DocCurrency;
                logger.info("MRefund success sum:{} {}  uid:{}  num:{}  date:{}", doc.TotalSum, doc.DocCurrency, doc.UID, doc.DocNumber, Utils.dateToString(doc.DocDate));
                createAuxCheckDataDocument(doc.UID, auxCheckData);
                return true;
            }
        }
        logger.error("mrefund {} ", mLastError);
        rb.ErrorText = mLastError;
        return false;
    }

    /**
     * Only the most recent document can be rolled back. Its number must equal the last issued
     * cheque number and the shift's last sale number, and must not already be the last rolled-back
     * number. For example, if the next cheque number is 42, only 41 qualifies, provided
     * MZReport.LastSaleNumber is 41 and LastRollbackDocNumber is not 41.
     */
    public Boolean mrollback(SkoDocumentMRollback doc, Object auxCheckData, BigDecimal rollbackCashSum, WebResults.ResDocument rb) {
        doc.Cashier = mCashierId;
        if (doc.DocCurrency == null || doc.DocCurrency.isEmpty()) {
            doc.DocCurrency = mSko.getDefaultCurrency();
        }
        logger.info("mrollback {} {}", doc.TotalSum, doc.DocCurrency);
        mLastError = "";
        if (doc.DocNoRollback == mShiftStateObj.LastRollbackDocNumber) {
            // такой документ уже аннулирован
            mLastError = String.format("Документ %d уже был аннулирован ранее", doc.DocNoRollback);
        } else if (doc.DocNoRollback == mSko.getNextChequeNumber() - 1 && doc.DocNoRollback == mShiftStateObj.MZReport.LastSaleNumber) {
            // A number below the last rolled-back one is refused even when it is the last sale.
            if (doc.DocNoRollback < mShiftStateObj.LastRollbackDocNumber) {
                mLastError = String.format("Документ %d не может быть аннулирован", doc.DocNoRollback);
            } else if (!checkCertificate(true) ||
                    !checkCommonShiftConditions(true) ||
                    !checkAllowedCurrency(doc.DocCurrency) ||
                    !checkShift24hours(true)) {
            } else {
                doc.DocNumber = (int) mSko.getNextChequeNumber();
                if (!doc.checkCorrect()) {
                    mLastError = doc.getLastError();
                } else if (!doc.serializeDocument()) {
                    mLastError = doc.getLastError();
                } else if (!check7days()) {
                } else if (!mSko.writeDocument(doc)) {
                    mLastError = mSko.getLastError();
                } else {
                    // register mrollback
                    mShiftStateObj.registerMrollback(doc, rollbackCashSum, auxCheckData);
                    rb.Number = doc.DocNumber;
                    rb.UID = doc.UID;
                    rb.Position = Utils.dateToString(doc.DocDate);
                    rb.ErrorText = "";
                    rb.Currency = doc.DocCurrency;
                    logger.info("MRollback success sum:{} {}  uid:{}  num:{}  date:{}", doc.TotalSum, doc.DocCurrency, doc.UID, doc.DocNumber, Utils.dateToString(doc.DocDate));
                    createAuxCheckDataDocument(doc.UID, auxCheckData);
                    return true;
                }
            }
        } else {
            // only the last document of the shift can be rolled back
            mLastError = String.format("Документ %d не может быть аннулирован т.к. не является последним в смене", doc.DocNoRollback);
        }
        logger.error("mrollback {} ", mLastError);
        rb.ErrorText = mLastError;
        return false;
    }

    /**
     * No document is written to the device; only shift counters are updated after the guards,
     * including the 7-day check. rb is touched only on failure.
     */
    public Boolean cancellation(BigDecimal sum, int correctionsCount, BigDecimal correctionsSum, String currency, WebResults.ResBool rb) {
        mLastError = "";
         if (currency == null || currency.isEmpty()) {
             currency = mSko.getDefaultCurrency();
         }
         logger.info("cancellation sum={} correctionsCount={} correctionsCount={} {}", sum, correctionsCount, correctionsSum, currency);
         if (!checkCertificate(true) ||
                 !checkCommonShiftConditions(true) ||
                 !checkAllowedCurrency(currency) ||
                 !checkShift24hours(true) ||
                 !check7days()) {
             logger.error("cancellation {} ", mLastError);
             rb.ErrorText = mLastError;
             return false;
         }
         mShiftStateObj.registerCancellation(sum, correctionsCount, correctionsSum, currency);
         return true;
    }

    /**
     * params must be a JSON object containing "version". Device and shift fields are added to it,
     * "version" is moved from params to the root, and the root also gets serial and name. The
     * caller's node is modified in place. Counters are -1 when the device is not authenticated.
     * Sending is submitted to the pool, so before init or after finit the null pool makes submit
     * throw, the exception is caught, and the method returns false.
     */
    public boolean sendTelemetry(JsonNode params) {
        mLastError = "";
        if (!(params instanceof ObjectNode) || !params.has("version")) {
            mLastError = "Ошибка разбора параметров: нужен объект с version";
            return false;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode joroot = JsonNodeFactory.instance.objectNode();
        ObjectNode joparams = (ObjectNode)params;
        // finalize params
        joroot.put("serial", mSko.getSerialNumber());
        joroot.put("name", "TitanPOS_J");
        joparams.put("unp", mSko.getUnpL());
        joparams.put("registerId", mSko.getCashRegisterID());
        joparams.put("organizationName", mSko.getOrganizationName());
        joparams.put("shiftOpened", mShiftStateObj.ShiftOpened?"1":"0");
        // -1 marks "unknown" when the device is not PIN-authenticated, since the cheque number and
        // document count are read only after authentication.
        joparams.put("nextCheckNumber", (mSko.isPinAuthentificated())?mSko.getNextChequeNumber():-1L);
        joparams.put("documentsCount", (mSko.isPinAuthentificated())?mSko.getDocumentsCount():-1);
        joparams.put("revocationServiceStatus", getRevocationServiceStatus());
        joparams.put("eventsSenderStatus", "");
        joparams.put("notSentEvents", -1);
        joparams.put("documentsSenderStatus", getDocumentsSenderStatus());
        joparams.put("jbuild_date", BUILD_DATE);
        joparams.put("jversion", MODULE_VERSION);
        joparams.put("certExpDate", mSko.getCertExptDateAsText());
        joparams.put("sko_model", mSko.getSkoModel());
        joparams.put("sko_version", mSko.getSkoVersion());
        // move version from params to root
        String version = joparams.get("version").asText();
        joparams.remove("version");
        joroot.set("params", params);
        joroot.put("version", version);
        // The text is captured here, so any later change to joroot does not affect what is sent.
        String content = joroot.toString();
        joroot.put("version", version);
        // DumpTelemetry (default false) is passed to the sender as a flag.
        boolean dumpTelemetry = Boolean.parseBoolean(System.getProperty("DumpTelemetry", "false"));

        TelemetrySender ts = new TelemetrySender(mSko.getClientAvCashProxy(),
                mSko.getSerialNumber(),
                mSko.getCashRegisterIDL(),
                content, dumpTelemetry);

        try {
            mExecutorService.submit(ts);
            return true;
        } catch (Exception e) {
            logger.error("start TelemetrySender {}", e.toString());
            return false;
        }
    }

    public boolean downloadDocument(int docNumber, int[] docTypes, WebResults.ResSkoDocument resSkoDocument) {
        logger.info("downloadDocument #:{} type:{}", docNumber, docTypes);
         // Lookup is delegated to the loader built in init(); a null result sets a fixed error
         // text and returns false.
         WebResults.SkoDocumentBaseItnrmExtended extDoc = mDocumentLoader.downloadDocument(docNumber, docTypes);
        resSkoDocument.Document = extDoc == null ? null : extDoc.BaseInternDoc;
        resSkoDocument.AuxCheckData = extDoc == null ? null : extDoc.AuxCheckData;
        if (resSkoDocument.Document == null) {
            resSkoDocument.ErrorText = "Документ не найден или не может быть загружен";
            return false;
        }
        // Kind mirrors the document's own DocType so callers can dispatch without inspecting the
        // document.
        resSkoDocument.Kind = resSkoDocument.Document.DocType;
        return true;
    }

    public boolean setOrders(WebInParams.InMOrders o)
    {
        mLastError = "";
        // isShiftOpened relies on the cached init flag, so this fails with a "shift must be
        // opened" message when the module is not initialized.
        if (!isShiftOpened()) {
            logger.error("setOrders shift not ready");
            mLastError = "Необходимо открыть смену";
            return false;
        }
        mShiftStateObj.setOrders(o.Enabled,
                                 o.OrdersSum, o.OrdersCount,
                                 o.OrdersCancelSum, o.OrdersCancelCount,
                                 o.OrdersClosedSum, o.OrdersClosedCount,
                                 o.OrdersCorrectionSum, o.OrdersCorrectionCount,
                                 o.OrdersMovedSum, o.OrdersMovedCount);
        logger.info("setOrders to #:{}", o.Enabled);
        return true;
    }

    public boolean setCashInForced(HashMap<String, BigDecimal> newCashInMap) {
        // A null map is rejected here; otherwise the shift state decides whether to accept the
        // forced cash values.
        if (newCashInMap == null) {
            return false;
        }
        return mShiftStateObj.setCashInForced(newCashInMap);
    }

    public boolean setCumulativeTotals(HashMap<String, BigDecimal> newCumulativeTotals) {
        // A null map is rejected before the shift state sees it.
        if (newCumulativeTotals == null) {
            return false;
        }
        return mShiftStateObj.setCumulativeTotals(newCumulativeTotals);
    }
}
