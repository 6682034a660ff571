/*
 * Wraps one fiscal software token and the HTTP clients of the fiscal server. The constructor reads
 * the settings and hands the currency list to the document classes. init() opens the first token
 * device listed, checks its firmware, registration, certificate operator and expiry, then builds
 * the clients; pinCodeAuth() works only after a successful init(). writeDocument() stores
 * documents in token memory after a block-capacity check, and doSendDocument() submits them and
 * feeds the server's ticket back to the token. Failures go to mLastError, and some token errors
 * clear the initialized and authenticated flags so that init() must run again.
 */
package by.calrimex.jskotools;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientFactory;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.DefaultFiscalClientFactory;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.BlocksMemoryUsage;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenConfig;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManagerFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.KeySetRecord;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenRegistrationInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Document;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ChequeAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.CustomDocumentAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ReportAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.DefaultFiscalTokenManagerFactory;
import by.calrimex.Utils;
import by.calrimex.skodocumens.CustNfDocumentEvent;
import by.calrimex.skodocumens.CustNfDocumentShiftState;
import by.calrimex.skodocumens.SkoDocumentBase;
import by.calrimex.skodocumens.SkoDocumentBaseItnrm;
import by.calrimex.skodocumens.SkoDocumentMZReport;
import by.calrimex.skodocumens.SkoDocumentsFactory;
import by.calrimex.titanpossdklib.ShiftStateObj;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sko {
    public String getSkoVersion() {
        return mSkoVersion;
    }

    public String getSkoModel() {
        return mSkoModel;
    }

    public String getOrganizationName() {
        // Returns an empty string until init() has read the registration info, so it is usable
        // before the token is opened.
        return mTokenRegInfo == null ? "" : mTokenRegInfo.getOrganizationName();
    }

    public String getTradeAddr() {
        return mTradeAddr;
    }

    /**
     * Error text that pinCodeAuth() reports when init() has not succeeded or a token error has
     * since cleared mInitialized.
     */
    static final  private String SKO_NOT_INITIZLIED = "СКО не инициализирован";

    /**
     * May be empty from the properties; initClients() then fills it with the default server for
     * mSkoType, and mCrlsServer falls back to it.
     */
    private String mServerUrl;
    private String mCrlsServer;
    public enum SkoType { UNDEFINED, PROD, STEND, DEV }
    /**
     * Starts from the SkoType property; when that is UNDEFINED, decodeCertificate() sets it from
     * the certificate issuer, which also picks the default server URL.
     */
    private SkoType mSkoType = SkoType.UNDEFINED;

    public SkoType getSkoType() {
        return mSkoType;
    }

    private String mOperatorCode = "";
    private String mOperatorName = "";
    private String mOperatorUnp = "";
    private String mTradeAddr = "";
    private static Logger logger = LoggerFactory.getLogger(Sko.class);
    /**
     * Compared with the operator UNP read from a certificate extension; any other value, including
     * an empty one after a decode failure, makes init() fail.
     */
    final static private String ECRS_UNP = "193345482";
    final static private String ECRS_DEFAULT_SB_SERVER_PROD = "https://sb.cashdesk-operator.example:443";
    final static private String ECRS_DEFAULT_SB_SERVER_STEND = "https://sb-test.cashdesk-operator.example:443";
    final static private String ECRS_DEFAULT_SB_SERVER_DEV = "https://sb-dev.cashdesk-operator.example:1443";
    /**
     * Compared with the second dot-separated part of the firmware version in init().
     */
    final static private String SKO_MINIMAL_SUPPORT_VERSION = "16";
    /**
     * Bytes per memory block; checkSizeAvail() divides a document's length by this, rounding up,
     * to count the blocks it needs.
     */
    final static private int SKO_DATABLOCK_SIZE = 3376;
    /**
     * Spare blocks that checkSizeAvail() demands beyond the document itself and one event block,
     * so writes stop before memory is fully used.
     */
    final static private int SKO_RESERVED_CAPACITY = 10;        //надёжный запас блоков
    private final Properties mProperties;
    private final String mBasePath;
    private String mCachierName = "ADMIN";
    /**
     * Static, so every instance shares it, and each loadProp() overwrites it with the first
     * currency in that instance's list.
     */
    private static String mDefaultCurrency = "BYN";

    public static String getDefaultCurrency() {
        return mDefaultCurrency;
    }

    public ArrayList<String> getCurrencies() { return mValidCurrencies; }
    /**
     * The same list object is passed to SkoDocumentMZReport and ShiftStateObj; loadProp() clears
     * and refills it in place rather than replacing it.
     */
    private ArrayList<String> mValidCurrencies = new ArrayList<>();

    private FiscalTokenManagerFactory mFiscalTokenManagerFactory = null;
    private FiscalTokenManager mTokenManager = null;

    private String mSerialNumber = "";

    /**
     * Numeric form of the registration UNP, parsed in init(); getUnp() instead reads the string
     * from mTokenRegInfo.
     */
    private long mUnp;

    /**
     * Numeric device id parsed in init(), also saved into SkoDocumentBaseItnrm as an int.
     */
    private long mCashRegisterID;

    private TokenRegistrationInfo mTokenRegInfo;

    private String mSkoVersion;
    private String mSkoModel;


    public FiscalClientFactory getFiscalClientFactory() {
        return mFiscalClientFactory;
    }

    private FiscalClientFactory mFiscalClientFactory;
    private byte[] mCertificate;

    private Date mCertExprDate = null;
    public Date getCertExptDate() {
        return mCertExprDate;
    }
    public String getCertExptDateAsText() {
        return Utils.dateToString(mCertExprDate);
    }

    /**
     * The next-number getters return these only when positive; in this class they are only ever
     * set to zero, so the getters read the token.
     */
    private int mInternalNextChequeNumber = 0;
    private int mInternalNextReportNumber = 0;
    /**
     * Cached document count; -1 means not cached, and getDocumentsCount() will query the token.
     */
    private int mDocumentsCount = -1;

    private FiscalSoftwareToken mToken = null;


    public FiscalSoftwareToken getToken() {
        return mToken;
    }

    private FiscalClient mClient = null;
    /**
     * Client for the same server URL with "/proxy" appended, built next to mClient in
     * initClients().
     */
    private FiscalClient mClientAvCashProxy;
    private ITokenErrorsReceiver mTokenErrorsReceiver = null;

    public FiscalClient getClient() {
        return mClient;
    }
    public FiscalClient getClientAvCashProxy() {
        return mClientAvCashProxy;
    }

    /**
     * Set only at the end of a fully successful init(); close() and some token errors clear it
     * along with mPinAuthentificated.
     */
    private boolean mInitialized = false;
    private boolean mPinAuthentificated = false;
    public boolean isPinAuthentificated() {
        return mPinAuthentificated;
    }

    /**
     * Many public methods clear this on entry, so a caller reads it right after a call that
     * returned false, null or zero.
     */
    private String mLastError = "";

    public String getLastError() {
        return mLastError;
    }

    public boolean isInitizlied() {
        return mInitialized;
    }

    /**
     * Queries the token only when nothing is cached; if the query throws, the cache stays at -1,
     * so the method returns -1 and the next call retries.
     */
    public int getDocumentsCount() {
        if (mDocumentsCount >= 0) return mDocumentsCount;
        try {
            mDocumentsCount =  mToken.getDocumentsCount();
        } catch (Exception e) {
            checkOfTokenException(e);
        }
        return mDocumentsCount;
    }

    /**
     * Forces the next getDocumentsCount() to ask the token again; writes and sends call it because
     * they change what the token holds.
     */
    public void resetDocumentsCount() {
        mDocumentsCount = -1;
    }

    private void resetCounters() {
        mInternalNextChequeNumber = 0;
        mInternalNextReportNumber = 0;
    }


    public long getCashRegisterIDL() {
        return  mCashRegisterID;
    }

    public String getCashRegisterID() {
        return mTokenRegInfo == null ? "" : mTokenRegInfo.getDeviceId();
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }
    public boolean isRegistreted() {
        return mTokenRegInfo != null && mTokenRegInfo.isRegistered();
    }
    public String getUnp() {
        return mTokenRegInfo.getUnp();
    }

    public long getUnpL()
    {
        return mUnp;
    }

    /**
     * loadProp() runs here, so the settings and the shared currency list are in place before
     * init() or initInternetOnly().
     */
    public Sko(Properties p, String basePath ) {
        mProperties = p;
        mBasePath = basePath;
        loadProp();
    }

    private void loadProp() {
        mServerUrl = mProperties.getProperty("ServerUrl", "");
        mCrlsServer = mProperties.getProperty("crlsServer", "");
        // valueOf throws IllegalArgumentException for text that is not an enum name, so a bad
        // SkoType value makes the constructor throw.
        mSkoType = SkoType.valueOf(mProperties.getProperty("SkoType", "UNDEFINED"));

        logger.info("Configured ServerUrl: {}", mServerUrl);

        mCachierName = mProperties.getProperty("CachierName", mCachierName);
        logger.info("Configured CachierName: {}", mCachierName);
        // Splits on commas with no trimming: "BYN,USD" makes BYN the default and [BYN, USD] the
        // list, while "BYN, USD" stores " USD" with its leading space.
        String[] curr_lst = mProperties.getProperty("Currencies", mDefaultCurrency).split(",");
        mDefaultCurrency = curr_lst[0];
        mValidCurrencies.clear();
        for (String curr : curr_lst) {
            mValidCurrencies.add(curr);
        }

        logger.info("Configured default currency is: {}, all currencies: {}", mDefaultCurrency, mValidCurrencies);

        //задаём список валют в разные классы
        SkoDocumentMZReport.setValidCurrencies(mValidCurrencies);
        ShiftStateObj.setValidCurrencies(mValidCurrencies);
    }

    /**
     * Steps run in order: build the manager, open the first device, check the firmware version,
     * read registration, decode the certificate, check the operator, expiry and registration, then
     * build the clients. Each failure sets mLastError and returns false with mInitialized
     * unchanged.
     */
    public boolean init() {
        mLastError = "";
        logger.info("SKO INIT...");
        // The token manager is built while no client factory or no manager exists. Once
        // initClients() has set the factory, later init() calls reuse the same manager.
        if (this.mFiscalClientFactory == null || mTokenManager == null) {
            final FiscalTokenConfig fiscalTokenConfig = new FiscalTokenConfig("");
            mFiscalTokenManagerFactory = new DefaultFiscalTokenManagerFactory(fiscalTokenConfig);
            mTokenManager = mFiscalTokenManagerFactory.create();
        }
        // Only the first device in the list is used; any others are ignored.
        final Iterator iterator = mTokenManager.getDeviceInfoList().iterator();
        if (iterator.hasNext()) {
            final TokenDeviceInfo deviceInfo = (TokenDeviceInfo)iterator.next();
            // Once a serial number has been recorded, a later init() with a different device
            // fails, so the instance stays tied to one token.
            if (!mSerialNumber.isEmpty() && !mSerialNumber.equals(deviceInfo.getSerialNumber())){
               logger.error("SKO replaced {}");
               mLastError = "Подмена СКО, ожидается " + mSerialNumber;
               return false;
            }
            mSerialNumber = deviceInfo.getSerialNumber();
            logger.info("Found SKO serial: {}  FW: {}", mSerialNumber, deviceInfo.getVersion());
            try {
                mToken = mTokenManager.openFiscalToken(deviceInfo);
                mSkoVersion = deviceInfo.getVersion();
                mSkoModel = deviceInfo.getDeviceName();
            } catch (Exception e) {
                logger.error("SKO init error {}", e.getMessage());
                mLastError = e.getMessage();
                return false;
            }
        }

        // Reached when no device is listed and no token was opened by an earlier call.
        if (mToken == null) {
            mLastError = "СКО не установлен или недоступен";
            return false;
        }
        if(mSkoVersion!=null && !mSkoVersion.isEmpty()) {
            //вторая часть версии прошивки должна быть не меньше минимальной, либо версия 3.15
            final String[] sVer = mSkoVersion.replace('.',';').split(";");
            if(!(sVer.length>=2 && sVer[1].matches("\\d{1,9}") && Integer.parseInt(sVer[1])>=Integer.parseInt(SKO_MINIMAL_SUPPORT_VERSION)) && mSkoVersion.indexOf("3.15")!=0){
                mLastError = "Версия СКО не поддерживается, минимальная версия x.16";
                return false;
            }
        }else {
            mLastError = "СКО неизвестной версии";
            return false;
        }
        try {
            mTokenRegInfo = mToken.getTokenRegistrationInfo();
            // Long.valueOf throws on a non-numeric UNP or device id; the catch below turns that
            // into a failed init().
            mUnp = Long.valueOf(mTokenRegInfo.getUnp()).longValue();
            mCashRegisterID = Long.valueOf(mTokenRegInfo.getDeviceId()).longValue();
            SkoDocumentBaseItnrm.setSavedRnSkko((int)mCashRegisterID);
        } catch (Exception e) {
            logger.error("Error token get reg info {}", e.getMessage());
            mLastError = e.getMessage();
            return false;
        }
        logger.info("SKO information UNP:{} N-CKKO:{} Firm:{}", mUnp, mCashRegisterID, mTokenRegInfo.getOrganizationName());

        // decodeCertificate() does nothing once an expiry date is cached, so later init() calls
        // keep the first certificate's operator, address and type.
        decodeCertificate();
        if(!mOperatorUnp.equals(ECRS_UNP)) {
            mLastError = "СКО другого оператора программных касс";
            logger.error("SKO of other operator", mLastError);
            return false;
        }

        Date now = new Date();
        if(mCertExprDate.before(now)) {
            mLastError = "Сертификат СКО просрочен";
            logger.error("init token is expired {}", mCertExprDate.toString());
            return false;
        }

        if (!mTokenRegInfo.isRegistered()) {
            mLastError = "СКО не зарегистрирован";
            logger.error("init token is not registered or expired {}", mCertExprDate.toString());
            return false;
        }
        // The flag is set before initClients(), which builds clients only on the first successful
        // init() and keeps them afterwards.
        mInitialized = true;
        initClients();
        logger.info("SKO INITIALIZED OK");
        return true;
    }

    /**
     * mSkoType is read only when ServerUrl was empty; for example, STEND with no configured URL
     * selects the test default, and mCrlsServer then falls back to that same URL.
     */
    private void initClients() {
        if (mClient != null) return;

        if (mServerUrl.isEmpty()) {
            switch (mSkoType) {
                case PROD:
                    mServerUrl = ECRS_DEFAULT_SB_SERVER_PROD;
                    break;
                case STEND:
                    mServerUrl = ECRS_DEFAULT_SB_SERVER_STEND;
                    break;
                case DEV:
                    mServerUrl = ECRS_DEFAULT_SB_SERVER_DEV;
                    break;
            }
        }
        if(mCrlsServer.isEmpty()) mCrlsServer = mServerUrl;

        logger.info("AISPKS_Server: {}", mServerUrl);
        logger.info("CRLS_Server:   {}", mCrlsServer);

        final FiscalClientConfig fiscalClientConfig = new FiscalClientConfig(mServerUrl);
        mFiscalClientFactory = new DefaultFiscalClientFactory(fiscalClientConfig);
        mClient = mFiscalClientFactory.createClient();

        // The second client shares the server URL plus "/proxy" and gets its own factory, so
        // mFiscalClientFactory still belongs to the main client.
        final FiscalClientConfig fiscalClientConfigTltmtry = new FiscalClientConfig(mServerUrl + "/proxy");
        final FiscalClientFactory fiscalClientFactoryTlmtry = new DefaultFiscalClientFactory(fiscalClientConfigTltmtry);
        mClientAvCashProxy = fiscalClientFactoryTlmtry.createClient();
    }

    /**
     * Besides logging, this refreshes the mDocumentsCount cache; token failures go through
     * checkOfTokenException and may clear the flags.
     */
    public void printSkoCounters() {
        try {
            mDocumentsCount =  mToken.getDocumentsCount();
            logger.info("DC:{}  NC:{}  NR:{}", mDocumentsCount, mToken.getNextChequeNumber(), mToken.getNextReportNumber());
        } catch (Exception e) {
            checkOfTokenException(e);
            return;
        }
    }

    /**
     * Needs a successful init(). Once authenticated, later calls return true without sending the
     * PIN again until close() or a token error clears the flag.
     */
    public boolean pinCodeAuth(final String pin) {
        mLastError = "";
        if (!mInitialized) {
            mLastError = SKO_NOT_INITIZLIED;
            return  false;
        }

        if (mPinAuthentificated) {
            logger.info("PIN auth OK (already authentificated)");
            return true;
        }
        try {
            mToken.pinCodeAuth(pin);
            mPinAuthentificated = true;
            logger.info("PIN auth OK");
            // Runs only after the PIN has been accepted, so the counters come from an unlocked
            // token.
            printSkoCounters();

            return true;
        } catch (Exception e) {
            logger.error("PIN auth ERROR {}", e.getMessage());
            mLastError = e.getMessage();
            checkOfTokenException(e);
            // Sets mLastError again in the "code message" form for token errors and forwards them
            // to the registered receiver.
            sendEventByException(e);
            return false;
        }
    }

    /**
     * Re-reads the properties and replaces mClient and mFiscalClientFactory without touching the
     * token; mServerUrl comes straight from the properties here, so an empty ServerUrl is not
     * replaced by a type default, and the proxy client is left as it was.
     */
    public void initInternetOnly() {
        logger.info("initInternetOnly");
        loadProp();
        final FiscalClientConfig fiscalClientConfig = new FiscalClientConfig(mServerUrl);
        mFiscalClientFactory = new DefaultFiscalClientFactory(fiscalClientConfig);
        mClient = mFiscalClientFactory.createClient();
    }

    /**
     * Clears both flags but keeps the serial number, registration info and clients, so the next
     * init() accepts only the same device and reuses the clients.
     */
    public boolean close() {
        mLastError = "";
        try {
            mToken.close();
            mInitialized = false;
            mPinAuthentificated = false;
            logger.info("SKO closed");
            return true;
        } catch (Exception e) {
            logger.error("Error token close {}", e.getMessage());
            mLastError = e.getMessage();
            return false;
        }
    }


    /**
     * Needs mFiscalClientFactory from initClients() or initInternetOnly(). Both catch branches
     * handle errors the same way: send an event, log, set mLastError and return false.
     */
    public boolean checkCertificate() {
        logger.info("Command: CheckCertificate");
        try {
            final CertificateAuthorityStore certificateAuthorityStore = mFiscalClientFactory.createCertificateAuthorityStore();
            certificateAuthorityStore.verifyCertificate(mTokenRegInfo.getCertificate());
            logger.info("VerifyCertificate - OK");
            return true;

        } catch (CertificateVerificationException e) {
            sendEventByException(e);
            logger.error("VerifyCertificate error {}", e.getMessage());
            mLastError = e.getMessage();
            return false;
        } catch (Exception e) {
            sendEventByException(e);
            logger.error("VerifyCertificate error {}", e.getMessage());
            mLastError = e.getMessage();
            return false;
        }

    }

    /**
     * Returns null on any failure, so callers must check for null and read getLastError().
     */
    public List<TokenDocument> getDocuments(int count) {
        try {
            List<TokenDocument> lst =  mToken.getDocuments(count);
            return lst;
        } catch (Exception e) {
            checkOfTokenException(e);
            sendEventByException(e);
            logger.error("Error getting {} documents {}",count, e.getMessage());
        }
        return null;
    }

    public void dumpKeyset() {
        List<KeySetRecord> keys = null;
        try {
            keys =  mToken.getKeySet();
        } catch (Exception e) {
            logger.error("Error getting keyset {}", e.getMessage());
            return;
        }
        for (KeySetRecord key : keys) {
            logger.info("Cert.SN:[{}]  KeyID:[{}]  {}...{}", key.getCertificateSerialNumber(), key.getKeyId(), key.getNotBefore(), key.getNotAfter());
        }
    }

    /**
     * Submits the document, then lets the token accept the server's ticket. A rejection at either
     * step is raised as an Exception and caught below, so the method returns normally and callers
     * learn of failure only from a non-empty getLastError().
     */
    public void doSendDocument(TokenDocument td, int idx) {
        mLastError = "";
        // The count is reset before and after each send because an accepted ticket changes what
        // the token reports.
        resetDocumentsCount();
        // Keeps the ticket's error text for the log line in the catch when the token refuses the
        // ticket.
        String auxError = "";
        logger.info("Try send document #{} {} ...", idx, td.getId());
        try {
            TokenDocumentTicket ticket = mClient.submitDocument(td);
            if (!ticket.isAccepted()) {
                throw new Exception(String.format("Document #%d %s rejected by server %s", idx,  td.getId(), ticket.getErrorMessage()));
            }
            if (mToken.acceptTicket(ticket)) {
                resetDocumentsCount();
                logger.info("Document sent and confirmed success {}", ticket.getErrorMessage());
            } else {
                auxError = ticket.getErrorMessage();
                throw new Exception(String.format("Ticket of #%d %s not accepted by token %s", idx,  td.getId(), ticket.getErrorMessage()));
            }
        } catch (Exception e) {
            logger.error("{} {}", e.getMessage(), auxError );
            mLastError = e.getMessage();

            checkOfTokenException(e);
            sendEventByException(e);
            resetDocumentsCount();
        }
    }

    /**
     * Returns null on failure, with the cause in mLastError prefixed by the method name.
     */
    public byte[] readLastDocument() {
        mLastError = "";
        byte[] doc_content = null;
        try {
            TokenDocument doc = mToken.getLastDocument();
            doc_content =  doc.getContent();
        } catch (Exception e) {
            mLastError = "readLastDocument " + e.getMessage();
            logger.error( mLastError );
        }
        return doc_content;
    }

    /**
     * Runs the capacity check first, then creates a document with attributes that match its kind,
     * writes the content and registers it. Counters are reset on both success and failure so later
     * reads go back to the token.
     */
    public boolean writeDocument(SkoDocumentBase document_base) {
        mLastError = "";
        resetCounters();
        resetDocumentsCount();
        logger.info("Write document [{}] to SKO, len {} ", document_base.DocType, document_base.Length);
        dumpSkoMemoryState("before");
        if(!checkSizeAvail(document_base)) {
            return false;
        }

        Document t_d = null;
        try {
            // Cheque and report documents carry their own date and number; cash documents get
            // cheque attributes and report documents get report attributes.
            if (document_base instanceof SkoDocumentBaseItnrm) {
                SkoDocumentBaseItnrm document = (SkoDocumentBaseItnrm)document_base;
                if(document.isCashDocument())
                    t_d = mToken.createDocument(new ChequeAttributes(DocumentDate.from(document.DocDate), document.DocNumber));
                else
                if(document.isReportDocument())
                    t_d = mToken.createDocument(new ReportAttributes(DocumentDate.from(document.DocDate), document.DocNumber));
                t_d.write(document.Content);
                // The id returned by the token is stored on the document object for the caller.
                document.UID = mToken.registerDocument(t_d);
                logger.debug("Cheque/Report Document [{}] was successfully written with UID {}", document_base.DocType, document.UID);
            } else {
                // Other documents get custom attributes holding only a date; event documents use
                // their generated send date instead of DocDate.
                Date dateOfSendDocument = document_base.DocDate;
                if (document_base instanceof CustNfDocumentEvent) {
                    dateOfSendDocument = ((CustNfDocumentEvent) document_base).generateDateOfSendDocument();
                }

                t_d = mToken.createDocument(new CustomDocumentAttributes(DocumentDate.from(dateOfSendDocument)));
                t_d.write(document_base.Content);
                String res = mToken.registerDocument(t_d);
                logger.debug("Custom Document [{}] was successfully written with ID {}", document_base.DocType, res);
            }
            resetCounters();
            resetDocumentsCount();
            dumpSkoMemoryState("after");
            return true;

        } catch (Exception e) {
            logger.error("Write common error {}", e.getMessage());
            mLastError = e.getMessage();
            checkOfTokenException(e);
            sendEventByException(e);
            resetCounters();
            resetDocumentsCount();
        }
        return false;
    }

    /**
     * Event documents whose Parameter is "101" skip the check, because the formula below already
     * sets aside one block for such an event.
     */
    private boolean checkSizeAvail(SkoDocumentBase document_base) {
        int length = document_base.Length;
        if (document_base instanceof CustNfDocumentEvent) {
            if("101".equals(((CustNfDocumentEvent)document_base).Parameter))
                return true;
        }
        try {
            // For example, 7000 bytes gives 2 full blocks plus a remainder, so 3 blocks; adding 1
            // event block and 10 spare blocks means 14 free blocks are needed.
            int doc_blocks = length / SKO_DATABLOCK_SIZE;
            if (length % SKO_DATABLOCK_SIZE != 0) doc_blocks++;
            int need_blocks = doc_blocks + 1 + SKO_RESERVED_CAPACITY;   //1 блок event =101
            int free_blocks = mToken.getBlocksMemoryUsage().getMaxBlocksCount()
                    - mToken.getBlocksMemoryUsage().getOccupiedBlocksCount();

            if (free_blocks >= need_blocks)
                return true;

            logger.error("No free space. Doc {} bytes needed {} blocks, current state is {} free blocks",
                    length, need_blocks, free_blocks);

            // The receiver is told about the overflow before mLastError is set; with no receiver
            // registered, only the error text is set.
            if (mTokenErrorsReceiver != null) {
                mTokenErrorsReceiver.sendEventOvewflow();
            }
            mLastError = "Блокировка: переполнение памяти СКО";
        } catch (Exception e) {
            mLastError = "Internal error checkSizeAvail ";
            logger.error( mLastError + e.getMessage());
        }
        return false;
    }

    /**
     * For example, 1000 total and 250 used blocks give 750 free, logged as 75.00%; the check for
     * zero total keeps the division from running on an empty report.
     */
    public void dumpSkoMemoryState(String auxMsg)
    {
        try {
            final BlocksMemoryUsage blocksMemoryUsage = mToken.getBlocksMemoryUsage();
            final int total = blocksMemoryUsage.getMaxBlocksCount();
            if(total == 0) throw new Exception("blocksMemoryUsage Total is 0");

            final int used = blocksMemoryUsage.getOccupiedBlocksCount();
            final int free = total - used;
            final BigDecimal prc = BigDecimal.valueOf( ((double)free/total * 100)).setScale(2, BigDecimal.ROUND_HALF_UP);
            logger.debug("Total blocks {}: {}  Used: {}  Free: {} ({}%)",
                    auxMsg,
                    total, used, free, prc);
        } catch (Exception e) {
            logger.error("memoryUsage error {}", e.getMessage());
        }
    }

    /**
     * Same calculation rounded to one decimal, for example 2 free of 3 gives 66.7; returns -1 on
     * any failure, so callers can tell that apart from a real 0.0.
     */
    public double getSkoMemAvailPrc() {
        try {
            final BlocksMemoryUsage blocksMemoryUsage = mToken.getBlocksMemoryUsage();
            final int total = blocksMemoryUsage.getMaxBlocksCount();
            if(total == 0) throw new Exception("blocksMemoryUsage Total is 0");

            final int used = blocksMemoryUsage.getOccupiedBlocksCount();
            final int free = total - used;
            final BigDecimal prc = BigDecimal.valueOf( ((double)free/total * 100)).setScale(1, BigDecimal.ROUND_HALF_UP);
            return prc.doubleValue();
        } catch (Exception e) {
            logger.error("memoryUsage error {}", e.getMessage());
        }
        return -1;
    }

    /**
     * Sends the request through mClient, so initClients() or initInternetOnly() must have run. The
     * body is built even for GET but attached only for POST, and content must not be null. Any
     * status other than 200 throws with the code and the server message.
     */
    public String getQuery(boolean isPost, String path, String content) throws Exception {
        final HttpRequestBody body = new HttpRequestBody("application/json", content.getBytes("UTF8"));
        final HttpRequest.Builder builder = new HttpRequest.Builder();
        builder.url(path);
        if (isPost)
            builder.post(body);
        else
            builder.get();

        final HttpRequest httpRequest = builder.build();
        final HttpResponse response = mClient.execute(httpRequest);

        if (response.getCode() != 200) {
            throw new Exception(String.format("%d %s", response.getCode(), response.getMessage()));
        }
        logger.info("Executing {} {}{} ...", isPost ? "POST" : "GET", mServerUrl, httpRequest.url());

        // The body is decoded as UTF-8.
        final String res = new String(response.getBody(), Charset.forName("UTF-8"));
        logger.info("Received {} bytes", res.length());
        return res;
    }

    /**
     * Runs once per instance, guarded by the cached expiry date. Parses the registration
     * certificate as X.509, then reads the issuer, expiry, trade address and operator fields in
     * that order.
     */
    private void decodeCertificate() {
        if(mCertExprDate != null) return;
        try {
            mCertificate = mTokenRegInfo.getCertificate();
            logger.info("TCOK: {}", getCertificateAsText());

            InputStream inStream = new ByteArrayInputStream(mCertificate);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate)cf.generateCertificate(inStream);
            logger.info("TCOK SN: {}", cert.getSerialNumber());
            String issuer = cert.getIssuerDN().toString();
            logger.info("TCOK Issuer: {}", issuer );
            if (mSkoType == SkoType.UNDEFINED) {
                // Only when no type was configured: an issuer containing "СТЕНДОВЫЙ" gives STEND,
                // any other issuer gives PROD.
                mSkoType = (issuer.contains("СТЕНДОВЫЙ")) ? SkoType.STEND : SkoType.PROD;
            }
            logger.info("This SKO type is [{}]", mSkoType);

            mCertExprDate = cert.getNotAfter();
            logger.info("TCOK expr date: {}", mCertExprDate);
            String subject = cert.getSubjectDN().toString();
            // The lazy group takes the text between STREET=" and the first ", L=", so a subject
            // containing STREET="x", L= yields x; with no match, mTradeAddr stays empty.
            String regex = "STREET=\"(.*?)\", L=";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(subject);
            if(matcher.find())
            {
                mTradeAddr = matcher.group(1);
                logger.info("Trade addr is: {}", mTradeAddr);
            }
            try {
                // Each extension's bytes are read as UTF-16BE and the first two characters are
                // dropped. A missing extension gives null, which throws and returns early, so any
                // field after the failing one keeps its earlier value.
                final byte[] opCode_bin = cert.getExtensionValue("1.3.6.1.4.1.12656.106.201.5");
                mOperatorCode = new String(opCode_bin, Charset.forName("UTF-16BE")).substring(2);
                final byte[] opCode_name = cert.getExtensionValue("1.3.6.1.4.1.12656.106.201.10");
                mOperatorName = new String(opCode_name, Charset.forName("UTF-16BE")).substring(2);
                final byte[] opUnp_name = cert.getExtensionValue("1.3.6.1.4.1.12656.106.201.9");
                mOperatorUnp = new String(opUnp_name, Charset.forName("UTF-16BE")).substring(2);
            } catch (Exception e) {
                logger.error("TCOK decode operator code error");
                return;
            }
            logger.info("TCOK operator [{}] {} {}", mOperatorCode, mOperatorUnp, mOperatorName);
        }catch (Exception e) {
            logger.error("Decode certificate {}", e.getMessage());
        }
    }

    /**
     * Base64 of the certificate bytes cached by decodeCertificate(); it needs that decode to have
     * run.
     */
    public String getCertificateAsText() {
        return Base64.getEncoder().encodeToString(mCertificate);
    }

    /**
     * Returns 0 on failure with mLastError set, so callers should treat 0 as an error.
     */
    public long getNextChequeNumber() {
        mLastError = "";
        if(mInternalNextChequeNumber > 0) return mInternalNextChequeNumber;
        try {
            long res = mToken.getNextChequeNumber();
            return res;
        } catch (Exception e) {
            mLastError= e.getMessage();
            checkOfTokenException(e);
            sendEventByException(e);
            logger.error("getNextChequeNumber {}", mLastError);
        }
        return 0L;
    }

    /**
     * Same pattern as getNextChequeNumber(): a positive internal value wins, otherwise the token
     * is asked, and 0 means failure.
     */
    public int getNextReportNumber() {
        mLastError = "";
        if(mInternalNextReportNumber > 0) return mInternalNextReportNumber;
        try {
            int res = mToken.getNextReportNumber();
            return res;
        } catch (Exception e) {
            mLastError= e.getMessage();
            checkOfTokenException(e);
            sendEventByException(e);
            logger.error("getNextReportNumber {}", mLastError);
        }

        return 0;
    }

    /**
     * Exact, case-sensitive match against the list built by loadProp(), so an entry stored with a
     * space never matches a trimmed code.
     */
    public boolean checkAllowedCurrency(String currency)
    {
        if(!mValidCurrencies.contains( currency )){
            mLastError = "Валюта не определена " + currency;
            return false;
        }
        return true;
    }

    public boolean isMultiCurrency() {
        return mValidCurrencies.size()>1;
    }

    /**
     * Passing null stops overflow and token-error events; the methods check for null before each
     * use.
     */
    public void registerITokenErrorsReceiver(ITokenErrorsReceiver tokenErrorsReceiver) {
        mTokenErrorsReceiver = tokenErrorsReceiver;
    }

    /**
     * Error code 48 and unplugged-token errors clear the initialized and authenticated flags, so
     * later calls need init() and pinCodeAuth() again. Other exceptions leave mLastError as the
     * caller set it.
     */
    private void checkOfTokenException(Exception e) {
        if (e instanceof TokenException) {
            TokenException te = (TokenException)e;
            mLastError = String.format("%d %s", te.getErrorCode(), e.getMessage());
            switch (te.getErrorCode()) {
                case 48: //0x30: сброс инициализации и авторизации
                    mInitialized = false;
                    mPinAuthentificated = false;
                    break;
            }
        }
        else if (e instanceof UnpluggedTokenException) {
            UnpluggedTokenException te = (UnpluggedTokenException)e;
            mLastError = String.format("%d %s", -1, e.getMessage());
            mInitialized = false;
            mPinAuthentificated = false;
        }
    }

    /**
     * Forwards only token and unplugged-token errors, with -1 as the code for an unplugged token;
     * other exceptions produce no event.
     */
    private void sendEventByException(Exception e) {
        if (e instanceof TokenException) {
            final TokenException te = (TokenException)e;
            mLastError = String.format("%d %s", te.getErrorCode(), e.getMessage());
            if (mTokenErrorsReceiver != null) {
                mTokenErrorsReceiver.registerTokenException(te.getErrorCode(), te.getMessage());
            }
        }
        else if (e instanceof UnpluggedTokenException) {
            UnpluggedTokenException te = (UnpluggedTokenException)e;
            mLastError = String.format("%d %s", -1, e.getMessage());
            if (mTokenErrorsReceiver != null) {
                mTokenErrorsReceiver.registerTokenException(-1, te.getMessage());
            }
        }
    }

    /**
     * Returns false only when the first document from getDocuments(1) has a date on or before 7
     * days ago; an empty token, an unparsed document, a missing date or any exception all return
     * true.
     */
    public boolean check7daysOldDoc() {
        try {
            if (mToken.getDocumentsCount() == 0) {
                return true;
            }
            List<TokenDocument> tokenDocuments = mToken.getDocuments(1);
            if (tokenDocuments.isEmpty())
                return true;
            TokenDocument tokenDoc = tokenDocuments.get(0);
            SkoDocumentsFactory skoDocumentsFactory = new SkoDocumentsFactory();
            SkoDocumentBase document = skoDocumentsFactory.createSkoDocument(tokenDoc.getContent());
            if (document == null) return true;
            if(document instanceof CustNfDocumentShiftState)
                ((CustNfDocumentShiftState) document).setTokenDate(tokenDoc.getDate());
            if (document.DocDate == null) return true;
            long l = new Date().getTime();
            // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms; the L suffix makes the product a long
            // before it is subtracted from the current time.
            l -= 7 * 24 * 60 * 60 * 1000L;
            Date old7date = new Date();
            old7date.setTime(l);

            if (document.DocDate.after(old7date)) return true;

            mLastError = "Блокировка: присутствуют кассовые документы старше 7 суток, которые необходимо передать на сервер";
        } catch (Exception e) {
            logger.warn("check7days {}", e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Reads the limit from the open token's device info, so the token must have been opened by
     * init().
     */
    public int getDocumentMaxLength() {
        return mToken.getDeviceInfo().getDocumentMaxLength();
    }
}
