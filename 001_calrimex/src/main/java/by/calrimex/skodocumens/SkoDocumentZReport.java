/*
 * Models the end-of-shift Z report: shift identity, the sale number range, one currency block with
 * sale totals, and count/sum pairs for change, deposits, withdrawals, cancels, rollbacks and
 * corrections. Binary parsing and serializing walk the fields in the same fixed order after the
 * base header, inside an exact 105-byte image. convertToText prints them after the base text. Only
 * one currency block is read or written, and TotalSum mirrors SaleSum after parsing.
 */
package by.calrimex.skodocumens;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

public class SkoDocumentZReport extends SkoDocumentBaseItnrm
{
    private static final int SIZEOF_DOCTYPE_ZREPORT = 105;

    /**
     * The timezone value is Jackson's default marker, so the mapper's zone applies; the JSON
     * factory sets that to the JVM default zone.
     */
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss" , timezone = "##default")
    public Date ShiftOpenDate = new Date(); //6
    public int Unp;             //4
    public int SalesCount;          //2
    public int FirstSaleNumber;     //4
    public int LastSaleNumber;      //4
    /**
     * Parsed from a signed byte, so a wire value above 127 reads as negative. Serialization does
     * not use this field.
     */
    public int CurrencyCount;       //1
    /**
     * Written as exactly 3 bytes: shorter encodings are padded with zeros, longer ones are cut.
     */
    public String DocCurrency = ""; //3
    //После DocCurrency само ТО - это массив валют, но в нем пока используем только одну валюту
    public BigDecimal SaleSum = BigDecimal.ZERO;
    public BigDecimal SaleCashlessSum = BigDecimal.ZERO;
    public BigDecimal SaleCashSum = BigDecimal.ZERO;

    /**
     * Counts are held as long but travel as 2-byte signed shorts. A wire 0xFFFF reads back as -1,
     * and writing 70000 keeps only the low 16 bits, giving 4464.
     */
    public long MoneyBackCount;         //кол-во выдач сдачи
    public BigDecimal MoneyBackSum = BigDecimal.ZERO;
    public long DepositCount;           //число операций взноса
    public BigDecimal DepositSum = BigDecimal.ZERO;  //SUMMA
    public long WithdrawCount;          //число операций выдачи
    public BigDecimal WithdrawSum = BigDecimal.ZERO; //SUMMA
    public long CancelCount;          //кол-во отмен чека
    public BigDecimal CancelSum = BigDecimal.ZERO;    //SUMMA
    public long RollbackCount;          //кол-во возвратов
    public BigDecimal RollbackSum = BigDecimal.ZERO;    //SUMMA
    public long CorrectionCount;          //кол-во коррекций
    public BigDecimal CorrectionSum = BigDecimal.ZERO;    //SUMMA

    public SkoDocumentZReport()
    {
        DocTypeNum = 20;
        DocType = "ZReport";
    }

    @Override
    public boolean deserializeContent(byte[] newContent) {
        if(!super.deserializeContent(newContent)){
            return false;
        }
        // Exact size check after the base parse: any other Length gives error 101 with the
        // expected 105.
        if (Length != SIZEOF_DOCTYPE_ZREPORT) {
            setErrorCode(101, DocType, Length, SIZEOF_DOCTYPE_ZREPORT);
            return false;
        }
        try{
            // Reads continue from the position the base parse left in mBuf, so this order must
            // match serializeDocument exactly. Each setContext labels the field about to be read.
            setContext("Unp");              Unp = mBuf.getInt();
            setContext("RnSkko");           RnSkko = mBuf.getInt();
            setContext("ShiftOpenDate");    ShiftOpenDate = readDate();
            setContext("DocDate");          DocDate = readDate();
            setContext("DocNumber");        DocNumber = mBuf.getShort();
            setContext("SalesCount");       SalesCount = mBuf.getShort();
            setContext("FirstSaleNumber");  FirstSaleNumber = mBuf.getInt();
            setContext("LastSaleNumber");   LastSaleNumber = mBuf.getInt();
            setContext("CurrencyCount");    CurrencyCount = mBuf.get();

            setContext("DocCurrency");
            byte[] b_currency = new byte[3]; mBuf.get(b_currency);
            // The platform default charset decodes the 3 bytes, and padding zeros survive as NUL
            // characters. For example, a written "BY" reads back as "BY" followed by one NUL.
            DocCurrency = new String(b_currency);

            // SalesCount is read a second time, from the currency block, and this value overwrites
            // the one read from the header.
            setContext("SalesCountCurr");   SalesCount = (int)mBuf.getShort();

            // Суммы и счетчики документа
            setContext("SaleSum");          SaleSum = readBigDecimalValue();
            // TotalSum has no bytes of its own in this layout; it copies SaleSum.
            setContext("TotalSum");         TotalSum = SaleSum;
            setContext("SaleCashlessSum");  SaleCashlessSum = readBigDecimalValue();
            setContext("SaleCashSum");      SaleCashSum = readBigDecimalValue();

            setContext("MoneyBackCount");   MoneyBackCount = mBuf.getShort();
            // Сдача за все время смены
            setContext("MoneyBackSum");     MoneyBackSum = readBigDecimalValue();
            // Кол-во операций взноса за все время смены
            setContext("DepositCount");     DepositCount = mBuf.getShort();
            // Сумма взноса
            setContext("DepositSum");       DepositSum = readBigDecimalValue();
            setContext("WithdrawCount");    WithdrawCount = mBuf.getShort();
            // Сумма выдачи
            setContext("WithdrawSum");      WithdrawSum = readBigDecimalValue();
            setContext("CancelCount");    CancelCount = mBuf.getShort();
            setContext("CancelSum");      CancelSum = readBigDecimalValue();
            setContext("RollbackCount");  RollbackCount = mBuf.getShort();
            setContext("RollbackSum");    RollbackSum = readBigDecimalValue();
            setContext("CorrectionCount");  CorrectionCount = mBuf.getShort();
            setContext("CorrectionSum");    CorrectionSum = readBigDecimalValue();


        }catch (Exception e){
            // Any exception from a read becomes a deserialize error naming this class, and the
            // parse returns false.
            setErrorDeserialize(e.getMessage(), this.getClass().getName());
            return false;
        }
        return true;
    }

    @Override
    public boolean serializeDocument() {
        if(!super.serializeDocument()){
            return false;
        }
        try {
            mBuf = ByteBuffer.allocate(SIZEOF_DOCTYPE_ZREPORT);
            // Set before the writes as well as after; on success both give 105, because the array
            // taken is the whole buffer.
            Length = SIZEOF_DOCTYPE_ZREPORT;
            mBuf.put(Content);

            mBuf.putInt(Unp);
            mBuf.putInt(RnSkko);
            putDateTo6bytes(ShiftOpenDate);
            putDateTo6bytes(DocDate);
            mBuf.putShort((short) DocNumber);
            mBuf.putShort((short) SalesCount);
            mBuf.putInt(FirstSaleNumber);
            mBuf.putInt(LastSaleNumber);
            // The currency count is always written as 1, since exactly one currency block follows,
            // whatever CurrencyCount holds.
            mBuf.put((byte) 0x01);
            mBuf.put(Arrays.copyOf(DocCurrency.getBytes(), 3));
            // SalesCount is written again as the per-currency count, mirroring the second read in
            // deserializeContent.
            mBuf.putShort((short) SalesCount);
            // Суммы и счетчики документа
            putBigDecimalInHEXformat(SaleSum);              //SUMMA
            putBigDecimalInHEXformat(SaleCashlessSum);      //SUMMA
            putBigDecimalInHEXformat(SaleCashSum);          //SUMMA
            mBuf.putShort((short)MoneyBackCount);
            putBigDecimalInHEXformat(MoneyBackSum);         //SUMMA
            mBuf.putShort((short)DepositCount);
            putBigDecimalInHEXformat(DepositSum);           //SUMMA
            mBuf.putShort((short)WithdrawCount);
            putBigDecimalInHEXformat(WithdrawSum);          //SUMMA
            mBuf.putShort((short)CancelCount);
            putBigDecimalInHEXformat(CancelSum);            //SUMMA
            mBuf.putShort((short)RollbackCount);
            putBigDecimalInHEXformat(RollbackSum);            //SUMMA
            mBuf.putShort((short)CorrectionCount);
            putBigDecimalInHEXformat(CorrectionSum);            //SUMMA

            Content = mBuf.array();
            Length = Content.length;
        }catch(Exception e){
            setErrorSerialize(e.getMessage(), this.getClass().getName());
            return false;
        }
        return true;
    }

    @Override
    public String convertToText(){
        String super_text = super.convertToText();

        StringBuilder sb = new StringBuilder(super_text);

        sb.append(String.format("Unp: %d\n", Unp));
        sb.append(String.format("ShiftOpenDate: %s\n", dateToString(ShiftOpenDate)));

        sb.append(String.format("SalesCount: %d\n", SalesCount));
        sb.append(String.format("FirstSaleNumber: %d  LastSaleNumber: %d\n", FirstSaleNumber, LastSaleNumber));
        sb.append(String.format("CurrCount: %d %s\n", CurrencyCount, DocCurrency));
        sb.append(String.format("---------\n"));
        // String.format rounds a BigDecimal to two places half-up, so 12.345 prints as 12.35. It
        // uses the default locale's decimal separator.
        sb.append(String.format("SaleSum: %.2f\n", SaleSum));
        sb.append(String.format("SaleCashlessSum: %.2f\n", SaleCashlessSum));
        sb.append(String.format("SaleCashSum: %.2f\n", SaleCashSum));
        sb.append(String.format("MoneyBack (%d) %.2f\n", MoneyBackCount, MoneyBackSum));
        sb.append(String.format("Deposit   (%d) %.2f\n", DepositCount, DepositSum));
        sb.append(String.format("Withdraw  (%d) %.2f\n", WithdrawCount, WithdrawSum));
        // Rollback is printed before Cancel, the reverse of their binary order.
        sb.append(String.format("Rollback  (%d) %.2f\n", RollbackCount, RollbackSum));
        sb.append(String.format("Cancel    (%d) %.2f\n", CancelCount, CancelSum));
        sb.append(String.format("Correction(%d) %.2f\n", CorrectionCount, CorrectionSum));


        return sb.toString();
    }
}
