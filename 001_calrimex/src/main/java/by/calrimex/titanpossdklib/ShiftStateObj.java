/*
 * Keeps a cash register's running shift state and persists it as a checksummed binary block. The
 * state is the per-currency report counters in MZReport, the cumulative totals, the open flag, the
 * last rollback number and the blocked state. The register and set methods update the counters
 * from checks, returns, rollbacks and cash movements. Several of them call saveToPersistent, which
 * writes the block both to a local file under the work path and as a document through Sko.
 * initialize restores from the last Sko document, while doForcedInitialize restores from the local
 * file and always marks the object ready.
 */
package by.calrimex.titanpossdklib;

import by.calrimex.jskotools.ITokenErrorsReceiver;
import by.calrimex.jskotools.Sko;
import by.calrimex.skodocumens.CustNfDocumentShiftState;
import by.calrimex.skodocumens.ExtraPaymentEntry;
import by.calrimex.skodocumens.ExtraPayments;
import by.calrimex.skodocumens.MGoodsRec;
import by.calrimex.skodocumens.MGoodsRetRec;
import by.calrimex.skodocumens.SkoDocumentMCheck;
import by.calrimex.skodocumens.SkoDocumentMReturn;
import by.calrimex.skodocumens.SkoDocumentMRollback;
import by.calrimex.skodocumens.SkoDocumentMZReport;
import by.calrimex.skodocumens.SkoDocumentMZReport.CurrencyRec;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShiftStateObj implements IShiftStateWriter {

    /**
     * Name of the local copy of the serialized state, resolved under the work path by the
     * two-argument constructor.
     */
    private final static String LOCAL_SETTINGS_BIN_FILE_NAME = "shift_state.bin";
    /**
     * Charset of the blocked-reasons text field; it encodes one byte per character, so the padded
     * 100-character text takes 100 bytes in the block.
     */
    private final static String DEFAULT_CHARSET_NAME = "Windows-1251";
    private final static int BLOCKED_TEXT_FIELD_LENGTH = 100;

    /**
     * The 8-byte ASCII tag at offset 0 of every block; deserialize rejects content that doesn't
     * start with it.
     */
    private final static String BIN_PREFIX_TITANPOS = "TitanPos";
    /**
     * Version written by serialize at offsets 8-9; stored versions are compared to it as strings,
     * which orders correctly because every version is two zero-padded digits.
     */
    private final static String BIN_PREFIX_STR_CURRENT_VERSION = "04";
    /**
     * Versions deserialize accepts; any other two-character tag makes the restore fail.
     */
    private final static List<String> ALLOWED_VERSIONS = Arrays.asList(
            "01", "02", "03", "04");

    /**
     * Static, so the path set by the last two-argument constructor is shared by every instance,
     * including the scratch instance built in deserialize.
     */
    private static String mWorkPath;
    private static Path mFileNameBinPath;

    private ObjectMapper mOm;
    private Sko mSko = null;

    private static final Logger logger
            = LoggerFactory.getLogger(ShiftStateObj.class);

    private ITokenErrorsReceiver mTokenErrorsReceiver = null;

    /**
     * Scratch buffer shared by serialize, deserialize and the V02/V03 aux helpers, which read or
     * write at whatever position the caller left; every serialize and deserialize call replaces
     * it.
     */
    private ByteBuffer mBuf = ByteBuffer.allocate(0);

    public SkoDocumentMZReport MZReport;
    public boolean ShiftOpened;
    public int LastRollbackDocNumber;
    public BlockedStateCls BlockedState;
    public HashMap<String, BigDecimal> CumulativeTotals;
    /**
     * Static and shared by all instances. It seeds CumulativeTotals at construction, so it must be
     * set before constructing. A size of exactly one makes check, return and rollback registration
     * take cash/cashless splits from the document itself instead of from extra-payments data.
     */
    private static ArrayList<String> mValidCurrencies = new ArrayList<>();
    public static void setValidCurrencies(ArrayList<String> value) {
        mValidCurrencies = value;
    }

    public String getLastError() {
        return mLastError;
    }
    private String mLastError = "";

    public boolean isReady() {
        return mReady;
    }
    /**
     * Set by initialize from the restore result and by doForcedInitialize; while false, getCashIn
     * returns -1 and getCashInAllCurr an empty map.
     */
    private boolean mReady = false;

    /**
     * Selects which signs registerMultyCurrencyData applies to the extra-payment amounts.
     */
    enum CrOperation {
        Sale,
        Refund,
        Rollback
    }

    /**
     * Leaves mSko null and the static paths untouched; deserialize uses such an instance only as a
     * holder for decoded fields.
     */
    public ShiftStateObj() {
        mOm = new ObjectMapper();
        mOm.setTimeZone(TimeZone.getDefault());
        CumulativeTotals = new HashMap<>();
        MZReport = new SkoDocumentMZReport();
        initCumulativeTotals();
        BlockedState = new BlockedStateCls();
    }

    /**
     * Keeps the Sko, sets the shared file path and starts not ready; initialize or
     * doForcedInitialize must run before cash queries return real values.
     */
    public ShiftStateObj(Sko sko, String workPath) {

        mOm = new ObjectMapper();
        mOm.setTimeZone(TimeZone.getDefault());
        CumulativeTotals = new HashMap<>();
        mSko = sko;
        mWorkPath = workPath;
        mFileNameBinPath = Paths.get(mWorkPath, LOCAL_SETTINGS_BIN_FILE_NAME);
        MZReport = new SkoDocumentMZReport();
        initCumulativeTotals();
        BlockedState = new BlockedStateCls();
        mReady = false;

    }

    /**
     * Seeds a zero total for each currency in the static list; an empty list leaves the map empty.
     */
    private void initCumulativeTotals() {
        for (String curr: mValidCurrencies) {
            CumulativeTotals.put(curr, BigDecimal.ZERO);
        }
    }

    /**
     * Copies by reflection each declared field whose modifiers are exactly public, so private,
     * static or final fields are skipped. This moves the decoded public state from the scratch
     * instance into this one in one step, after all checks have passed; the objects are shared by
     * reference, not copied.
     */
    private void assignFrom(ShiftStateObj o) throws IllegalAccessException {
        Field[] fields = ShiftStateObj.class.getDeclaredFields();
        for (Field field : fields) {
            //check it is not transient or final or otherwise to exclude
            if (field.getModifiers() == Modifier.PUBLIC) {
                field.set(this, field.get(o));
            }
        }
    }

    /**
     * Fills the report header from Sko; the document number is Sko's next report number only once
     * PIN authentication is done, otherwise 0.
     */
    private void mzreportCommonInitize() {
        MZReport.Unp = (int)mSko.getUnpL();
        MZReport.RnSkko =(int)mSko.getCashRegisterIDL();
        MZReport.DocNumber = mSko.isPinAuthentificated()
                ? mSko.getNextReportNumber() : 0;
    }

    /**
     * Needs a Sko. The header is filled first, then a successful restore replaces MZReport
     * entirely with the stored one, header included.
     */
    public void initialize() {

        mzreportCommonInitize();
        mReady = restoreFromPersistent();

    }

    /**
     * Uses a fresh header only when the local file can't be restored. It then writes the state to
     * both stores and marks the object ready even if those writes failed; their error remains in
     * getLastError.
     */
    public void doForcedInitialize() {
        logger.info("SHIFT STATE FORCED INITIALIZE...");
         if (!restoreFromPersistentBinaryFile()) {
             mzreportCommonInitize();
         }

        saveToPersistent();
        logger.info("SHIFT STATE FORCED INITIALIZED - OK");
        mReady = true;
    }

    /**
     * Deletes the local file if it is present; delete failures are swallowed.
     */
    private void removeOldBinFile() {
        if (!Files.exists(mFileNameBinPath)) {
            return;
        }
        try {
            Files.delete(mFileNameBinPath);
        } catch (Exception ex) {

        }

    }

    @Override
    public void saveToPersistent() {
        saveToPersistentBinaryFile();
        String fileError = mLastError;
        saveToPersistentSkoAsDocument();
        if ("".equals(mLastError)) {
            mLastError = fileError;
        }
    }

    /**
     * Wraps the serialized block in a shift-state document and writes it through Sko; either
     * failure is caught, stored in mLastError and logged, never thrown.
     */
    private void saveToPersistentSkoAsDocument() {
        logger.debug("saveToPersistentSKOasDocument");
        mLastError = "";
        try {
            CustNfDocumentShiftState cust_doc_shift
                    = new CustNfDocumentShiftState();
            cust_doc_shift.ShiftStateObjBinData = this.serialize();
            if (!cust_doc_shift.serializeDocument()) {
                throw new Exception(cust_doc_shift.getLastError());
            }
            if (!mSko.writeDocument(cust_doc_shift)) {
                throw new Exception(mSko.getLastError());
            }                        
        }  catch (Exception e) {
            mLastError = e.getMessage();
            logger.error("saveToPersistentSkoAsDocument {}", e.getMessage());
            return;
        }
        logger.info("saveToPersistentSKOasDocument OK");
    }

    /**
     * Overwrites the local file with the current block; an exception leaves its message in
     * mLastError.
     */
    private void  saveToPersistentBinaryFile() {
        mLastError = "";
        try (FileOutputStream fos = new FileOutputStream(mFileNameBinPath.toString())) {
            byte[] content = this.serialize();
            fos.write(content);
            fos.flush();
            logger.info("saveToPersistentBinaryFile OK");

        } catch (Exception e) {
            mLastError = e.getMessage();
            logger.error("saveToPersistentBinaryFile {}", e.getMessage());
        }
    }

    /**
     * Only the Sko document source is used here; the local file is read only by
     * doForcedInitialize.
     */
    private boolean restoreFromPersistent() {
        boolean res = restoreFromPersistentSkoAsDocument();
        return res;

    }

    /**
     * Returns false and leaves the state untouched when the last Sko document is absent, shorter
     * than 200 bytes or starts with a different marker byte. It does the same when the document
     * fails to decode as a shift-state document or as a block.
     */
    private boolean restoreFromPersistentSkoAsDocument() {
        byte[] content_sko_last_doc = mSko.readLastDocument();
        if (content_sko_last_doc == null) {
            return false;
        }

        if (content_sko_last_doc == null
                || content_sko_last_doc.length < 200) {
            return false;
        }

        // Java bytes are signed, so the marker is compared as -13.
        if (content_sko_last_doc[0] != -13) {
            return false;
        }

        CustNfDocumentShiftState doc_ss = new CustNfDocumentShiftState();

        // The document wrapper must decode before its embedded block is handed to deserialize.
        if (!doc_ss.deserializeContent(content_sko_last_doc)) {
            logger.error("restoreFromPersistentSkoAsDocument {}", doc_ss.getLastError());
            return false;
        }

        try {
            deserialize(doc_ss.ShiftStateObjBinData);
        } catch (Exception e) {
            logger.error("restoreFromPersistentSkoAsDocument {}", e.getMessage());
            return false;
        }

        logger.info("restoreFromPersistentSkoAsDocument OK");
        return true;
    }

    /**
     * A missing file and read errors are reported as file errors. Any other failure from
     * deserialize, such as a bad checksum or a mismatching register number, is reported as a
     * restore error.
     */
    private boolean restoreFromPersistentBinaryFile() {
        mLastError = "";
        try {
            if (!Files.exists(mFileNameBinPath)) {
                throw new IOException("файл отсутствует");
            }
            byte[] content = Files.readAllBytes(mFileNameBinPath);
            deserialize(content);
            logger.info("restoreFromPersistentBinaryFile OK");
            return true;
        } catch (IOException e) {
            mLastError = "Ошибка работы с файлом состояния смены: "
                    + e.getMessage();
            logger.error("restoreFromPersistentBinaryFile {}", e.getMessage());
            return false;
        } catch (Exception e) {
            mLastError = "Ошибка восстановления смены: "
                    + e.getMessage();
            logger.error("restoreFromPersistentBinaryFile {}", e.getMessage());
            return false;
        }
    }
                                                                                    
    /**
     * Layout: tag (8 bytes), version (2), total length (short at 10) and CRC32 (long at 12). From
     * offset 20 come the currency totals, the shift flag, the rollback number, the blocked flags
     * and text, the length-prefixed report content and the V02 and V03 aux data. Length and
     * checksum are written as zero and patched once the rest is known; everything must fit in 4096
     * bytes or put throws.
     */
    private byte[] serialize() {
        mBuf = ByteBuffer.allocate(4096);
        mBuf.put("TitanPos"
                .getBytes(StandardCharsets.US_ASCII));
        mBuf.put(BIN_PREFIX_STR_CURRENT_VERSION
                .getBytes(StandardCharsets.US_ASCII));
        mBuf.putShort((short) 0);       //длина общая
        mBuf.putLong((long) 0);   //чек-сумма CRC32 заполним потом

        //--------
        List<String> keys = new ArrayList<String>(CumulativeTotals.keySet());
        // The count written is the report's currency count, and names are taken in the map's
        // iteration order; deserialize reads each name back as exactly 3 ASCII bytes.
        byte currscount = (byte)MZReport.CurrCount;
        mBuf.put(currscount);
        for (int idx = 0; idx < currscount; ++idx) {
            String currName = keys.get(idx);//"RUB"
            BigDecimal totalizer = CumulativeTotals.get(currName);
            mBuf.put(currName
                    .getBytes(StandardCharsets.US_ASCII));
            // Amounts are stored as whole hundredths and longValue drops any further digits, so
            // 12.345 is written as 1234 and read back as 12.34.
            long data = totalizer.multiply(BigDecimal.valueOf(100))
                    .longValue();
            mBuf.putLong(data);
        }

        mBuf.put((byte) (ShiftOpened ? 1 : 0));
        // Always written; deserialize skips it for stored versions older than the current one.
        mBuf.putInt(LastRollbackDocNumber);

        // Each flag takes one byte, 1 for true and 0 for false.
        mBuf.put((byte) (BlockedState.BlockedKko ? 1 : 0));
        mBuf.put((byte) (BlockedState.BlockedOperator ? 1 : 0));
        // Reasons are joined with ';', then cut or space-padded to exactly 100 characters, so
        // "a;b" becomes "a;b" plus 97 spaces.
        String commonBlockedText = String.join(";", BlockedState.Reasons);
        if (commonBlockedText.length() > BLOCKED_TEXT_FIELD_LENGTH) {
            commonBlockedText = commonBlockedText
                    .substring(0, BLOCKED_TEXT_FIELD_LENGTH);
        }
        if (commonBlockedText.length() < BLOCKED_TEXT_FIELD_LENGTH) {
            StringBuilder sb = new StringBuilder(commonBlockedText);
            char[] chars = new char[BLOCKED_TEXT_FIELD_LENGTH
                    - commonBlockedText.length()];
            Arrays.fill(chars, ' ');
            sb.append(chars);
            commonBlockedText = sb.toString();
        }      
        mBuf.put(commonBlockedText
                .getBytes(Charset.forName(DEFAULT_CHARSET_NAME)));

        // Refreshes MZReport.Content before its length and bytes are copied; the short length
        // prefix lets deserialize find where the aux data starts.
        MZReport.serializeDocument();
        short len = (short) MZReport.Content.length;
        mBuf.putShort(len);
        mBuf.put(MZReport.Content);

        serializeV02AuxContent();
        serializeV03AuxContent();

        //пишем длину блока
        short commonLen = (short)mBuf.position();
        
        // flip sets the limit to the block end, so the CRC read below cannot pass it; position 10
        // is the length field.
        mBuf.flip();
        mBuf.position(10);
        mBuf.putShort(commonLen);

        //пишем чек-сумму CRC32
        CRC32 crc32 = new CRC32();

        mBuf.position(20);  //с 20-го индекса начинается весь прочий запакованный
                            //буфер вплоть до длины commonLen
        byte[] buf_crc = new byte[commonLen - 20];
        mBuf.get(buf_crc);

        crc32.update(buf_crc);
        long checksum = crc32.getValue();
        mBuf.position(12);  //индекс уже на месте для записи чек-суммы
        mBuf.putLong(checksum);

        //формируем выходную строку
        mBuf.rewind();
        byte[] content = new byte[commonLen];
        mBuf.get(content);

        return content;
    }

    /**
     * For each report currency, in report order, writes the other-payments sale sum and the cash
     * refund/rollback sum as hundredths; deserializeV02AuxContent reads them back in the same
     * order.
     */
    private void serializeV02AuxContent() {
        for (int curr_idx = 0; curr_idx < MZReport.CurrCount; ++curr_idx) {
            long data = MZReport.CurrCounters[curr_idx].SaleOtherSum
                    .multiply(BigDecimal.valueOf(100))
                    .longValue();
            mBuf.putLong(data);
            data = MZReport.CurrCounters[curr_idx]
                    .RefundAndRollbackCashSum
                    .multiply(BigDecimal.valueOf(100))
                    .longValue();
            mBuf.putLong(data);
        }
    }

    /**
     * Appends each currency record's expanded report data in array order, each record writing
     * itself into the shared buffer.
     */
    private void serializeV03AuxContent() {

        for (SkoDocumentMZReport.CurrencyRec cr: MZReport.CurrCounters) {
            cr.RExpanded.serializeToBuffer(mBuf);
        }

    }

    /**
     * Decodes into a scratch instance and copies into this one only after tag, version, length,
     * checksum, report content and register number all check out. Any failure throws and leaves
     * this object's state as it was, apart from mBuf.
     */
    private void deserialize(byte[] content) throws Exception {
        logger.trace("deserialize length {}", content.length);

        if (content.length < 181) {
            throw new Exception("Content length mismatch");
        }

        // Content must fit in the 4096 bytes serialize allows. Longer input makes put throw, and
        // callers report that as a failed restore.
        mBuf = ByteBuffer.allocate(4096);
        mBuf.put(content);
        mBuf.rewind();

        // Its constructor seeds zero totals for the valid currencies, a fresh report and a new
        // blocked state; decoded values overwrite these.
        ShiftStateObj temp = new ShiftStateObj();

        byte[] b = new byte[BIN_PREFIX_TITANPOS.length()];
        mBuf.get(b);
        String s = new String(b);
        if (!s.equals(BIN_PREFIX_TITANPOS)) {
            throw new Exception("Prifix of product family mismatch");
        }

        b = new byte[2];
        mBuf.get(b);
        String storedStrurctureVestion = new String(b);
        if (ALLOWED_VERSIONS.contains(storedStrurctureVestion) == false) {
            throw new Exception("Structure version is unknown: "
                    + storedStrurctureVestion);
        }
        logger.info("Structure version is [{}{}]", s, storedStrurctureVestion);

        // The stored total must lie between 255 and the content length, so the checksum covers
        // only bytes that came from the content.
        short commonLen = mBuf.getShort();
        if (commonLen < 255 || commonLen > content.length) {
            throw new Exception("Wrong common length of packet");
        }

        // Setting the position and then flipping makes commonLen the limit, so any read past the
        // declared block throws BufferUnderflowException instead of reading trailing bytes.
        mBuf.position(commonLen);
        mBuf.flip();
        mBuf.position(12);
        long checkSumStored = mBuf.getLong();
        CRC32 crc32 = new CRC32();
        byte[] buf_crc = new byte[commonLen - 20];

        mBuf.position(20);
        mBuf.get(buf_crc);
        crc32.update(buf_crc);
        long checksumCalculated = crc32.getValue();
        if (checksumCalculated != checkSumStored) {
            throw new Exception("Checksum mismatch");
        }

        // Decoding restarts right after the checksum field.
        mBuf.position(20);
        byte currCount = mBuf.get();
        logger.trace("deserialize currCount in SKO {}", currCount);

        for (int idx = 0; idx < currCount; ++idx) {
            b = new byte[3];
            mBuf.get(b);
            long sum = mBuf.getLong();
            String currCode = new String(b, StandardCharsets.US_ASCII);
            // Each total is rebuilt from hundredths, so 1234 becomes 12.34, overwriting the seeded
            // zero entry.
            temp.CumulativeTotals.put(currCode, BigDecimal.valueOf(sum)
                    .divide(BigDecimal.valueOf(100)));
        }

        temp.ShiftOpened = mBuf.get() != 0;

        // Versions "01" to "03" hold no rollback number here, and the scratch value stays 0; a
        // "03" block is read without this int but with both aux sections.
        if (storedStrurctureVestion.compareTo(BIN_PREFIX_STR_CURRENT_VERSION) >= 0) {
            temp.LastRollbackDocNumber = mBuf.getInt();
        }

        temp.BlockedState.BlockedKko = mBuf.get() != 0;
        temp.BlockedState.BlockedOperator = mBuf.get() != 0;
        b = new byte[BLOCKED_TEXT_FIELD_LENGTH];
        mBuf.get(b);
        // The padding is trimmed before splitting, so an empty reason text comes back as one empty
        // string.
        s = new String(b, Charset.forName(DEFAULT_CHARSET_NAME)).trim();
        temp.BlockedState.Reasons = s.split(";");

        short xrportLen = mBuf.getShort();
        byte[] xreportData = new byte[xrportLen];
        mBuf.get(xreportData);

        if (!temp.MZReport.deserializeContent(xreportData)) {
            throw new Exception(temp.MZReport.getLastError());
        }

        // The two-digit tags are compared as strings: "01" skips both aux sections, and "02" reads
        // only the V02 part.
        if (storedStrurctureVestion.compareTo("02") >= 0) {
            deserializeV02AuxContent(temp.MZReport);
        }

        if (storedStrurctureVestion.compareTo("03") >= 0) {
            deserializeV03AuxContent(temp.MZReport);
        }

        // A block recorded for another register number is refused even when it is intact, so state
        // is never restored onto a different register.
        int installedRnSkko = (int) mSko.getCashRegisterIDL();
        if (temp.MZReport.RnSkko != installedRnSkko) {
            throw new Exception(String.format("Данные смены от РН СККО %d, но установлено РН СККО %d",
                    temp.MZReport.RnSkko,
                    installedRnSkko
            ));
        }

        assignFrom(temp);

    }

    /**
     * Reads two hundredths values per currency in the order serializeV02AuxContent wrote them; a
     * failure is rethrown with the name of the field being read.
     */
    private void deserializeV02AuxContent(SkoDocumentMZReport zrep) throws Exception {
        logger.trace("deserialize deserializeV02AuxContent pos {}", mBuf.position());
        String context = "";
        try {
            for (int curr_idx = 0; curr_idx < zrep.CurrCount; ++curr_idx) {

                context = "SaleOtherSum";
                long sum = mBuf.getLong();
                BigDecimal saleOtherSum = BigDecimal.valueOf(sum)
                        .divide(BigDecimal.valueOf(100));
                zrep.CurrCounters[curr_idx].SaleOtherSum = saleOtherSum;

                context = "RefundAndRollbackCashSum";
                sum = mBuf.getLong();
                BigDecimal refundAndRollbackCashSum = BigDecimal.valueOf(sum)
                        .divide(BigDecimal.valueOf(100));
                zrep.CurrCounters[curr_idx].RefundAndRollbackCashSum = refundAndRollbackCashSum;
            }
        } catch (Exception e) {
            throw new Exception("deserializeV02AuxContent error on " + context + " : "
                    + e.getMessage());
        }
    }

    /**
     * Lets each currency's expanded data read itself from the shared buffer at its current
     * position.
     */
    private void deserializeV03AuxContent(SkoDocumentMZReport zrep) throws Exception {
        logger.trace("deserialize deserializeV03AuxContent pos {}", mBuf.position());
        String context = "";
        try {
            for (int curr_idx = 0; curr_idx < zrep.CurrCount; ++curr_idx) {
                zrep.CurrCounters[curr_idx].RExpanded.deserializeFromBuffer(mBuf);
            }
        } catch (Exception e) {
            throw new Exception("deserializeV03AuxContent error on " + context + " : "
                    + e.getMessage());
        }
    }

    /**
     * Starts a new shift: resets the rollback number, replaces the report with a fresh one whose
     * header comes from Sko, and saves. Cumulative totals carry over across shifts.
     */
    @JsonIgnore
    public void openShift() {

        ShiftOpened = true;
        LastRollbackDocNumber = 0;
        MZReport = new SkoDocumentMZReport();
        mzreportCommonInitize();

        saveToPersistent();

    }

    /**
     * Only clears the open flag and saves; the report counters stay until the next openShift
     * replaces them.
     */
    public void closeShift() {

        ShiftOpened = false;
        saveToPersistent();
    }

    /**
     * Returns -1 while not ready, and 0 with an error message for an unknown currency; mLastError
     * is cleared only after the ready check.
     */
    @JsonIgnore
    public BigDecimal getCashIn(String currency) {

        if (mReady == false) {
            return BigDecimal.valueOf(-1);
        }

        SkoDocumentMZReport.CurrencyRec cr = MZReport.getCurrRec(currency);
        mLastError = "";
        if (cr == null) {
            mLastError = "Валюта не определена " + currency;
            return BigDecimal.ZERO;
        }

        BigDecimal value = calcCashInByCurrCounter(cr);
        return value;
    }

    /**
     * Cash in the drawer: deposits plus cash sales, minus cash refunds/rollbacks, withdrawals and
     * cash issued; for example 100 + 50 - 10 - 20 - 5 = 115.
     */
    private BigDecimal calcCashInByCurrCounter(SkoDocumentMZReport.CurrencyRec cr) {
        BigDecimal value = BigDecimal.ZERO
                .add(cr.DepositSum)
                .add(cr.SaleCashSum)
                .subtract(cr.RefundAndRollbackCashSum)
                .subtract(cr.WithdrawSum)
                .subtract(cr.IssuingCashSum);
        return value;
    }

    /**
     * Reports every report currency under its record's name; returns an empty map while not ready.
     */
    @JsonIgnore
    public HashMap<String, BigDecimal> getCashInAllCurr() {

        HashMap<String, BigDecimal> res = new HashMap<>();

         if (mReady == false) {
            return res;
        }

        for (int idx = 0; idx < MZReport.CurrCount; ++idx) {
            SkoDocumentMZReport.CurrencyRec cr = MZReport.CurrCounters[idx];
            BigDecimal value = calcCashInByCurrCounter(cr);

            res.put(cr.CurrencyName, value);
        }

        return res;

    }

    /**
     * Adds one deposit and its sum to the currency record and saves immediately.
     */
    @JsonIgnore
    public void registerDeposit(BigDecimal sum, String currency) {
        SkoDocumentMZReport.CurrencyRec cr = MZReport.getCurrRec(currency);
        cr.DepositSum = cr.DepositSum.add(sum);
        cr.DepositCount += 1;

        saveToPersistent();
    }

    /**
     * Counts withdrawals the same way; they lower the computed cash-in.
     */
    @JsonIgnore
    public void registerWithdrawal(BigDecimal sum, String currency) {
        SkoDocumentMZReport.CurrencyRec cr = MZReport.getCurrRec(currency);
        cr.WithdrawSum = cr.WithdrawSum.add(sum);
        cr.WithdrawCount += 1;

        saveToPersistent();
    }

    /**
     * Counts cash issued the same way; it also lowers the computed cash-in.
     */
    public void registerIssuingCash(BigDecimal sum, String currency) {
        SkoDocumentMZReport.CurrencyRec cr = MZReport.getCurrRec(currency);
        cr.IssuingCashSum = cr.IssuingCashSum.add(sum);
        cr.IssuingCashCount += 1;

        saveToPersistent();
    }

    /**
     * Updates sale numbering, the cumulative total and the currency counters from a check, with
     * each correction amount counted as one correction. Unlike the cash movements it does not
     * save, so the change stays in memory until a later save.
     */
    public void registerMCheck(SkoDocumentMCheck doc,
                               List<BigDecimal> corrections,
                               Object auxCheckData) {

        MZReport.SalesCount++;
        // FirstSaleNumber 0 means no check yet this shift, so the first check sets it.
        if (MZReport.FirstSaleNumber == 0) {
            MZReport.FirstSaleNumber = doc.DocNumber;
        }
        MZReport.LastSaleNumber = doc.DocNumber;

        // A currency absent from the map starts at zero, so a 30.00 check on an empty total gives
        // 30.00.
        BigDecimal cumulativeTotal = CumulativeTotals.getOrDefault(
                doc.DocCurrency, BigDecimal.ZERO);
        cumulativeTotal = cumulativeTotal.add(doc.TotalSum);
        CumulativeTotals.put(doc.DocCurrency, cumulativeTotal);

        CurrencyRec cr = MZReport.getCurrRec(doc.DocCurrency);
        // A nonzero third-party UNP sets bit 0x02 of the aux status and counts the check as
        // third-party.
        if (doc.UnpThirdParty != 0) {
            cr.AuxZDataStatus |= 0x02;
            cr.ThirdPartyCount += 1L;
            cr.ThirdPartySum = cr.ThirdPartySum.add(doc.TotalSum);
        }

        cr.SaleCount += 1;
        cr.SaleSum = cr.SaleSum.add(doc.TotalSum);

        // With one currency the document's own cash/cashless/other split is used; with several,
        // registerMultyCurrencyData splits the payments per currency instead.
        if (mValidCurrencies.size() == 1) {
            cr.SaleCashlessSum = cr.SaleCashlessSum.add(doc.TotalCashlessSum);
            cr.SaleCashSum = cr.SaleCashSum.add(doc.TotalCashSum);
            cr.SaleOtherSum = cr.SaleOtherSum.add(doc.TotalOtherSum);
        }

        for (BigDecimal sumCorrection: corrections) {
            cr.CorrectionCount += 1;
            cr.CorrectionSum = cr.CorrectionSum.add(sumCorrection);
        }

        for (MGoodsRec item: doc.Goods) {
            // Net line value: 10.00 with a 1.00 discount and a 0.50 surcharge gives 9.50.
            BigDecimal item_sum = item.Sum.subtract(item.DiscountSum).add(item.SurchargeSum);
            if (item.isMarkSI() || item.isMarkCODE1()) {
                cr.MarkSISaleCount += 1;
                cr.MarkSISaleSum = cr.MarkSISaleSum.add(item_sum);
            }
            if (item.isMarkUKZ()) {
                cr.MarkUKZSaleCount += 1;
                cr.MarkUKZSaleSum = cr.MarkUKZSaleSum.add(item_sum);
            }
        }
        // Check-level discount and surcharge are passed as starting values; per-line amounts are
        // added to them inside.
        registerExpandedReportData(doc.DocTypeNum, doc.DocCurrency,
                doc.TotalDiscountSum, doc.TotalSurchargeSum,
                doc.Goods, auxCheckData);
        registerMultyCurrencyData(auxCheckData, CrOperation.Sale);
    }

    /**
     * Counts a return, adding its cash to the refund/rollback cash only in single-currency mode.
     * Return lines are converted to MGoodsRec so the expanded-report path treats them like check
     * lines; nothing is saved.
     */
    public void registerMrefund(SkoDocumentMReturn doc, Object  auxCheckData) {
        CurrencyRec cr = MZReport.getCurrRec(doc.DocCurrency);
        cr.MoneyBackCount += 1;
        cr.MoneyBackSum = cr.MoneyBackSum.add(doc.TotalSum);
        if (mValidCurrencies.size() == 1) {
            cr.RefundAndRollbackCashSum = cr.RefundAndRollbackCashSum.add(doc.TotalCashSum);
        }

        ArrayList<MGoodsRec> g_lst = new ArrayList<MGoodsRec>();
        for (MGoodsRetRec item: doc.Goods) {
            g_lst.add(new MGoodsRec(item));
            if (item.isMarkSI() || item.isMarkCODE1()) {
                cr.MarkSIMoneyBackCount += 1L;
            }
            if (item.isMarkUKZ()) {
                cr.MarkUKZMoneyBackCount += 1L;
            }
            
        }
        // Returns pass zero starting discount and surcharge, so only per-line amounts can add to
        // them.
        registerExpandedReportData(doc.DocTypeNum, doc.DocCurrency,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                g_lst, auxCheckData);
        registerMultyCurrencyData(auxCheckData, CrOperation.Refund);
    }

    /**
     * Records the rolled-back document number and counts a rollback; the cash part comes as a
     * separate argument and is applied only in single-currency mode. Nothing is saved.
     */
    public void registerMrollback(SkoDocumentMRollback doc,
                                  BigDecimal rollbackCashSum, Object auxCheckData) {

        LastRollbackDocNumber = doc.DocNoRollback;

        CurrencyRec cr = MZReport.getCurrRec(doc.DocCurrency);
        cr.RollbackCount += 1;
        cr.RollbackSum = cr.RollbackSum.add(doc.TotalSum);
        if (mValidCurrencies.size() == 1) {
            cr.RefundAndRollbackCashSum = cr.RefundAndRollbackCashSum.add(rollbackCashSum);
        }

        for (MGoodsRec item: doc.Goods) {
            if (item.isMarkSI() || item.isMarkCODE1()) {
                cr.MarkSIRollbackCount += 1L;
            }
            if (item.isMarkUKZ()) {
                cr.MarkUKZRollbackCount += 1L;
            }
        }

        registerExpandedReportData(doc.DocTypeNum,
                doc.DocCurrency,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                doc.Goods, auxCheckData);
        registerMultyCurrencyData(auxCheckData, CrOperation.Rollback);
    }

    /**
     * Counts one cancelled check, adds its corrections in bulk, then saves.
     */
    public void registerCancellation(BigDecimal sum, int correctionsCount,
                                     BigDecimal correctionsSum, String currency) {
        CurrencyRec cr = MZReport.getCurrRec(currency);
        cr.CancelCount += 1;
        cr.CancelSum = cr.CancelSum.add(sum);
        cr.CorrectionCount += correctionsCount;
        cr.CorrectionSum = cr.CorrectionSum.add(correctionsSum);

        saveToPersistent();
    }

    /**
     * Reasons are always replaced, but only a change in either flag triggers a save. The receiver
     * is notified only when the KKO flag turns from false to true.
     */
    public void updateBlockedState(BlockedStateCls doc) {
        if (BlockedState.BlockedKko == false && doc.BlockedKko == true
                && mTokenErrorsReceiver != null) {
            mTokenErrorsReceiver.registerTokenException(106, "");
        }

        boolean changed = BlockedState.BlockedKko != doc.BlockedKko ||
                BlockedState.BlockedOperator != doc.BlockedOperator;
        BlockedState.BlockedKko =  doc.BlockedKko;
        BlockedState.BlockedOperator = doc.BlockedOperator;
        BlockedState.Reasons = doc.Reasons;

        if (changed) {
            saveToPersistent();
        }
    }

    public void registerITokenErrorsReceiver(ITokenErrorsReceiver tokenErrorsReceiver) {
        this.mTokenErrorsReceiver = tokenErrorsReceiver;
    }

    /**
     * Writes order statistics into the first currency record only, replacing rather than adding,
     * then saves. Bit 0x01 of its aux status marks orders enabled; the mask 0xFE clears just that
     * bit.
     */
    public void setOrders(boolean enabled,
                          BigDecimal ordersSum,
                          int ordersCount,
                          BigDecimal ordersCancelSum,
                          int ordersCancelCount,
                          BigDecimal ordersClosedSum,
                          int ordersClosedCount,
                          BigDecimal ordersCorrectionSum,
                          int ordersCorrectionCount,
                          BigDecimal ordersMovedSum,
                          int ordersMovedCount) {
        if (enabled) {
            MZReport.CurrCounters[0].AuxZDataStatus |= 0x01;
        } else {
            MZReport.CurrCounters[0].AuxZDataStatus &= 0xFE;
        }
        CurrencyRec cr = MZReport.CurrCounters[0];
        cr.OrdersSum = ordersSum;
        cr.OrdersCount = ordersCount;
        cr.OrdersCancelSum = ordersCancelSum;
        cr.OrdersCancelCount = ordersCancelCount;
        cr.OrdersClosedSum = ordersClosedSum;
        cr.OrdersClosedCount = ordersClosedCount;
        cr.OrdersCorrectionSum = ordersCorrectionSum;
        cr.OrdersCorrectionCount = ordersCorrectionCount;
        cr.OrdersMovedSum = ordersMovedSum;
        cr.OrdersMovedCount = ordersMovedCount;

        saveToPersistent();
    }
    /**
     * Reads the aux check object through a Jackson tree: "Payments" feed the expanded payment
     * totals, and "AuxTaxIndexes"/"AuxTaxValues" with optional "AuxTaxSettings" feed per-rate tax
     * totals. Missing pieces are skipped rather than reported.
     */
    private void registerAuxCheckData(byte docTypeNum,
                                      CurrencyRec cr,
                                      Object  auxCheckData,
                                      ArrayList<MGoodsRec> goodsLst) {
        if (auxCheckData == null) {
            return;
        }

        JsonNode jn0 = mOm.valueToTree(auxCheckData);
        if (jn0 == null) {
            return;
        }

        JsonNode pay_node = jn0.get("Payments");
        if (pay_node != null && pay_node.isArray()) {

            ArrayNode arr = (ArrayNode) pay_node;
            for (JsonNode node : arr) {
                JsonNode nsum = node.get("Sum");
                if (nsum == null) {
                    continue;
                }
                // The sum passes through a double and is rounded half-up to cents, so 12.345
                // becomes 12.35.
                BigDecimal sum = BigDecimal.valueOf(nsum.asDouble())
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                // path yields a missing node for an absent key, so a missing TypeFlag counts as 0;
                // descriptions are kept only for type flag 3.
                int typeflag = node.path("TypeFlag").asInt();
                JsonNode ndesc = node.get("Description");
                String s_description = (ndesc != null && typeflag == 3)
                        ? ndesc.asText() : "";

                // The document type number picks which of the three amount slots gets the sum;
                // other type numbers record nothing.
                switch (docTypeNum) {
                    case 10:{
                        cr.RExpanded.registerPayment(typeflag,
                                s_description,
                                sum, BigDecimal.ZERO, BigDecimal.ZERO);
                        break;
                    }
                    case 13:{
                        cr.RExpanded.registerPayment(typeflag,
                                s_description,
                                BigDecimal.ZERO, sum, BigDecimal.ZERO);
                        break;
                    }
                    case 14:{
                        cr.RExpanded.registerPayment(typeflag,
                                s_description,
                                BigDecimal.ZERO, BigDecimal.ZERO, sum);
                        break;
                    }
                }
            }
        }

        JsonNode node_taxI = jn0.get("AuxTaxIndexes");
        JsonNode node_taxV = jn0.get("AuxTaxValues");
        if (!(node_taxI != null
                && node_taxI.isArray()
                && node_taxV != null
                && node_taxV.isArray())) {
            return;
        }

        int goodsCount = goodsLst.size();

        ArrayNode arrTaxI = (ArrayNode) node_taxI;
        ArrayNode arrTaxV = (ArrayNode) node_taxV;

        ArrayList<Integer> arrTaxIndexes = new ArrayList<>();
        int idx = -1;
        // Indexes pointing past the goods list are dropped here; a dropped index leaves the two
        // lists of different size, and then the tax part is skipped.
        for (JsonNode nodeI : arrTaxI) {
            ++idx;
            int indexOfNode = nodeI.intValue();
            if (indexOfNode >= goodsCount){
                continue;
            }
            arrTaxIndexes.add(indexOfNode);
        }

        ArrayList<Integer> arrTaxValues = new ArrayList<>();
        idx = -1;
        for (JsonNode nodeV : arrTaxV) {
            ++idx;
            int value = nodeV.intValue();
            arrTaxValues.add(value);
        }

        // Indexes and values are paired by position; any size mismatch abandons all tax
        // registration for this document.
        if (arrTaxIndexes.size() != arrTaxValues.size()) {
            logger.error("registerAuxCheckData mismatch AuxTaxIndexes and AuxTaxValues sizes");
            return;
        }

        JsonNode node_taxS = jn0.get("AuxTaxSettings");
        ArrayList<TaxSetting> arrTaxSettings = new ArrayList<>();
        // Settings that fail to parse are logged and left out; when none are given, four default
        // rates with ids 1 to 4 apply.
        if (node_taxS != null && node_taxS.isArray()) {
            ArrayNode arrTaxS = (ArrayNode) node_taxS;
            for (JsonNode node : arrTaxS) {
                try {
                    TaxSetting t = mOm.readValue(node.toString(), TaxSetting.class);
                    arrTaxSettings.add(t);
                } catch (IOException e) {
                    logger.error("Error parse TaxSetting from json {}", node.toString());
                }
            }
        } else {
            arrTaxSettings.add(new TaxSetting(1, "НДС 0%", 0.0));
            arrTaxSettings.add(new TaxSetting(2, "НДС 10%", 0.1));
            arrTaxSettings.add(new TaxSetting(3, "НДС 20%", 0.2));
            arrTaxSettings.add(new TaxSetting(4, "НДС 25%", 0.25));
        }

        for (int i = 0; i < arrTaxIndexes.size(); i++) {
            MGoodsRec g = goodsLst.get(arrTaxIndexes.get(i));
            int num_of_tax = arrTaxValues.get(i);
            // Tax value 0 means the line carries no tax.
            if (num_of_tax == 0) {
                continue;
            }
            for (TaxSetting taxSetting: arrTaxSettings) {
                if (taxSetting.Id != num_of_tax) {
                    continue;
                }
                // Tax is taken out of a tax-inclusive amount as sum - sum/(1+rate): 120.00 at rate
                // 0.2 gives 120/1.2 = 100.00000000, so the tax is 20.00.
                BigDecimal v1 = BigDecimal.ONE.add(taxSetting.Value);
                BigDecimal effSum = BigDecimal.ZERO;
                BigDecimal taxValue = BigDecimal.ZERO;
                BigDecimal v2 = BigDecimal.ZERO;
                switch (docTypeNum) {
                    case 10:{
                        // Check lines use the net line value; the other two types use the plain
                        // sum.
                        effSum = g.Sum.subtract(g.DiscountSum).add(g.SurchargeSum);
                        v2 = effSum.divide(v1, 8, BigDecimal.ROUND_HALF_UP);
                        taxValue = effSum.subtract(v2)
                                .setScale(2, BigDecimal.ROUND_HALF_UP);
                        cr.RExpanded.registerTax(taxSetting.Name, taxValue,
                                BigDecimal.ZERO,
                                BigDecimal.ZERO);

                        break;
                    }
                    case 13:{
                        effSum = g.Sum;
                        v2 = effSum.divide(v1, 8, BigDecimal.ROUND_HALF_UP);
                        taxValue = effSum.subtract(v2)
                                .setScale(2, BigDecimal.ROUND_HALF_UP);
                        cr.RExpanded.registerTax(taxSetting.Name,
                                BigDecimal.ZERO, taxValue,
                                BigDecimal.ZERO);

                        break;
                    }
                    case 14:{
                        effSum = g.Sum;
                        v2 = effSum.divide(v1, 8, BigDecimal.ROUND_HALF_UP);
                        taxValue = effSum.subtract(v2)
                                .setScale(2, BigDecimal.ROUND_HALF_UP);
                        cr.RExpanded.registerTax(taxSetting.Name,
                                BigDecimal.ZERO, BigDecimal.ZERO, taxValue);

                        break;
                    }
                }

            }
        }

    }

    /**
     * Walks the lines once, routing each line's value into the sale, return or rollback slot by
     * document type. It registers advances (code type 4) and sections, and totals the discounts
     * and surcharges before passing on to the aux data.
     */
    private void registerExpandedReportData(byte docTypeNum, String currency,
                                            BigDecimal discountSum, BigDecimal surchargeSum,
                                            ArrayList<MGoodsRec> goodsLst, Object  auxCheckData) {
        SkoDocumentMZReport.CurrencyRec cr = MZReport.getCurrRec(currency);
        for(MGoodsRec item: goodsLst) {
            BigDecimal sumSale = BigDecimal.ZERO;
            BigDecimal sumRet = BigDecimal.ZERO;
            BigDecimal sumRoll = BigDecimal.ZERO;
            switch (docTypeNum) {
                case 10:{
                    sumSale = item.Sum.subtract(item.DiscountSum).add(item.SurchargeSum);
                    break;
                }
                case 13:{
                   sumRet = item.Sum;
                   break;
                }
                case 14:{
                  sumRoll = item.Sum;
                  break;
                }
            }
            // Per-line discounts are added for every document type, yet the totals below always go
            // into the first slot.
            discountSum = discountSum.add(item.DiscountSum);
            surchargeSum = surchargeSum.add(item.SurchargeSum);

            if (item.CodeType == 4) {
                cr.RExpanded.registerAdvance(sumSale, sumRet, sumRoll);
            }

            if (item.Section > 0) {
                cr.RExpanded.registerSection(item.Section, sumSale, sumRet, sumRoll);
            }

        }

        // Only positive totals are registered.
        if (discountSum.compareTo(BigDecimal.ZERO) > 0) {
            cr.RExpanded.registerDiscount(discountSum, BigDecimal.ZERO, BigDecimal.ZERO);
        }
        if (surchargeSum.compareTo(BigDecimal.ZERO) > 0) {
            cr.RExpanded.registerSurcharge(surchargeSum, BigDecimal.ZERO, BigDecimal.ZERO);
        }
        registerAuxCheckData(docTypeNum, cr, auxCheckData, goodsLst);
        logger.trace("RExpanded: {}", cr.RExpanded);
    }

    /**
     * Forces each listed currency's computed cash-in to the given value by shifting
     * RefundAndRollbackCashSum by the difference: old 115 and new 100 give a delta of -15, that
     * sum rises by 15, and the formula yields 100. Returns false at the first unknown currency.
     */
    public boolean setCashInForced(HashMap<String, BigDecimal> newCashInMap) {
        mLastError = "";

        for (Map.Entry<String, BigDecimal> entry: newCashInMap.entrySet()) {
            String currency = entry.getKey();
            BigDecimal newAmount = entry.getValue();

            SkoDocumentMZReport.CurrencyRec cr = MZReport.getCurrRec(currency);
            if (cr == null) {
                mLastError = "Валюта не определена " + currency;
                logger.error("setCashInForced: currency {} not found in configured currency set", currency);
                return false;
            }

            BigDecimal oldAmount = calcCashInByCurrCounter(cr);
            BigDecimal newDelta = newAmount.subtract(oldAmount);
            cr.RefundAndRollbackCashSum = cr.RefundAndRollbackCashSum.subtract(newDelta);

        }

        saveToPersistent();
        
        return true;
    }

    /**
     * An unknown currency yields false with mLastError set, and nothing is saved.
     */
    public boolean setCumulativeTotals(HashMap<String, BigDecimal> newCumulativeTotals) {
        mLastError = "";

        // All currencies are checked before anything changes. On success the given totals replace
        // those of their currencies; the others keep theirs, so every currency is still saved.
        for (Map.Entry<String, BigDecimal> entry: newCumulativeTotals.entrySet()) {
            String currency = entry.getKey();
            BigDecimal newAmount = entry.getValue();

            SkoDocumentMZReport.CurrencyRec cr = MZReport.getCurrRec(currency);
            if (cr == null) {
                mLastError = "Валюта не определена " + currency;
                logger.error("setCumulativeTotals: currency {} not found in configured currency set", currency);
                return false;
            }
        }

        CumulativeTotals.putAll(newCumulativeTotals);
        saveToPersistent();

        return true;
    }

    /**
     * Applies per-currency extra-payment data only when more than one currency is configured,
     * complementing the single-currency branches of the register methods; entries for unknown
     * currencies are skipped.
     */
    private void registerMultyCurrencyData(Object auxCheckData, CrOperation operation) {
        if (auxCheckData == null || mValidCurrencies.size() <= 1) {
            return;
        }

        JsonNode jn0 = mOm.valueToTree(auxCheckData);
        if (jn0 == null) {
            return;
        }

        ExtraPayments extraPayments = ExtraPayments.readFromJson(mOm, jn0);
        if (extraPayments == null) {
            return;
        }

        for (ExtraPaymentEntry ep: extraPayments.getList()) {
            CurrencyRec cr = MZReport.getCurrRec(ep.Currency);
            if (cr == null)  {
                continue;
            }

            // Cash handed over beyond change and accepted amount: Deposit 50, Change 5 and Accept
            // 40 give 5.
            BigDecimal deltaSum = ep.Deposit.subtract(ep.Change).subtract(ep.Accept);

            switch (operation) {
                case Sale: {
                    if (ep.PayType == 1) {
                        cr.SaleCashSum = cr.SaleCashSum.add(ep.Accept);
                        // A positive excess is taken off the refund/rollback cash sum, which
                        // raises cash-in by it; with the numbers above, cash-in grows by 40 + 5 =
                        // 45, which equals Deposit minus Change.
                        if (ep.Accept.compareTo(BigDecimal.ZERO) > 0 && deltaSum.compareTo(BigDecimal.ZERO) > 0)  {
                            cr.RefundAndRollbackCashSum = cr.RefundAndRollbackCashSum.subtract(deltaSum);
                        }
                        // Change given with nothing accepted in this currency is booked as cash
                        // paid out.
                        if (ep.Accept.compareTo(BigDecimal.ZERO) == 0 && ep.Change.compareTo(BigDecimal.ZERO) > 0) {
                            cr.RefundAndRollbackCashSum = cr.RefundAndRollbackCashSum.add(ep.Change);
                        }
                    } else if (ep.PayType == 2) {
                        cr.SaleCashlessSum = cr.SaleCashlessSum.add(ep.Accept);
                    } else if (ep.PayType == 3) {
                        cr.SaleOtherSum = cr.SaleOtherSum.add(ep.Accept);
                    }
                    break;
                }
                case Refund: {

                    // Refunds book only the accepted cash amount as paid out.
                    if (ep.PayType == 1) {
                        cr.RefundAndRollbackCashSum = cr.RefundAndRollbackCashSum.add(ep.Accept);
                    }
                    break;
                }
                case Rollback: {
                    // Rollbacks mirror the sale case with opposite signs, undoing its effect on
                    // cash-in.
                    if (ep.PayType == 1) {
                        cr.RefundAndRollbackCashSum = cr.RefundAndRollbackCashSum.add(ep.Accept);
                        if (ep.Accept.compareTo(BigDecimal.ZERO) > 0 && deltaSum.compareTo(BigDecimal.ZERO) > 0)  {
                            cr.RefundAndRollbackCashSum = cr.RefundAndRollbackCashSum.add(deltaSum);
                        }
                        if (ep.Accept.compareTo(BigDecimal.ZERO) == 0 && ep.Change.compareTo(BigDecimal.ZERO) > 0) {
                            cr.RefundAndRollbackCashSum = cr.RefundAndRollbackCashSum.subtract(ep.Change);
                        }
                    }
                    break;
                }
            }

        }
    }

}
