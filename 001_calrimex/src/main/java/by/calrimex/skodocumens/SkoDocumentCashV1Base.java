/*
 * Reads and writes the common header of version-1 cash documents on top of the base document. The
 * parent step reads or writes its own part first. This class then reads the header fields from the
 * shared buffer mBuf, or appends them to it and replaces Content and Length with the result.
 * Subclasses call these overrides first and continue with their body in the same mBuf, so the
 * parent step must finish before any subclass field is handled. The class also converts 7-byte
 * packed-decimal goods codes to and from GoodsRec and checks the header values.
 */
package by.calrimex.skodocumens;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Базовые параметры кассовых документов Тип V1
 */

public class SkoDocumentCashV1Base extends SkoDocumentBaseItnrm {

    /**
     * This is the size of the parent Content plus this header. serializeDocument allocates exactly
     * this many bytes, and subclasses subtract it from Length to find their body. If the parent
     * part and the header fields together need more, put throws BufferOverflowException and the
     * call returns false through setErrorSerialize.
     */
    protected static final int SIZE_OF_BASEPART_CASHV1 = 34;
    public String DocCurrency;
    public String Cashier;

    /**
     * One goods line of a version-1 check. The constructor zeroes the numbers but leaves CodeType
     * null, so CodeType must be assigned before writeGTIN unboxes it.
     */
    public static class GoodsRec {
        public BigInteger Code;            /// (7b) штрихкод в свернутом формате, старшие 4 бита хранят тип штрихкода BCDBCDBCD
        public Integer CodeType;         /// типа штрихкода
        public BigDecimal Count;           /// (4b) количество (кг)
        public BigDecimal Sum;             /// (4b) цена (TEnhExtended)
        public BigDecimal DiscountSum;     /// (4b) скидка позиции (TEnhExtended)
        public GoodsRec() {
            Code = BigInteger.ZERO;
            Count    = BigDecimal.ZERO;
            Sum = BigDecimal.ZERO;
            DiscountSum = BigDecimal.ZERO;
        }
    }


    @Override
    public boolean deserializeContent(byte[] newContent) {
        if (!super.deserializeContent(newContent))
            return false;

        try {
            // теперь поехали читать заголовок
            setContext("RnSkko");
            RnSkko = mBuf.getInt();
            setContext("Cashier");
            byte []b_cashier = new byte[16];
            mBuf.get(b_cashier);
            // String.trim also strips NUL and every other character up to U+0020, so a name padded
            // with zero bytes to 16 comes back without the padding.
            Cashier = new String(b_cashier, Charset.forName("Windows-1251"));
            Cashier = Cashier.trim();
            setContext("DocNumber");
            DocNumber = mBuf.getInt();
            setContext("DocDate");
            DocDate = readDate();
            setContext("DocCurrency");
            byte []b_currency = new byte[3];
            mBuf.get(b_currency);
            // Unlike Cashier, this is decoded with the platform default charset.
            DocCurrency = new String(b_currency);
            return true;
        }
        catch (Exception e)
        {
            // If the content is too short, a get throws BufferUnderflowException and ends up here,
            // with the context set by the last setContext.
            setErrorDeserialize(e.getMessage(), this.getClass().getName());
            return false;
        }
    }

    @Override
    public String convertToText() {
        String super_text = super.convertToText();
        StringBuilder sb = new StringBuilder(super_text);
        sb.append(String.format("Currency: [%s]\n", DocCurrency));
        sb.append(String.format("Cashier: [%s]\n", Cashier));
        sb.append(String.format("TotalSum: %.2f\n", TotalSum));
        return sb.toString();
    }

    @Override
    public boolean serializeDocument() {
        if (!super.serializeDocument())
            return false;

        try {
            // теперь поехали писать заголовок
            mBuf = ByteBuffer.allocate(SIZE_OF_BASEPART_CASHV1);
            mBuf.put(Content);
            mBuf.putInt(RnSkko);

            putStringWithEncoding(Cashier, 16);

            mBuf.putInt(DocNumber);
            putDateTo6bytes(DocDate);
            mBuf.put(DocCurrency.getBytes());

            Content = mBuf.array();
            Length = Content.length;
            return true;
        }
        catch (Exception e)
        {
            setErrorSerialize(e.getMessage(), this.getClass().getName());
            return false;
        }
    }


    /**
     * Decodes 13 packed-decimal digits: byte 6 holds the two lowest digits and each earlier byte
     * is worth 100 times more. For example, bytes 14 60 12 34 56 78 90 (hex) give Code
     * 4601234567890 and CodeType 1.
     */
    protected void readGTIN(GoodsRec goods){
        goods.Code = BigInteger.ZERO;
        goods.CodeType = 0;
        byte []b_value = new byte[7];
        mBuf.get(b_value);

        BigInteger m = BigInteger.ONE;
        for (int idx=6; idx>=0; idx--) {
            int c;
            if (idx>0)
                c = b_value[idx] & 0xff;
            else
                c = b_value[idx] & 0xf;
            int high = (c & 0xf0) >> 4;
            int low = (c & 0xf);
            BigInteger big_c = BigInteger.valueOf((long)(high * 10 + low)).multiply(m);
            m = m.multiply(BigInteger.valueOf((long)100));
            goods.Code = goods.Code.add(big_c);
        }
        goods.CodeType = (b_value[0] & 0xff) >> 4;
    }

    /**
     * This is the inverse of readGTIN. It peels two decimal digits per byte from the right, so
     * 4601234567890 with CodeType 1 becomes 14 60 12 34 56 78 90. A round trip needs Code below
     * 10^13 and CodeType between 0 and 15.
     */
    protected void writeGTIN(GoodsRec goods){
        BigInteger code = goods.Code;

        byte []b_value = new byte[7];
        for (int idx=6; idx>=0; idx--) {
            BigInteger dr[] = code.divideAndRemainder(BigInteger.valueOf((long)100));
            code = dr[0];
            int i = dr[1].intValue();
            byte b = (byte)((i / 10) * 16 + (i % 10));
            b_value[idx] = b;
        }
        // For codes below 10^13 the high nibble of byte 0 is still zero, so adding the shifted
        // type places it there. A larger code would already have a digit in that nibble, and the
        // two would mix.
        b_value[0] = (byte)(b_value[0] + (byte)(goods.CodeType << 4));
        mBuf.put(b_value);
    }

    @Override
    public boolean checkCorrect() {
        // The checks run in order and the first failure wins: first the parent checks, then
        // currency (code 6), then cashier (code 8), then a non-negative TotalSum (code 9).
        if (!super.checkCorrect())
            return false;
        if ((DocCurrency == null) || (DocCurrency.isEmpty())) {
            setErrorCode(6, DocCurrency);
            return false;
        }
        if ((Cashier == null) || (Cashier.isEmpty())) {
            setErrorCode(8, Cashier);
            return false;
        }
        if (TotalSum.signum() < 0){
            setErrorCode(9, TotalSum);
            return false;
        }
        return true;
    }

}
