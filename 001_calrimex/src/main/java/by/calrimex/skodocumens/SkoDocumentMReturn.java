/*
 * Handles the return document, type 13, which lists returned goods lines and closes with four
 * sums: total, cash, cashless and other. Deserialization reads goods lines until only the room for
 * the trailing sums is left, then reads the sums. Serialization writes the same fields in the same
 * order, so the two methods must change together. checkCorrect checks each line and fills a
 * missing Sum or Price, then checks the total against the lines and against the payment split.
 */
package by.calrimex.skodocumens;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SkoDocumentMReturn extends SkoDocumentCashV2Base {
    public ArrayList<MGoodsRetRec> Goods = new ArrayList<>();
    public BigDecimal TotalCashlessSum = BigDecimal.ZERO;           // Сумма по эл. деньгам.
    public BigDecimal TotalCashSum = BigDecimal.ZERO;              // Сумма наличных.
    public BigDecimal TotalOtherSum = BigDecimal.ZERO;              // Сумма прочих операций в составе суммы по эл. деньгам.

    private static final int SIZEOF_DOCTYPE_MRETURN = 42;

    /**
     * Static, so calling DisableLogicalControl turns off the goods-sum check for every instance
     * from then on; no shown code turns it back on. The payment checks still run.
     */
    private static boolean mDisabledLogicalControl = false;
    public static void DisableLogicalControl(){mDisabledLogicalControl=true;}

    public SkoDocumentMReturn() {
        super();
        DocTypeNum=13;
        DocType="MReturn";
    }

    @Override
    public boolean deserializeContent(byte[] newContent)
    {
        if (!super.deserializeContent(newContent))
            return false;

        // Only a lower bound of 42 here, since the goods list makes the length variable.
        if(Length<SIZEOF_DOCTYPE_MRETURN)
        {
            setErrorCode(101,DocType,Length,SIZEOF_DOCTYPE_MRETURN);
            return false;
        }

        try {
            // Each loop pass reads the section byte, mark data, count and sum of one line, and the
            // loop stops once 24 bytes or fewer remain; with exactly 24 left after the header,
            // Goods stays empty and only the four sums are read.
            Goods = new ArrayList<>();
            // товарные строки идут до четырёх итоговых сумм в конце документа
            for(int g_idx=0;mBuf.remaining()>24;g_idx++)
            {
                // setContext labels the field about to be read, e.g. Goods_2_Sum for the third
                // line's sum.
                MGoodsRetRec g = new MGoodsRetRec();
                setContext(String.format("Goods_%d_Section",g_idx));
                g.Section = mBuf.get();
                setContext(String.format("Goods_%d_mark",g_idx));
                g.getMarkInformation(mBuf,true,g_idx);
                setContext(String.format("Goods_%d_count",g_idx));
                g.Count = readGoodsCount();
                setContext(String.format("Goods_%d_Sum",g_idx));
                g.Sum = readBigDecimalValue();
                // Price is derived only for a positive count; a zero-count line keeps the Price
                // the record started with.
                if(g.Count.compareTo(BigDecimal.ZERO)>0){
                    g.calcPriceBySumAndCount();
                }
                Goods.add(g);
            }

            // Read order is Total, Cash, Cashless, Other; serializeDocument writes them in this
            // same order.
            setContext("TotalSum");
            TotalSum = readBigDecimalValue();
            setContext("TotalCashSum");
            TotalCashSum = readBigDecimalValue();
            setContext("TotalCashlessSum");
            TotalCashlessSum = readBigDecimalValue();
            setContext("TotalOtherSum");
            TotalOtherSum = readBigDecimalValue();
        }
        catch ( Exception e ) {
            setErrorDeserialize(e.getMessage(), this.getClass().getName());
            return false;
        }

        return true;
    }

    @Override
    public  String convertToText()
    {
        String super_text = super.convertToText();
        StringBuilder sb = new StringBuilder(super_text);

        sb.append("----------------------\n");
        sb.append(String.format("Goods count: %d\n\n",Goods.size()));
        for(int idx=0; idx<Goods.size();idx++)
        {
            MGoodsRetRec g = Goods.get(idx);

            sb.append(String.format("Goods #%2d: %s\n\n",idx,g.convertToText()));
        }
        sb.append("----------------------\n");
        sb.append(String.format("TotalSum:         %.2f\n",TotalSum));
        sb.append(String.format("TotalCashlessSum: %.2f\n",TotalCashlessSum));
        sb.append(String.format("TotalCashSum:     %.2f\n",TotalCashSum));
        sb.append(String.format("TotalOtherSum:    %.2f\n",TotalOtherSum));

        return sb.toString();
    }

    @Override
    public boolean serializeDocument()
    {
        if (!super.serializeDocument())
            return false;
        try
        {
            // Large scratch buffer; the flip and copy below keep only the bytes written, so Length
            // reflects the real size.
            mBuf = ByteBuffer.allocate(300000);
            mBuf.put(Content);
            for(MGoodsRetRec g : Goods)
            {
                mBuf.put(g.Section.byteValue());
                g.putMarkInformation(mBuf,true);
                writeGoodsCount(g.Count);
                putBigDecimalInHEXformat(g.Sum);
            }

            putBigDecimalInHEXformat(TotalSum);
            putBigDecimalInHEXformat(TotalCashSum);
            putBigDecimalInHEXformat(TotalCashlessSum);
            putBigDecimalInHEXformat(TotalOtherSum);

            mBuf.flip();
            Content = new byte[mBuf.remaining()];
            mBuf.get(Content);
            Length=Content.length;
        } catch ( Exception e ) {
            setErrorSerialize(e.getMessage(), this.getClass().getName());
            return false;
        }
        return true;
    }

    @Override
    public boolean checkCorrect()
    {
        if(!super.checkCorrect())
            return false;

        BigDecimal goods_sum = BigDecimal.ZERO;
        for (MGoodsRetRec g: Goods)
        {
            if (!g.checkMarkTypeCorrect()) {
                setErrorCode(20, g.Code);
                return false;
            }

            if(!g.checkGtin14Correct()){
                setErrorCode(19,g.Code);
                return false;
            }

            if(g.Count.signum()<0){		// Отрицательное количество.
                setErrorCode(16,g.Code,g.Count);
                return false;
            }

            // Fills gaps before summing: a zero Sum with a positive Price is computed from Price
            // and Count, then a zero Price with a positive Count is computed from Sum and Count.
            if((g.Sum.compareTo(BigDecimal.ZERO)==0)&&(g.Price.compareTo(BigDecimal.ZERO)>0))
                g.caclSumByPriceAndCount();
            if((g.Price.compareTo(BigDecimal.ZERO)==0)&&(g.Count.compareTo(BigDecimal.ZERO)>0))
                g.calcPriceBySumAndCount();

            goods_sum = goods_sum.add(g.Sum);
        }

        // compareTo ignores scale, so 5.5 matches 5.50. Example: lines of 3.00 and 2.50 need a
        // TotalSum of 5.50.
        if(!mDisabledLogicalControl&&(TotalSum.compareTo(goods_sum)!=0))
        {	// Несоответствие итоговой суммы и суммы товарных строк.
            setErrorCode(14,TotalSum,goods_sum,BigDecimal.ZERO);
            return false;
        }

        // Cash plus cashless must equal the total, e.g. 2.00 + 3.50 = 5.50.
        BigDecimal check_sum_payments = TotalCashlessSum.add(TotalCashSum);
        if(check_sum_payments.compareTo(TotalSum)!=0)
        {	// Несоответствие итоговой суммы чека и суммы платежного средства.
            setErrorCode(11,TotalSum,check_sum_payments);
            return false;
        }

        // Other operations are part of the cashless sum, so with cashless at 3.50 an Other of 4.00
        // gives -0.50 and fails.
        BigDecimal check_other = TotalCashlessSum.subtract(TotalOtherSum);
        if(check_other.signum()<0)
        {	// Сумма прочих операций превышает сумму по эл. деньгам.
            setErrorCode(15,TotalOtherSum,TotalCashlessSum);
            return false;
        }

        return true;
    }
}
