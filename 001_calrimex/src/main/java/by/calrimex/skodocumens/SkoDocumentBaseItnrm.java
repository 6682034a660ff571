/*
 * Adds the shared header fields (RnSkko, document number, UID, total) and protected fixed-width
 * helpers that read or write fields on the inherited buffer mBuf. Each helper moves mBuf forward
 * by its width: 6 bytes for dates and sums, 3 for counts and three-byte integers, and len for
 * strings. checkCorrect validates the header with error codes 1 to 5 and a date window of 3650
 * days either side of construction time. New instances take RnSkko from a static value set through
 * setSavedRnSkko.
 */
package by.calrimex.skodocumens;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SkoDocumentBaseItnrm extends SkoDocumentBase {

    protected static final String DEFAULT_CHARSET_NAME = "Windows-1251";
    protected static final int SIZEOF_MAX_SIZE = 300000;

    private Date DOC_DATE_MINIMAL;
    private Date DOC_DATE_MAXIMAL;

    public int RnSkko;  //Регистрационный номер

    /**
     * Reads month, day, year offset from 2000, hour, minute and second, one byte each. Months are
     * stored 1-based, so 1 is taken off for Calendar.
     */
    protected Date readDate() {
        byte month = mBuf.get();
        byte day = mBuf.get();
        int year = 2000 + mBuf.get();
        byte hour = mBuf.get();
        byte min = mBuf.get();
        byte sec = mBuf.get();
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day, hour, min, sec);
        Date res = c.getTime();
        return res;
    }
    /**
     * Puts the three big-endian bytes at the low end of a zeroed 8-byte buffer, so the value is
     * unsigned, from 0 to 16777215; bytes 01 02 03 give 66051.
     */
    protected long readLong3() {
        byte[] b_value = new byte[3];
        mBuf.get(b_value);
        ByteBuffer b_target = ByteBuffer.allocate(Long.BYTES);
        b_target.position(Long.BYTES - 3);
        b_target.put(b_value);
        b_target.rewind();
        long res = b_target.getLong();
        return res;
    }

    /**
     * Keeps the lowest three bytes of the big-endian long and drops the rest, so 16777216 is
     * written as 00 00 00.
     */
    protected void writeLong3(long value) {
        //long --> 3 bytes
        ByteBuffer b = ByteBuffer.allocate(Long.BYTES);
        b.putLong(value);
        b.position(Long.BYTES - 3);
        byte[] b_value = new byte[3];
        b.get(b_value);
        mBuf.put(b_value);
    }

    /**
     * Mirror of readDate: the year is stored modulo 100, and readDate adds 2000 back.
     */
    protected void putDateTo6bytes(Date date) {
        //Date --> 6 bytes
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        mBuf.put((byte) (c.get(Calendar.MONTH) + 1));
        mBuf.put((byte) c.get(Calendar.DAY_OF_MONTH));
        mBuf.put((byte) (c.get(Calendar.YEAR) % 100));
        mBuf.put((byte) c.get(Calendar.HOUR_OF_DAY));
        mBuf.put((byte) c.get(Calendar.MINUTE));
        mBuf.put((byte) c.get(Calendar.SECOND));
    }
protected void putStringWithEncoding(String s, int len) throws UnsupportedEncodingException {
    //String --> len bytes, truncated or zero-padded
    byte[] b_src = s.getBytes(DEFAULT_CHARSET_NAME);
    byte[] b_target = new byte[len];
    System.arraycopy(b_src, 0, b_target, 0, Math.min(b_src.length, b_target.length));
    mBuf.put(b_target);
}

    // Сумма BigDecimal [6]: 5 байт целой части со знаковым битом, 1 байт сотых
    protected void putBigDecimalInHEXformat(BigDecimal value) {
        byte[] res = new byte[6];
        int sign = value.signum();
        BigDecimal magnitude = value.abs();
        BigDecimal fractionalPart = magnitude.remainder(BigDecimal.ONE).multiply(BigDecimal.valueOf(100));
        res[5] = fractionalPart.byteValue();
        long l_value = magnitude.longValue(); // возьмем целую часть
        res[4] = (byte)(l_value & 0xFF);    // берем младшие 8 бит
        l_value = l_value >> 8;             // сдвиг на 8 бит
        res[3] = (byte)(l_value & 0xFF);    // берем младшие 8 бит
        l_value = l_value >> 8;             // сдвиг на 8 бит
        res[2] = (byte)(l_value & 0xFF);    // берем младшие 8 бит
        l_value = l_value >> 8;             // сдвиг на 8 бит
        res[1] = (byte)(l_value & 0xFF);    // берем младшие 8 бит
        l_value = l_value >> 8;             // сдвиг на 8 бит
        res[0] = (byte)(l_value & 0x7F);    // берем младшие 7 бит
        if (sign == -1) res[0] +=0x80;
        mBuf.put( res );
    }

    // Сумма BigDecimal [6]: 5 байт целой части со знаковым битом, 1 байт сотых
    protected BigDecimal readBigDecimalValue() throws Exception {
        byte[] b_value = new byte[6];
        mBuf.get(b_value);
        long sum = 0;

        for (int idx = 0; idx< 5; idx++) {
            int b = (idx==0) ? (b_value[idx] & 0x7F) : (b_value[idx] & 0xFF) ;
            sum = sum << 8;
            sum = sum + b;
        }

        int sign = b_value[0] & 0x80;

        BigDecimal res = BigDecimal.valueOf(sum);
        BigDecimal decimalValue = new BigDecimal(b_value[5]).divide(BigDecimal.valueOf(100));

        res = res.add(decimalValue);
        if (sign != 0)
            res = res.negate();

        return res;
    }


    // Количество товара: 3 байта, в тысячных долях
    protected BigDecimal readGoodsCount() {
        byte[] b_value = new byte[3];
        mBuf.get(b_value);
        byte[] b_target = new byte[4];
        System.arraycopy(b_value, 0, b_target, 1, 3);
        ByteBuffer b = ByteBuffer.allocate(4);
        b.put((b_target));
        b.rewind();
        int i = b.getInt();
        BigDecimal res = BigDecimal.valueOf(i).divide(BigDecimal.valueOf(1000));

        return res;
    }

    /**
     * Scales to thousandths, truncates anything finer and writes the low three bytes of the int.
     * So 1.5 becomes 00 05 DC, and 16777.216 or more loses its high bits.
     */
    protected void writeGoodsCount(BigDecimal value) {
        value = value.multiply((BigDecimal.valueOf(1000)));
        int i = (int) value.longValue();
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(i);
        b.rewind();
        b.get(); // Избавляемся от первого байта
        // И берем 3 НЕ старших
        byte[] b_value = new byte[3];
        b.get(b_value);
        mBuf.put(b_value);
    }

    public SkoDocumentBaseItnrm() {
        super();
        // The window is fixed when the object is built, so a long-lived document is checked
        // against its creation time.
        DOC_DATE_MINIMAL = new Date();
        DOC_DATE_MINIMAL.setTime(DOC_DATE_MINIMAL.getTime() - TimeUnit.DAYS.toMillis(3650));
        DOC_DATE_MAXIMAL = new Date();
        DOC_DATE_MAXIMAL.setTime(DOC_DATE_MAXIMAL.getTime() + TimeUnit.DAYS.toMillis(3650));
        // Copied at construction, so a later setSavedRnSkko call does not change existing
        // documents.
        RnSkko = SAVED_RN_SKKO;
    }

    public String UID = "";

    /**
     * Types 0 to 16 except 15 are cash documents, and 15 and 20 are reports, so 17 to 19 are
     * neither.
     */
    @JsonIgnore
    public boolean isCashDocument() {
        return (DocTypeNum >= 0) && (DocTypeNum <= 16) && (DocTypeNum != 15);
    }

    @JsonIgnore
    public boolean isReportDocument() {
        return ((DocTypeNum == 15) || (DocTypeNum == 20));
    }

    public BigDecimal TotalSum = BigDecimal.ZERO;
    public int DocNumber;

    @Override
    public String convertToText() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Document type:%d [%s], length:%d bytes\n", DocTypeNum, DocType, Length));
        sb.append(String.format("Document # %d\n", DocNumber));
        sb.append(String.format("Date %s\n", dateToString(DocDate)));
        sb.append(String.format("RN SKKO: %s\n", RnSkko));
        sb.append(String.format("UID: %s\n", UID));

        return sb.toString();
    }

    @Override
    public String toString() {
        return String.format("%s (%d) Len:%d  UID:%s  Num:%d  Date: %s  TotalSum:%.2f", DocType, DocTypeNum, Length, UID, DocNumber, dateToString(DocDate), TotalSum);
    }

    /**
     * Stops at the first failing check and records its error code, with the offending value as the
     * format argument.
     */
    @Override
    public boolean checkCorrect() {
        clearError();
        if ((DocTypeNum < 0) || (DocTypeNum > 20)) {
            setErrorCode(1, DocTypeNum);
            return false;
        }
        if ((DocNumber <= 0)) {
            setErrorCode(2, DocNumber);
            return false;
        }
        if (RnSkko <= 0) {
            setErrorCode(3, RnSkko);
            return false;
        }
        // A null date is tested first so that after cannot throw; it reports code 4 with the text
        // "null".
        if ((DocDate == null) || (DocDate.before(DOC_DATE_MINIMAL))) {
            setErrorCode(4, dateToString( DocDate));
            return false;
        }
        if (DocDate.after(DOC_DATE_MAXIMAL)) {
            setErrorCode(5, dateToString(DocDate));
            return false;
        }

        return true;
    }

    /**
     * Shared by every instance; only documents created after setSavedRnSkko see a new value.
     */
    private static int SAVED_RN_SKKO = 0;

    public static void setSavedRnSkko(int value) {
        SAVED_RN_SKKO = value;
    }
}
