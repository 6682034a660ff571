/*
 * Encodes and decodes a report as bytes: a fixed part (Unp, RnSkko, ShiftOpenDate, DocDate,
 * DocNumber, SalesCount, first and last sale numbers), then one record per currency with counts
 * and sums, plus optional blocks chosen by bit flags. serializeDocument appends this body after
 * the header that the base class leaves in Content. deserializeContent reads the same fields, in
 * the same order, from mBuf after the base class has parsed the header. A static list of accepted
 * currency names, set through setValidCurrencies, decides how many records a new report starts
 * with and which names checkCurrencies accepts. convertToText, getCurrRec and assignFrom work on
 * the fields once they are filled.
 */
package by.calrimex.skodocumens;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;


public class SkoDocumentMZReport extends SkoDocumentBaseItnrm {

    /**
     * Minimum accepted Length in deserializeContent, not an exact size: the body grows with the
     * number of currency records and optional blocks, so only shorter input is rejected with error
     * 101.
     */
    private final static int SIZEOF_DOCTYPE_MZREPORT = 142;

    /**
     * Bit flags tested in AuxZDataStatus, and a record may carry either, both or neither. Value 1
     * adds the five order count/sum pairs and value 2 adds the two third-party pairs. With value 3
     * both blocks follow, orders first.
     */
    private final static byte AUX_39_48 = 1;
    private final static byte AUX_49_52 = 2;

    /**
     * One currency's totals. The byte order comes from serializeDocument and deserializeContent,
     * not from declaration order. SaleOtherSum, RefundAndRollbackCashSum and RExpanded are neither
     * written nor read by those methods; SaleOtherSum is only printed by convertToText.
     */
    public static class CurrencyRec {
        public String CurrencyName = ""; //-    Валюта   | ASCII |    3
        public long   SaleCount;         //-  Количество продаж в валюте                U16
        public BigDecimal SaleSum = BigDecimal.ZERO; //- Сумма продаж в валюте U48 10
        public BigDecimal SaleCashlessSum = BigDecimal.ZERO; //- Сумма продаж безналичных в валюте U48 10
        public BigDecimal SaleCashSum = BigDecimal.ZERO; //- Сумма продаж наличных в валюте       U48 10
        public BigDecimal SaleOtherSum = BigDecimal.ZERO; //- Сумма продаж иного в валюте
        public long     MoneyBackCount; //Количество возвратов в валюте                 U16
        public BigDecimal MoneyBackSum = BigDecimal.ZERO; //- Сумма возвратов в валюте               U48 10
        public long     DepositCount; //-Количество внесений в валюте                   U16
        public BigDecimal DepositSum = BigDecimal.ZERO; //-Сумма внесений в валюте                 U48 10
        public long     WithdrawCount; //Количество выплат в валюте                    U16
        public BigDecimal WithdrawSum = BigDecimal.ZERO; //- Сумма выплат в валюте                  U48 10
        public long     IssuingCashCount; //Количество выдач под отчет в валюте           U16
        public BigDecimal IssuingCashSum = BigDecimal.ZERO; //- Сумма выдач под отчет в валюте         U48  10
        public long     CancelCount; //Количество аннулирований в валюте             U16
        public BigDecimal CancelSum = BigDecimal.ZERO; //- Сумма аннулирований в валюте           U48 10
        public long     RollbackCount; //Количество возвратов ошибочных операций в ва- U16
        public BigDecimal RollbackSum = BigDecimal.ZERO; //- Сумма возвратов ошибоч. опер. в валюте U48 10
        public long     CorrectionCount; //Количество корректировок в валюте             U16
        public BigDecimal CorrectionSum = BigDecimal.ZERO; //- Сумма корректировок в валюте           U48 10
        public BigDecimal RefundAndRollbackCashSum = BigDecimal.ZERO;

        public long MarkSISaleCount; //- Количество продаж маркированного товара (СИ) в валюте U24
        public BigDecimal MarkSISaleSum = BigDecimal.ZERO; //- Сумма продаж маркированного товара(СИ)в валюте U48  10
        public long MarkUKZSaleCount; //- Количество продаж маркированного товара(УКЗ) в валюте U24
        public BigDecimal MarkUKZSaleSum = BigDecimal.ZERO; //- Сумма продаж маркированного товара(УКЗ) в валю U48 10

        public long MarkSIMoneyBackCount; //- Количество возвратов маркированного раздельно товара (СИ) в валюте U24 3
        public long MarkUKZMoneyBackCount; //-Количество возвратов маркированного товара(УКЗ) в валюте U24 3
        public long MarkSIRollbackCount; //-Количество ошибочных операций с маркированным товаром(СИ) в валюте U16 3
        public long MarkUKZRollbackCount; //Количество ошибочных операций с маркированным товаром(УКЗ) в валюте U16 3

        /**
         * Copied to the bytes as is. Bits 1 and 2 decide whether the order and third-party fields
         * below are written, read and printed, so those fields are ignored while their bit is
         * clear.
         */
        public byte AuxZDataStatus;

        public long OrdersCount; // Количество заказов (предоплата) в валюте U24
        public BigDecimal OrdersSum = BigDecimal.ZERO; // Сумма заказов (предоплата) в валюте U48  10
        public long OrdersCancelCount; // Количество отмен заказов (предоплата) в валюте U24
        public BigDecimal OrdersCancelSum = BigDecimal.ZERO; // Сумма отмен заказов (предоплата) в валюте U48  10
        public long OrdersClosedCount; // Количество закрытия заказов (окончательная оплата) в валюте U24
        public BigDecimal OrdersClosedSum = BigDecimal.ZERO; // Сумма закрытия заказов (окончательная оплата) в валюте U48  10
        public long OrdersCorrectionCount; // Количество корректировочных заказ. (предоплата, оконч.оплата) в валюте U24
        public BigDecimal OrdersCorrectionSum = BigDecimal.ZERO; // Сумма корректировочных заказов (предоплата, окончательная оплата) в валюте U48  10
        public long OrdersMovedCount; // Количество перемещений в почтоматы в валюте U24
        public BigDecimal OrdersMovedSum = BigDecimal.ZERO; // Сумма перемещений в почтоматы в валюте U48  10

        public long ThirdPartyCount; // Количество сторонних чеков в валюте U16
        public BigDecimal ThirdPartySum = BigDecimal.ZERO; // Сумма сторонних чеков в валюте U48  10
        public long ThirdPartyCancelCount; // Количество отмен сторонних чеков в валюте U16
        public BigDecimal ThirdPartyCancelSum = BigDecimal.ZERO; // Сумма отмен сторонних чеков в валюте U48  10

        public ExpandedReportData RExpanded;

        /**
         * Counts and AuxZDataStatus keep Java's default of zero, so a fresh record writes no
         * optional blocks. Each record gets its own ExpandedReportData.
         */
        public CurrencyRec() {
            CurrencyName = "";
            SaleCashSum = BigDecimal.ZERO;
            MoneyBackSum = BigDecimal.ZERO;
            DepositSum = BigDecimal.ZERO;
            WithdrawSum = BigDecimal.ZERO;
            IssuingCashSum = BigDecimal.ZERO;
            CancelSum = BigDecimal.ZERO;
            RollbackSum = BigDecimal.ZERO;
            RefundAndRollbackCashSum = BigDecimal.ZERO;
            CorrectionSum = BigDecimal.ZERO;
            MarkSISaleSum = BigDecimal.ZERO;
            MarkUKZSaleSum = BigDecimal.ZERO;
            OrdersSum = BigDecimal.ZERO;
            OrdersCancelSum = BigDecimal.ZERO;
            OrdersClosedSum = BigDecimal.ZERO;
            OrdersCorrectionSum = BigDecimal.ZERO;
            OrdersMovedSum = BigDecimal.ZERO;
            ThirdPartySum = BigDecimal.ZERO;
            ThirdPartyCancelSum = BigDecimal.ZERO;

            RExpanded = new ExpandedReportData();
        }
    }

    public int Unp;
    /**
     * Stored as a 16-bit short; deserializeContent reads it back sign-extended, so a value above
     * 32767 returns negative.
     */
    public int SalesCount;
    public int FirstSaleNumber;
    public int LastSaleNumber;
    /**
     * Written as a single byte, so only 0..255 survive the cast, and read back as a signed byte.
     * Must not exceed CurrCounters.length, because serializeDocument and getCurrRec index the
     * array up to it.
     */
    public int CurrCount;
    public CurrencyRec []  CurrCounters;
    /**
     * Jackson writes this date as a string in the given pattern; "##default" is Jackson's marker
     * for using the mapper's own default time zone.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss", timezone="##default")
    public Date ShiftOpenDate = new Date();



    /**
     * Shared by every instance. The constructor builds one record per entry, in list order, and
     * checkCurrencies tests names against it. It starts empty, so a report built before
     * setValidCurrencies is called has no currency records.
     */
    private static ArrayList<String> mValidCurrencies = new ArrayList<>();
    /**
     * Keeps the given list object itself, so later changes to the caller's list are seen by later
     * constructors and checks. A null value makes the constructor throw.
     */
    public static void setValidCurrencies(ArrayList<String> value) {
        mValidCurrencies = value;
    }

    // Метод сериализации
    @Override
    public boolean serializeDocument() { //Подготовить массив байт к выдаче данных
        if (!super.serializeDocument()) // записываем DocHead
            return false;
        try {
            // Fixed 300000-byte working buffer. The header and all records must fit; otherwise a
            // put throws BufferOverflowException, which the catch below turns into a serialize
            // error and false.
            mBuf = ByteBuffer.allocate(300000);
            Length = 0;
            // Content holds the header from super.serializeDocument, so the body is appended after
            // it.
            mBuf.put(Content);
            // From here the order must match deserializeContent field by field, because nothing in
            // the bytes marks where a field starts.
            mBuf.putInt(Unp);
            mBuf.putInt(RnSkko);
            // ShiftOpenDate comes before DocDate, and the reader expects the same order.
            putDateTo6bytes(ShiftOpenDate);
            putDateTo6bytes(DocDate);
            // DocNumber and SalesCount are cast to 16 bits, dropping the higher bits: 70000 is
            // stored as 4464.
            mBuf.putShort((short)DocNumber);
            mBuf.putShort((short)SalesCount);
            mBuf.putInt(FirstSaleNumber);
            mBuf.putInt(LastSaleNumber);
            // Only the low 8 bits of CurrCount are written, but the loop still runs CurrCount
            // times, so a count above 255 writes more records than the byte announces.
            mBuf.put((byte)CurrCount);
            for(int curr_idx=0; curr_idx<CurrCount; curr_idx++)
            {
                CurrencyRec cr = CurrCounters[curr_idx];
                // Written in the platform's default charset with no padding. The reader takes
                // exactly 3 bytes, so the name must encode to 3 bytes for the later fields to line
                // up.
                mBuf.put(cr.CurrencyName.getBytes());
                // 16-bit counts go through putShort, which drops high bits. The marking counts
                // below go through writeLong3, matched by readLong3 on the reading side.
                mBuf.putShort((short)cr.SaleCount);
                putBigDecimalInHEXformat(cr.SaleSum);
                // SaleCashlessSum is written before SaleCashSum, and SaleOtherSum has no slot.
                putBigDecimalInHEXformat(cr.SaleCashlessSum);
                putBigDecimalInHEXformat(cr.SaleCashSum);
                mBuf.putShort((short)cr.MoneyBackCount);
                putBigDecimalInHEXformat(cr.MoneyBackSum);
                mBuf.putShort((short)cr.DepositCount);
                putBigDecimalInHEXformat(cr.DepositSum);
                mBuf.putShort((short)cr.WithdrawCount);
                putBigDecimalInHEXformat(cr.WithdrawSum);
                mBuf.putShort((short)cr.IssuingCashCount);
                putBigDecimalInHEXformat(cr.IssuingCashSum);
                mBuf.putShort((short)cr.CancelCount);
                putBigDecimalInHEXformat(cr.CancelSum);
                mBuf.putShort((short)cr.RollbackCount);
                putBigDecimalInHEXformat(cr.RollbackSum);
                mBuf.putShort((short)cr.CorrectionCount);
                putBigDecimalInHEXformat(cr.CorrectionSum);
                writeLong3(cr.MarkSISaleCount);
                putBigDecimalInHEXformat(cr.MarkSISaleSum);
                writeLong3(cr.MarkUKZSaleCount);
                putBigDecimalInHEXformat(cr.MarkUKZSaleSum);
                writeLong3(cr.MarkSIMoneyBackCount);
                writeLong3(cr.MarkUKZMoneyBackCount);
                mBuf.putShort((short)cr.MarkSIRollbackCount);
                mBuf.putShort((short)cr.MarkUKZRollbackCount);

                // The flag byte comes before its optional blocks so the reader can tell which of
                // them follow.
                mBuf.put( cr.AuxZDataStatus);

                // ORDERS 24 bit:
                if( (cr.AuxZDataStatus&AUX_39_48) != 0)
                {
                    writeLong3(cr.OrdersCount);
                    putBigDecimalInHEXformat(cr.OrdersSum);

                    writeLong3(cr.OrdersCancelCount);
                    putBigDecimalInHEXformat(cr.OrdersCancelSum);

                    writeLong3(cr.OrdersClosedCount);
                    putBigDecimalInHEXformat(cr.OrdersClosedSum);

                    writeLong3(cr.OrdersCorrectionCount);
                    putBigDecimalInHEXformat(cr.OrdersCorrectionSum);

                    writeLong3(cr.OrdersMovedCount);
                    putBigDecimalInHEXformat(cr.OrdersMovedSum);
                }

                // THIRDPARTY 16 bit:
                if( (cr.AuxZDataStatus&AUX_49_52) != 0)
                {
                    mBuf.putShort((short)cr.ThirdPartyCount);
                    putBigDecimalInHEXformat(cr.ThirdPartySum);

                    mBuf.putShort((short)cr.ThirdPartyCancelCount);
                    putBigDecimalInHEXformat(cr.ThirdPartyCancelSum);
                }
            }
            // flip and then copying the remaining bytes keeps only what was written, so Content
            // and Length match the real body size, not the 300000-byte capacity.
            mBuf.flip();
            Content = new byte[mBuf.remaining()];
            mBuf.get(Content);
            Length = Content.length;

            return true;
        }
        catch (Exception e) {
            // Any exception, including buffer overflow or a null entry in CurrCounters, is
            // recorded with the class name and reported as false.
            setErrorSerialize(e.getMessage(), this.getClass().getName());
            return false;
        }
    } // serializeDocument

    // Метод десериализации
    @Override
    public boolean deserializeContent( byte []newContent )
    {
        if( !super.deserializeContent(newContent) ) // deserializeDocHead
            return false;

        // Если длина не та, короткий пакет, записываем ошибку:
        if (Length < SIZEOF_DOCTYPE_MZREPORT) {
            // Longer input is allowed, since its size depends on how many currency records and
            // optional blocks follow.
            setErrorCode(101, DocType, Length, SIZEOF_DOCTYPE_MZREPORT);
            return false;
        }
        try {
            // mBuf sits just after the header parsed by super.deserializeContent. Each setContext
            // call names the field about to be read.
            setContext("Unp");
            Unp = mBuf.getInt();

            setContext("RnSkko");
            RnSkko = mBuf.getInt();

            setContext("ShiftOpenDate");
            ShiftOpenDate = readDate();

            setContext("DocDate");
            DocDate = readDate();

            setContext("DocNumber");
            // getShort sign-extends, so a stored DocNumber or SalesCount above 32767 comes back
            // negative; for example 0x8000 reads as -32768.
            DocNumber = mBuf.getShort();

            setContext("SalesCount");
            SalesCount = mBuf.getShort();

            setContext("FirstSaleNumber");
            FirstSaleNumber = mBuf.getInt();

            setContext("LastSaleNumber");
            LastSaleNumber = mBuf.getInt();

            setContext("CurrCount");
            // get returns a signed byte: a stored count of 200 becomes -56, the array allocation
            // below throws NegativeArraySizeException, and the catch reports a deserialize error.
            CurrCount = mBuf.get();

            CurrCounters = new CurrencyRec[CurrCount];

            for(int curr_idx=0; curr_idx < CurrCount; curr_idx++)
            {
                // A report may hold fewer currency records than CurrCount announces. Reading stops
                // when the buffer is empty and returns success, with CurrCount and CurrCounters
                // cut to the records read.
                int remaining = mBuf.remaining();
                if (remaining == 0) {
                    CurrCount = curr_idx;
                    CurrCounters = Arrays.copyOf(CurrCounters, curr_idx);
                    return true;
                }
                // A record cut off part way, unlike one that is missing entirely, runs out of
                // bytes inside a read. That throws, and the catch reports failure instead of
                // trimming.
                CurrencyRec cr = new CurrencyRec();
                CurrCounters[curr_idx]=cr;

                setContext("DocCurrency");
                byte [] b_currency = new byte[3];
                mBuf.get(b_currency);
                // Decoded with the default charset. getCurrRec and checkCurrencies later compare
                // it with String.equals, so it must match the valid names exactly, case included.
                cr.CurrencyName = new String(b_currency);

                setContext("SalesCountCurr");
                cr.SaleCount = mBuf.getShort();

                setContext("SaleSum");
                cr.SaleSum =readBigDecimalValue();

                setContext("SaleCashlessSum");
                // The order SaleSum, SaleCashlessSum, SaleCashSum mirrors serializeDocument;
                // SaleOtherSum keeps its zero default.
                cr.SaleCashlessSum =readBigDecimalValue();

                setContext("SaleCashSum");
                cr.SaleCashSum =readBigDecimalValue();

                setContext("MoneyBackCount");
                cr.MoneyBackCount =mBuf.getShort();

                setContext("MoneyBackSum");
                cr.MoneyBackSum =readBigDecimalValue();

                setContext("DepositCount");
                cr.DepositCount =mBuf.getShort();

                setContext("DepositSum");
                cr.DepositSum =readBigDecimalValue();

                setContext("WithdrawCount");
                cr.WithdrawCount =mBuf.getShort();

                setContext("WithdrawSum");
                cr.WithdrawSum =readBigDecimalValue();

                setContext("IssuingCashCount");
                cr.IssuingCashCount =mBuf.getShort();

                setContext("IssuingCashSum");
                cr.IssuingCashSum =readBigDecimalValue();

                setContext("CancelCount");
                cr.CancelCount =mBuf.getShort();

                setContext("CancelSum");
                cr.CancelSum =readBigDecimalValue();

                setContext("RollbackCount");
                cr.RollbackCount =mBuf.getShort();

                setContext("RollbackSum");
                cr.RollbackSum =readBigDecimalValue();

                setContext("CorrectionCount");
                cr.CorrectionCount =mBuf.getShort();

                setContext("CorrectionSum");
                cr.CorrectionSum =readBigDecimalValue();



                setContext("MarkSISaleCount");
                // readLong3 is used for the four 24-bit marking counts and getShort for the two
                // rollback counts, in the same order that serializeDocument uses writeLong3 and
                // putShort.
                cr.MarkSISaleCount =readLong3();

                setContext("MarkSISaleSum");
                cr.MarkSISaleSum =readBigDecimalValue();

                setContext("MarkUKZSaleCount");
                cr.MarkUKZSaleCount =readLong3();

                setContext("MarkUKZSaleSum");
                cr.MarkUKZSaleSum =readBigDecimalValue();

                setContext("MarkSIMoneyBackCount");
                cr.MarkSIMoneyBackCount =readLong3();

                setContext("MarkUKZMoneyBackCount");
                cr.MarkUKZMoneyBackCount =readLong3();

                setContext("MarkSIRollbackCount");
                cr.MarkSIRollbackCount =mBuf.getShort();

                setContext("MarkUKZRollbackCount");
                cr.MarkUKZRollbackCount =mBuf.getShort();

                // Чтение признака наличия доп. данных для ОРДЕРОВ-ЧЕКОВ/СТОРОННИХ ЧЕКОВ:
                setContext("");
                // Its bits decide which blocks follow, so a wrong flag byte shifts every later
                // field. Fields of an absent block keep their zero defaults.
                cr.AuxZDataStatus = mBuf.get();
                // ORDERS 24 bit:
                if( (cr.AuxZDataStatus & AUX_39_48 ) != 0)
                {

                    setContext("OrdersCount");
                    cr.OrdersCount = readLong3();

                    setContext("OrdersSum");
                    cr.OrdersSum = readBigDecimalValue();

                    setContext("OrdersCancelCount");
                    cr.OrdersCancelCount = readLong3();

                    setContext("OrdersCancelSum");
                    cr.OrdersCancelSum = readBigDecimalValue();

                    setContext("OrdersClosedCount");
                    cr.OrdersClosedCount = readLong3();

                    setContext("OrdersClosedSum");
                    cr.OrdersClosedSum = readBigDecimalValue();

                    setContext("OrdersCorrectionCount");
                    cr.OrdersCorrectionCount = readLong3();

                    setContext("OrdersCorrectionSum");
                    cr.OrdersCorrectionSum = readBigDecimalValue();

                    setContext("OrdersMovedCount");
                    cr.OrdersMovedCount = readLong3();

                    setContext("OrdersMovedSum");
                    cr.OrdersMovedSum = readBigDecimalValue();
                }

                // THIRDPARTY 16 bit:
                if( (cr.AuxZDataStatus & AUX_49_52 ) != 0)
                {
                    setContext("ThirdPartyCount");
                    cr.ThirdPartyCount = mBuf.getShort();

                    setContext("ThirdPartySum");
                    cr.ThirdPartySum = readBigDecimalValue();

                    setContext("ThirdPartyCancelCount");
                    cr.ThirdPartyCancelCount = mBuf.getShort();

                    setContext("ThirdPartyCancelSum");
                    cr.ThirdPartyCancelSum = readBigDecimalValue();
                }

            } // END OF LOOP for each currency
            // Reached after all announced records are read; any bytes left after them are not
            // examined.
            return true;
        }
        catch (Exception e) {
            setErrorDeserialize(e.getMessage(), this.getClass().getName());
            return false;
        }
    }

    /**
     * Builds one empty record per name in mValidCurrencies, so CurrCount and CurrCounters start in
     * step with the current valid list.
     */
    public  SkoDocumentMZReport() {
        super();
        DocTypeNum=15;
        DocType="MZReport";
        CurrCount = mValidCurrencies.size();
        CurrCounters = new CurrencyRec[CurrCount]; // формируем массив валют и вызываем констукторы для каждой:
        for(int idx=0; idx < CurrCount; idx++)
        {
            CurrencyRec cr = new CurrencyRec();
            cr.CurrencyName = mValidCurrencies.get(idx);
            CurrCounters[idx] = cr;
        }
    }

    @Override
    public String convertToText() {

        // Appends the body fields to the base class's text. Amounts print with two decimals
        // through %.2f, which accepts BigDecimal.
        String super_text = super.convertToText();

        StringBuilder sb = new StringBuilder(super_text);

        sb.append(String.format("Unp: %d\n", Unp));
        sb.append(String.format("ShiftOpenDate: %s\n", dateToString(ShiftOpenDate)));
        sb.append(String.format("SalesCount: %d\n", SalesCount));
        sb.append(String.format("FirstSaleNumber: %d  LastSaleNumber: %d\n", FirstSaleNumber, LastSaleNumber));
        sb.append(String.format("CurrCount: %d\n", CurrCount));

        // Walks the whole CurrCounters array rather than its first CurrCount entries; after the
        // constructor or deserializeContent the two agree.
        for(CurrencyRec cr : CurrCounters )
        {
            sb.append( String.format("--------- %s ---------\n",cr.CurrencyName));
            sb.append( String.format("BASE\n"));
            sb.append( String.format("  SaleSum: %.2f\n", cr.SaleSum));
            sb.append( String.format("  SaleCashSum: %.2f\n", cr.SaleCashSum));
            sb.append( String.format("  SaleCashlessSum: %.2f\n", cr.SaleCashlessSum));
            sb.append( String.format("  SaleOtherSum: %.2f\n", cr.SaleOtherSum));
            sb.append( String.format("  MoneyBack (%d) %.2f\n", cr.MoneyBackCount, cr.MoneyBackSum));
            sb.append( String.format("  Deposit   (%d) %.2f\n", cr.DepositCount, cr.DepositSum));
            sb.append( String.format("  Withdraw  (%d) %.2f\n", cr.WithdrawCount, cr.WithdrawSum));
            sb.append( String.format("  IssngCash (%d) %.2f\n", cr.IssuingCashCount, cr.IssuingCashSum));
            sb.append( String.format("  Cancel    (%d) %.2f\n", cr.CancelCount, cr.CancelSum));
            sb.append( String.format("  Rollback  (%d) %.2f\n", cr.RollbackCount, cr.RollbackSum));
            sb.append( String.format("  Correction(%d) %.2f\n", cr.CorrectionCount, cr.CorrectionSum));
            sb.append( String.format("MARK\n"));
            sb.append( String.format("  Mark.SI.Sale      (%d) %.2f\n", cr.MarkSISaleCount, cr.MarkSISaleSum));
            sb.append( String.format("  Mark.UKZ.Sale     (%d) %.2f\n", cr.MarkUKZSaleCount, cr.MarkUKZSaleSum));
            sb.append( String.format("  Mark.SI.MoneyBack (%d) \n", cr.MarkSIMoneyBackCount));
            sb.append( String.format("  Mark.UKZ.MoneyBack(%d) \n", cr.MarkUKZMoneyBackCount));
            sb.append( String.format("  Mark.SI.Rollback  (%d) \n", cr.MarkSIRollbackCount));
            sb.append( String.format("  Mark.UKZ.Rollback (%d) \n", cr.MarkUKZRollbackCount));
            sb.append( String.format("AuxZDataStatus: %d\n", cr.AuxZDataStatus));
            // ORDERS 24 bit:
            if( (cr.AuxZDataStatus & AUX_39_48 ) != 0)
            {
                sb.append( String.format("ORDERS\n"));
                sb.append( String.format("  Orders.       (%d) %.2f\n", cr.OrdersCount, cr.OrdersSum));
                sb.append( String.format("  Orders.Cancel (%d) %.2f\n", cr.OrdersCancelCount, cr.OrdersCancelSum));
                sb.append( String.format("  Orders.Closed (%d) %.2f\n", cr.OrdersClosedCount, cr.OrdersClosedSum));
                sb.append( String.format("  Orders.Corrct (%d) %.2f\n", cr.OrdersCorrectionCount, cr.OrdersCorrectionSum));
                sb.append( String.format("  Orders.Moved  (%d) %.2f\n", cr.OrdersMovedCount, cr.OrdersMovedSum));
            }
            // The THIRDPARTY heading is printed for every record, but its lines only when bit 2 is
            // set. The ORDERS heading appears only with its bit.
            sb.append( String.format("THIRDPARTY\n"));
            // THIRDPARTY 16 bit:
            if( (cr.AuxZDataStatus & AUX_49_52) != 0)
            {
                sb.append( String.format("  ThirdParty.      (%d) %.2f\n", cr.ThirdPartyCount, cr.ThirdPartySum));

                sb.append( String.format("  ThirdParty.Cancel(%d) %.2f\n", cr.ThirdPartyCancelCount, cr.ThirdPartyCancelSum));
            }

        }
        String result = sb.toString();
        return  result;
    }

    /**
     * Linear, case-sensitive search over the first CurrCount records. Returns the first record
     * whose name equals the argument, or null when none does, which includes a null argument.
     */
    public CurrencyRec getCurrRec(String currency) {
        for(int idx=0; idx < CurrCount; idx++)
        {
            CurrencyRec cr = CurrCounters[idx];
        if( cr.CurrencyName.equals(currency))
            return  cr;
        }
        return null;
    }
    // Копирует значения всех непубличных-приватных и нестатических полей из другого отчета
    public void assignFrom(SkoDocumentMZReport o) throws IllegalAccessException {
        // getFields returns only public fields, including public ones inherited from the base
        // classes, so the PRIVATE test never excludes anything. Public static fields are skipped;
        // modifier bits are positive, so <=0 means the bit is clear.
        Class src = SkoDocumentMZReport.class;
        Field[] fields = src.getFields();
        for(Field field : fields) {
            if( ( field.getModifiers()& Modifier.PRIVATE)<=0 &&
                    ( field.getModifiers()&Modifier.STATIC)<=0 ) {
                // Copies references, not contents. Afterwards both reports share the same
                // CurrCounters array, CurrencyRec objects and Date instances, so a change made
                // through one report shows in the other.
                field.set(this, field.get(o));
            }
        }
    }

    // Проверка списка валют на корректность:
    public boolean checkCurrencies() {
        // создаем фактический массив строк для поиска в другом массиве
        ArrayList<String> factLstCurr = new ArrayList<>();
        for(CurrencyRec cr : CurrCounters) {
            factLstCurr.add(cr.CurrencyName);
        }
        // True when every record's name appears in mValidCurrencies. A report missing some valid
        // names, holding duplicates, or holding no records still passes. Example: with valid [X,
        // Y], records [X, X] give true and records [X, Z] give false.
        return mValidCurrencies.containsAll(factLstCurr);
    }

}
