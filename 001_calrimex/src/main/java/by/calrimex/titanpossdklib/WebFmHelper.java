/*
 * Exposes a fiscal module and its device over HTTP: each public method takes one HttpExchange,
 * reads and parses the JSON body where one is needed, calls the shared FModule or its Sko, and
 * always answers through setResponse with a JSON result object carrying Result and ErrorText. Most
 * handlers first pass checkAuthH, which re-derives the expected X-API-KEY value from the device
 * serial number through initYK before comparing it. The key value lives in a static field, so
 * every instance of this class shares it and the latest derivation wins. Errors are reported in
 * the response body, not in the HTTP status.
 */
package by.calrimex.titanpossdklib;

import by.calrimex.jskotools.Sko;
import by.calrimex.skodocumens.SkoDocumentMZReport;
import by.calrimex.titanpossdklib.WebInParams.InCancellation;
import by.calrimex.titanpossdklib.WebInParams.InDepositWithdraw;
import by.calrimex.titanpossdklib.WebInParams.InDownloadDocument;
import by.calrimex.titanpossdklib.WebInParams.InMCheck;
import by.calrimex.titanpossdklib.WebInParams.InMOrders;
import by.calrimex.titanpossdklib.WebInParams.InMReturn;
import by.calrimex.titanpossdklib.WebInParams.InMRollback;
import by.calrimex.titanpossdklib.WebResults.ResBool;
import by.calrimex.titanpossdklib.WebResults.ResCheckCertificate;
import by.calrimex.titanpossdklib.WebResults.ResDocument;
import by.calrimex.titanpossdklib.WebResults.ResInfo;
import by.calrimex.titanpossdklib.WebResults.ResLong;
import by.calrimex.titanpossdklib.WebResults.ResPinRequest;
import by.calrimex.titanpossdklib.WebResults.ResRegInfo;
import by.calrimex.titanpossdklib.WebResults.ResSkoDocument;
import by.calrimex.titanpossdklib.WebResults.ResXZ;
import by.calrimex.titanpossdklib.WebResults.SkoDocumentMZReportExtended;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebFmHelper {
    /**
     * The fiscal module every handler delegates to; mSko below is taken from it once in the
     * constructor.
     */
    private final FModule mFm;
    private final Sko mSko;
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(WebFmHelper.class);
    /**
     * Shared by all handlers for parsing request bodies and writing responses.
     */
    private ObjectMapper mOm;
    /**
     * Expected X-API-KEY value; static, so it is shared by all instances and overwritten by each
     * constructor call and each successful initYK.
     */
    private static String mValue = "";

    public WebFmHelper(FModule fm) {
        // Builds a fallback key from the literal and its successor; because both are four-digit
        // numbers, multiplying by 10000 and adding places the successor's digits after the
        // literal's. This fallback stays in force until initYK sees a 14-character serial number.
        Integer i = 3128;
        mFm = fm;
        mSko = fm.getSko();
        i = i * 10000 + (i + 1);
        mValue = i.toString();
        mOm = new ObjectMapper();
        // Jackson serializes dates in UTC by default; setting the default zone makes dates in
        // responses match the local clock.
        mOm.setTimeZone(TimeZone.getDefault());
    }

    @SuppressWarnings({"PointlessArithmeticExpression", "UnnecessaryLocalVariable"})
    public void initYK(){
        // Leaves mValue unchanged when the serial is missing or not exactly 14 characters, so the
        // previous key, or the constructor fallback, stays valid.
        String s = mSko.getSerialNumber();
        if (s == null || s.length() != 14){ return; }
        s = s.substring(5, 14);
        int src = Integer.parseInt(s);
        int A = (src / 100000000) % 10;
        int E = (src / 10000) % 10;
        int I = src % 10;
        int GHI  = src % 1000;
        int DEF = (src / 1000) % 1000;
        int AEI = (9 - A) * 100 + (9 - E) * 10 + (9 - I);
        int res1 = AEI * DEF;
        mValue = Integer.toString(res1);
    }


    @SuppressWarnings("SameParameterValue")
    String frmtIsoDate(Date dt) {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // the output is local time with no zone and no milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(dt);
    }

    /**
     * Every response is sent with status 200 and a JSON body, so a failed operation is signalled
     * only by Result and ErrorText. If serialization or writing fails, the exception is only
     * logged and the client may receive no body.
     */
    private void setResponse(HttpExchange httpExchange, Object o) {
        try {
            httpExchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = httpExchange.getResponseBody();
            String s = mOm.writeValueAsString(o);
            // The full JSON is logged only at trace level, to keep large documents out of debug
            // logs.
            logger.debug("Response {}", logger.isTraceEnabled()?s:"OK 200");

            byte[] resp = s.getBytes("UTF-8");
            // The length is given in bytes after UTF-8 encoding, not in characters, so Cyrillic
            // text gets a correct Content-Length.
            httpExchange.sendResponseHeaders(200, resp.length);
            out.write(resp);
            out.close();
        } catch (Exception e) {
            logger.error("setResponse {}", e.getMessage());
        }
    }

    /**
     * Reads the whole request body as UTF-8 text line by line and adds a newline after every line,
     * so line endings are normalized to newlines and non-empty output ends with one. On any read
     * error it logs the failure and returns an empty string, which the callers' JSON parsing then
     * rejects.
     */
    private String extractRequestData(HttpExchange he) {
        String basic_info = he.getRemoteAddress() + " " + he.getRequestMethod() + " " + he.getRequestURI();
        StringBuffer sb = new StringBuffer();
        String res = null;

        try {
            InputStreamReader isr = null;
                isr = new InputStreamReader(he.getRequestBody(), "utf-8");

            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }

            br.close();
            res = sb.toString();
            // The body text is logged only at trace level; at debug only the address, method and
            // URI appear.
            logger.debug("Request {} {}", basic_info, logger.isTraceEnabled()?res:"");
        } catch (Exception e) {
            logger.error("Request {} {}", basic_info, e.getMessage());
            res = "";
        }
        return res;
    }

    /**
     *"X-API-KEY"
     */
    private boolean checkAuthH(HttpExchange httpExchange) {
        Headers   headers  = httpExchange.getRequestHeaders();
        // The key is re-derived on every request so it follows the serial number the device
        // currently reports.
        initYK();
        String ak = headers.getFirst("X-API-KEY");
        // On a mismatch a plain-text 401 is sent and the exchange is closed here; callers must
        // return immediately and write nothing more.
        if ((ak != null) && ak.equals(mValue)) {
            return true;
        } else {
            logger.error("{} - 401 Unauthorized", httpExchange.getRequestURI());
            try {
                // Encoded with the platform default charset; the text is ASCII, so the length
                // matches.
                byte[] response = "Unauthorized".getBytes();
                httpExchange.sendResponseHeaders(401, response.length); //response code and length
                OutputStream os = httpExchange.getResponseBody();
                os.write(response);
                os.close();
            } catch (Exception e) {
                //ничего, не смогли от авторизации просто отмазаться
            }
            return false;
        }
    }

    /**
     * Unlike most handlers here, this one and finit, checkCertificate, getRegInfo, inError, close,
     * info and getNextCheckNumber do not check X-API-KEY.
     */
    public void init(HttpExchange httpExchange) {
        ResBool rb = new ResBool();
        rb.Result = mFm.init();
        rb.ErrorText = mFm.getLastError();
        setResponse(httpExchange, rb);
    }

    public void finit(HttpExchange httpExchange) {
        ResBool rb = new ResBool();
        mFm.finit();
        rb.ErrorText = mFm.getLastError();
        // Success is judged only by the last error text being empty, because finit returns
        // nothing.
        rb.Result = rb.ErrorText.isEmpty();
        setResponse(httpExchange, rb);
    }

    public void checkCertificate(HttpExchange httpExchange) {
        ResCheckCertificate rb = new ResCheckCertificate();
        // Passes false to the module's certificate check and returns the expiry date read from the
        // device along with the state.
        rb.Result = mFm.checkCertificate(false);
        rb.ErrorText = mFm.getLastError();
        rb.CertificateState = mFm.CertificateState();
        rb.CertificateExpDate = mSko.getCertExptDate();
        setResponse(httpExchange, rb);
    }

    public void getRegInfo(HttpExchange httpExchange) {
        ResRegInfo rb = new ResRegInfo();
        // Result only reflects whether the module is in an error state; the registration fields
        // below are read from the device regardless and may be empty.
        rb.Result = !mFm.inError(); //может не инициализирован
        rb.ErrorText = mFm.getLastError();
        rb.Unp = mSko.getUnpL();
        rb.OrganizationName = mSko.getOrganizationName();
        rb.TradeAddr = mSko.getTradeAddr();
        rb.CashRegisterID = mSko.getCashRegisterID();
        rb.SerialNumber = mSko.getSerialNumber();  //может не прочитать
        rb.IsRegistreted = mSko.isRegistreted();
        rb.SkoModel = mSko.getSkoModel();
        rb.SkoVersion = mSko.getSkoVersion();
        rb.SkoType = mSko.getSkoType().toString();
        rb.CertificateExpDate = mSko.getCertExptDate();

        setResponse(httpExchange, rb);
    }

    public void inError(HttpExchange httpExchange) {
        ResBool rb = new ResBool();
        rb.Result = mFm.inError();
        // Returns the module's full error text rather than only the last error.
        rb.ErrorText = mFm.getErrorsText();
        setResponse(httpExchange, rb);
    }

    public void pinCodeAuth(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) return;

        String bodyReq = extractRequestData(httpExchange);
        String pin = "";
        String cashier = "";
        ResBool rb = new ResBool();
        try {
            // A malformed body is answered with Result false and the parser message, and the
            // module is not called.
            ResPinRequest pr = mOm.readValue(bodyReq, ResPinRequest.class);
            pin = pr.Pin;
            cashier = pr.Cashier;
        } catch (IOException e) {
            logger.warn("Error parse pin {}", e.getMessage());
            rb.Result = false;
            rb.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }
        rb.Result = mFm.pinCodeAuth(pin, cashier);
        rb.ErrorText = mFm.getLastError();
        setResponse(httpExchange, rb);
    }

    public void close(HttpExchange httpExchange) {
        // The body is read and discarded so the request stream is drained and the request is
        // logged.
        extractRequestData(httpExchange);
        ResBool rb = new ResBool();
        rb.Result = mFm.close();
        rb.ErrorText = mFm.getLastError();
        setResponse(httpExchange, rb);
    }

    public void info(HttpExchange httpExchange) {
        // Three checks run in order, initialization, then PIN authentication, then shift state;
        // the first failure is answered with a bare ResBool carrying only an error text.
        if (!mFm.checkInitizlied()) {
            ResBool res = new ResBool();
            res.ErrorText = mFm.getLastError();
            setResponse(httpExchange, res);
            return;
        }
        if (!mFm.isPinCodeAuthentificated()) {
            ResBool res = new ResBool();
            res.ErrorText = "Необходима аутентификация PIN кодом";
            setResponse(httpExchange, res);
            return;
        }
        //Здесь внутри всех методов уже успешно была проверка isPinCodeAuthentificated()
        if (!mFm.isShiftStateObjReady()) {
            ResBool res = new ResBool();
            res.ErrorText = mFm.getShiftStateObjLastError();
            setResponse(httpExchange, res);
            return;
        }

        ResInfo info = new ResInfo();
        // Result starts false and becomes true only after every field below has been filled.
        info.Result = false;

        info.ShiftOpened = mFm.isShiftOpened();
        info.CashInAll = mFm.getCashInAllCurr();
        // CashIn is the default currency's entry of the per-currency cash map, or zero when that
        // currency has no entry.
        info.CashIn = info.CashInAll.getOrDefault(Sko.getDefaultCurrency(), BigDecimal.ZERO);
        info.DocumentsCount = mSko.getDocumentsCount();
        info.DocumentsSenderStatus = mFm.getDocumentsSenderStatus();
        info.OldestDocumentAge = mFm.getOldestDocumentAge();
        info.RevocationServiceStatus = mFm.getRevocationServiceStatus();
        info.NextCheckNumber = mSko.getNextChequeNumber();
        info.NextReportNumber = mSko.getNextReportNumber();
        info.CertExpDate = mSko.getCertExptDateAsText();
        info.IsBlocked = mFm.getIsBlocked();
        info.BlockedText = mFm.getBlockedTextReason();
        info.DocumentMaxLength = mSko.getDocumentMaxLength();
        info.SkoMemAvailPrc = mSko.getSkoMemAvailPrc();

        info.Result = true;
        info.ErrorText = mFm.getLastError();
        setResponse(httpExchange, info);
    }

    public void isShiftOpened(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) return;

        ResBool rb = new ResBool();
        rb.Result = mFm.isShiftOpened();
        rb.ErrorText = mFm.getLastError();
        setResponse(httpExchange, rb);
    }

    public void deposit(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        String bodyReq = extractRequestData(httpExchange);
        ResDocument rb = new ResDocument();
        InDepositWithdraw dw;
        try {
            dw = mOm.readValue(bodyReq, InDepositWithdraw.class);
        } catch (IOException e) {
            logger.warn("Error parse deposit {}", e.getMessage());
            rb.Result = false;
            rb.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }

        // No ErrorText is set here after the call; rb is passed to the module together with the
        // parsed sum and currency, and the response is whatever rb holds afterwards. withdraw and
        // issuingCash follow the same path.
        rb.Result = mFm.deposit(dw.Sum, dw.DocCurrency, rb);
        setResponse(httpExchange, rb);
    }

    public void withdraw(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        String bodyReq = extractRequestData(httpExchange);
        ResDocument rb = new ResDocument();
        InDepositWithdraw dw;
        try {
            dw = mOm.readValue(bodyReq, InDepositWithdraw.class);
        } catch (IOException e) {
            logger.warn("Error parse withdraw {}", e.getMessage());
            rb.Result = false;
            rb.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }

        rb.Result = mFm.withdraw(dw.Sum, dw.DocCurrency, rb);
        setResponse(httpExchange, rb);
    }

    public void issuingCash(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        String bodyReq = extractRequestData(httpExchange);
        ResDocument rb = new ResDocument();
        InDepositWithdraw dw;
        try {
            dw = mOm.readValue(bodyReq, InDepositWithdraw.class);
        } catch (IOException e) {
            logger.warn("Error parse issuingCash {}", e.getMessage());
            rb.Result = false;
            rb.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }

        rb.Result = mFm.issuingCash(dw.Sum, dw.DocCurrency, rb);
        setResponse(httpExchange, rb);
    }

    public void getXreport(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        ResXZ res = new ResXZ();
        try {
            res.Report = new SkoDocumentMZReportExtended();
            // Any exception while copying the X report, including a failed fetch, leaves Report
            // null and Result false; the extra fields below are added only when the copy
            // succeeded.
            res.Report.assignFrom(mFm.getXreport());
        } catch (Exception e) {
            res.Report = null;
        }
        res.Result = res.Report != null;
        res.ErrorText = mFm.getLastError();
        if (res.Result) {
            res.Report.CashInAll = mFm.getCashInAllCurr();
            res.Report.CumulativeTotals = mFm.getCumulativeTotals();
            res.Report.ShiftOpened = mFm.isShiftOpened();
            // Unlike closeShift, the X report also carries the shift state and the last rollback
            // document number.
            res.Report.LastRollbackDocNumber = mFm.getLastRollbackDocNumber();
        }

        setResponse(httpExchange, res);

    }

    public void closeShift(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }
        // A null report means closing failed; the client then gets a bare ResBool with the
        // module's last error instead of a report.
        SkoDocumentMZReport rep = mFm.closeShift();
        if (rep == null) {
            ResBool rb = new ResBool();
            rb.ErrorText = mFm.getLastError();
            setResponse(httpExchange, rb);
            return;
        }
        ResXZ res = new ResXZ();
        try {
            res.Report = new SkoDocumentMZReportExtended();
            res.Report.assignFrom(rep);
        } catch (Exception e) {
            res.Report = null;
        }
        res.Result = res.Report != null;
        res.ErrorText = mFm.getLastError();
        if (res.Result) {
            // After closing, only cash per currency and cumulative totals are added, not the shift
            // state or rollback number.
            res.Report.CashInAll = mFm.getCashInAllCurr();
            res.Report.CumulativeTotals = mFm.getCumulativeTotals();
        }
        setResponse(httpExchange, res);
    }

    public void openShift(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        ResBool rb = new ResBool();
        rb.Result = mFm.openShift();
        rb.ErrorText = mFm.getLastError();
        setResponse(httpExchange, rb);
    }

    public void mcheck(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        String bodyReq = extractRequestData(httpExchange);
        ResDocument rb = new ResDocument();
        InMCheck inMCheck;
        try {
            inMCheck = mOm.readValue(bodyReq, InMCheck.class);
        } catch (IOException e) {
            logger.warn("Error parse mcheck {}", e.getMessage());
            rb.Result = false;
            rb.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }

        // The parsed request object is passed as the check itself, and its corrections and
        // auxiliary data are also passed as separate arguments.
        rb.Result = mFm.mcheck(inMCheck, inMCheck.Corrections, inMCheck.AuxCheckData, rb);
        setResponse(httpExchange, rb);
    }

    public void mrefund(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        String bodyReq = extractRequestData(httpExchange);
        ResDocument rb = new ResDocument();
        InMReturn inMReturn;
        try {
            inMReturn = mOm.readValue(bodyReq, InMReturn.class);
        } catch (IOException e) {
            logger.warn("Error parse mrefund {}", e.getMessage());
            rb.Result = false;
            rb.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }

        rb.Result = mFm.mrefund(inMReturn, inMReturn.AuxCheckData, rb);
        setResponse(httpExchange, rb);
    }

    public void mrollback(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        String bodyReq = extractRequestData(httpExchange);
        ResDocument rb = new ResDocument();
        InMRollback inMRollback;
        try {
            inMRollback = mOm.readValue(bodyReq, InMRollback.class);
        } catch (IOException e) {
            logger.warn("Error parse mrollback {}", e.getMessage());
            rb.Result = false;
            rb.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }

        // Besides auxiliary data, rollback passes the total cash sum from the request to the
        // module.
        rb.Result = mFm.mrollback(inMRollback, inMRollback.AuxCheckData, inMRollback.TotalCashSum, rb);
        setResponse(httpExchange, rb);
    }

    public void sendTelemetry(HttpExchange httpExchange) {
        if(!checkAuthH(httpExchange)) {
            return;
        }
        // The exchange is marked with the nolog attribute before its body is read.
        httpExchange.setAttribute("nolog", true );

        String jsonString = extractRequestData(httpExchange);

        ResBool rb = new ResBool();
        // The body is parsed as a generic JSON tree with a separate mapper; any parse error is
        // returned as the raw message, without the prefix other handlers add.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode node = null;
        try {
            node = mapper.readTree(jsonString);
        } catch (Exception e){
            rb.ErrorText = e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }

        rb.Result = mFm.sendTelemetry(node);
        rb.ErrorText = mFm.getLastError();
        setResponse(httpExchange, rb);
    }

    public void cancellation(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        String bodyReq = extractRequestData(httpExchange);
        ResBool rb = new ResBool();
        InCancellation params;
        try {
            params = mOm.readValue(bodyReq, InCancellation.class);
        } catch (IOException e) {
            logger.warn("Error parse cancellation {}", e.getMessage());
            rb.Result = false;
            rb.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }

        // Sends the cancelled sum, the number and sum of corrections, and the currency; the module
        // fills rb, and no ErrorText is set here.
        rb.Result = mFm.cancellation(params.Sum, params.CorrectionsCount, params.CorrectionsSum, params.Currency, rb);
        setResponse(httpExchange, rb);
    }

    public void downloadDocument(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        String bodyReq = extractRequestData(httpExchange);
        ResSkoDocument resDoc = new ResSkoDocument();
        InDownloadDocument params;
        try {
            params = mOm.readValue(bodyReq, InDownloadDocument.class);
        } catch (IOException e) {
            logger.warn("Error parse downloadDocument {}", e.getMessage());
            resDoc.Result = false;
            resDoc.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, resDoc);
            return;
        }

        // The requested document number and document types go to the module, which fills resDoc
        // with what it finds.
        resDoc.Result = mFm.downloadDocument(params.DocNumber, params.DocTypes, resDoc);
        setResponse(httpExchange, resDoc);
    }

    public void setOrders(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        String bodyReq = extractRequestData(httpExchange);
        ResBool rb = new ResBool();
        InMOrders inMOrders;
        try {
            inMOrders = mOm.readValue(bodyReq, InMOrders.class);
        } catch (IOException e) {
            logger.warn("Error parse setOrders {}", e.getMessage());
            rb.Result = false;
            rb.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }

        rb.Result = mFm.setOrders(inMOrders);
        rb.ErrorText = mFm.getLastError();

        setResponse(httpExchange, rb);
    }

    /**
     * Изменения наличности в кассе.
     */
    public void setCashInForced(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        String bodyReq = extractRequestData(httpExchange);
        ResBool rb = new ResBool();
        HashMap<String, BigDecimal> newCashInMap = null;
        try {
            // The body must be a flat JSON object whose keys are strings and whose values parse as
            // BigDecimal; the whole map is handed to the module, which replaces the cash amounts.
            newCashInMap = mOm.readValue(bodyReq, mOm.getTypeFactory().constructMapType(HashMap.class, String.class, BigDecimal.class));
        } catch (Exception e) {
            logger.warn("Error parse setCashInForced {}", e.getMessage());
            rb.Result = false;
            rb.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }

        rb.Result = mFm.setCashInForced(newCashInMap);
        rb.ErrorText = mFm.getLastError();

        setResponse(httpExchange, rb);
    }

    /** возвращаем номер следующего документа
     */
    public void getNextCheckNumber(HttpExchange httpExchange){
        ResLong rl = new ResLong();
        // Reads the number directly from the device without an API key check; the error text comes
        // from the device, not the module.
        rl.Result = mSko.getNextChequeNumber();
        rl.ErrorText = mSko.getLastError();

        setResponse(httpExchange, rl);
    }

    /**
     *Устанавливаются итоги операций из JSON
     */
    public void setCumulativeTotals(HttpExchange httpExchange) {
        if (!checkAuthH(httpExchange)) {
            return;
        }

        String bodyReq = extractRequestData(httpExchange);
        ResBool rb = new ResBool();
        HashMap<String, BigDecimal> newCumulativeTotals = null;
        try {
            // Uses the same string-to-BigDecimal map format as setCashInForced; a body of another
            // shape is rejected before the module is called.
            newCumulativeTotals = mOm.readValue(bodyReq, mOm.getTypeFactory().constructMapType(HashMap.class, String.class, BigDecimal.class));
        } catch (Exception e) {
            logger.warn("Error parse setCumulativeTotals {}", e.getMessage());
            rb.Result = false;
            rb.ErrorText = "Ошибка разбора параметров " + e.getMessage();
            setResponse(httpExchange, rb);
            return;
        }

        rb.Result = mFm.setCumulativeTotals(newCumulativeTotals);
        rb.ErrorText = mFm.getLastError();
        setResponse(httpExchange, rb);
    }
}
