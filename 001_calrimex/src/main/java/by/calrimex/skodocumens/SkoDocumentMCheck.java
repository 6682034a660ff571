/*
 * Parses, builds, prints and validates a version-2 cash check. The goods count is stored as a
 * 16-bit field at the start of the body instead of being derived from Length. Each line carries a
 * section byte, mark information handled by MGoodsRec, a quantity and three sums. A third-party
 * integer and seven totals follow, then zero padding when written. checkCorrect validates each
 * line through MGoodsRec, recomputes the totals, and accepts either of two ways of combining
 * line-level and check-level discounts and surcharges.
 */
package by.calrimex.skodocumens;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Документ Кассовый чек по новому формату
 */

public class SkoDocumentMCheck extends SkoDocumentCashV2Base {
    /**
     * This is only a minimum length. The number of goods lines comes from the count field, not
     * from Length.
     */
    private static final int SIZEOF_DOCTYPE_MCHECK = 42;

    /**
     * Empty until deserializeContent runs or a caller assigns a list. serializeDocument,
     * convertToText and checkCorrect all iterate it.
     */
    public ArrayList<MGoodsRec> Goods;
    public BigDecimal TotalGoodsSum;       /// (4b) общая стоимость товаров (TEnhExtended)
    public BigDecimal TotalDiscountSum;    /// (4b) общая сумма скидки по чеку (TEnhExtended)
    public BigDecimal TotalSurchargeSum;   /// (4b) общая сумма наценки по чеку (TEnhExtended)
    public BigDecimal TotalCashlessSum;    /// (4b) сумма поступившия по безналичному расчету (TEnhExtended)
    public BigDecimal TotalCashSum;        /// (4b) сумма поступившия по наличному расчету (TEnhExtended)
    public BigDecimal TotalOtherSum;       /// (4b) сумма поступившия по иному расчету (TEnhExtended)
    public int UnpThirdParty;              /// (4b) произвольное поле для 3лиц
    /**
     * A static flag shared by all instances in the JVM. Once DisableLogicalControl runs, every
     * later checkCorrect skips the TotalGoodsSum comparison, and no code here sets it back to
     * false.
     */
    private static boolean mDisabledLogicalControl = false;

    public static void DisableLogicalControl(){mDisabledLogicalControl = true;}


    public SkoDocumentMCheck(){
        SkoDocumentMCheck.this.TotalGoodsSum     = BigDecimal.ZERO;
        SkoDocumentMCheck.this.TotalDiscountSum  = BigDecimal.ZERO;
        SkoDocumentMCheck.this.TotalSurchargeSum = BigDecimal.ZERO;
        SkoDocumentMCheck.this.TotalCashlessSum  = BigDecimal.ZERO;
        SkoDocumentMCheck.this.TotalCashSum      = BigDecimal.ZERO;
        SkoDocumentMCheck.this.TotalOtherSum     = BigDecimal.ZERO;
        this.UnpThirdParty                       = 0;
        this.Goods                               = new ArrayList<MGoodsRec>();
        DocTypeNum = 10;
        DocType = "MCheck";
    }


    @Override
    public boolean deserializeContent(byte [] newContent){
        if (!super.deserializeContent(newContent))
            return false;
        if (Length < SIZEOF_DOCTYPE_MCHECK){
            setErrorCode(101, DocType, Length, SIZEOF_DOCTYPE_MCHECK);
            return false;
        }
        try {
            setContext("GoodsCount");
            // getShort is signed, so a stored count of 0x8000 or more becomes negative and the
            // loop reads no goods.
            int goodsCount = (int)mBuf.getShort();
            // A new list is created rather than the existing one being cleared, so a list
            // reference held from before this call keeps its old lines.
            Goods = new ArrayList<MGoodsRec>();
            for (int g_idx = 0; g_idx < goodsCount; g_idx++){
                MGoodsRec g = new MGoodsRec();
                setContext(String.format("Goods_%d_Section", g_idx));
                g.Section = mBuf.get();
                setContext(String.format("Goods_%d_mark", g_idx));
                g.getMarkInformation(mBuf, true, g_idx);
                // остальные данные позиции
                setContext(String.format("Goods_%d_count", g_idx));
                g.Count = readGoodsCount();
                setContext(String.format("Goods_%d_Sum", g_idx));
                g.Sum = readBigDecimalValue();
                setContext(String.format("Goods_%d_DiscountSum", g_idx));
                g.DiscountSum = readBigDecimalValue();
                setContext(String.format("Goods_%d_SurchargeSum", g_idx));
                g.SurchargeSum = readBigDecimalValue();
                Goods.add(g);
            }
            setContext("UnpThirdParty");
            UnpThirdParty = mBuf.getInt();
            setContext("TotalGoodsSum");
            TotalGoodsSum     = readBigDecimalValue();
            setContext("TotalDiscountSum");
            TotalDiscountSum  = readBigDecimalValue();
            setContext("TotalSurchargeSum");
            TotalSurchargeSum = readBigDecimalValue();
            setContext("TotalSum");
            TotalSum          = readBigDecimalValue();
            setContext("TotalCashlessSum");
            TotalCashlessSum  = readBigDecimalValue();
            setContext("TotalCashSum");
            TotalCashSum      = readBigDecimalValue();
            setContext("TotalOtherSum");
            TotalOtherSum     = readBigDecimalValue();
            return true;
        }
        catch (Exception e)
        {
            setErrorDeserialize(e.getMessage(), this.getClass().getName());
            return false;
        }
    }

    @Override
    public boolean serializeDocument() {
        if (!super.serializeDocument())
            return false;
        try {
            // теперь поехали писать данные документа с телом
            int size = 300000;
            mBuf = ByteBuffer.allocate(size);
            mBuf.put(Content);

            // The cast keeps only 16 bits, so more than 32767 lines would be read back as a
            // negative count.
            mBuf.putShort((short)(Goods.size()));
            for (MGoodsRec g : Goods){
                mBuf.put(g.Section.byteValue());
                g.putMarkInformation(mBuf, true);
                writeGoodsCount(g.Count);
                putBigDecimalInHEXformat(g.Sum);
                putBigDecimalInHEXformat(g.DiscountSum);
                putBigDecimalInHEXformat(g.SurchargeSum);
            }

            mBuf.putInt(UnpThirdParty);

            putBigDecimalInHEXformat(TotalGoodsSum);
            putBigDecimalInHEXformat(TotalDiscountSum);
            putBigDecimalInHEXformat(TotalSurchargeSum);
            putBigDecimalInHEXformat(TotalSum);
            putBigDecimalInHEXformat(TotalCashlessSum);
            putBigDecimalInHEXformat(TotalCashSum);
            putBigDecimalInHEXformat(TotalOtherSum);
            mBuf.put(new byte[30]); // 30 нулевых байт в конце

            // скидываем данные в контент
            mBuf.flip();
            Content = new byte[mBuf.remaining()];
            mBuf.get(Content);

            Length = Content.length;
            return true;
        }
        catch (Exception e)
        {
            setErrorSerialize(e.getMessage(), this.getClass().getName());
            return false;
        }
    }

    @Override
    public String convertToText() {
        String super_text = super.convertToText();
        StringBuilder sb = new StringBuilder(super_text);
        sb.append(String.format("UnpThirdParty: %d\n", UnpThirdParty));
        sb.append("----------------------\n");
        // TotalGoodsSum is checked by checkCorrect but is not printed here.
        sb.append(String.format("Goods count: %d\n\n", Goods.size()));
        for (int idx = 0; idx < Goods.size(); idx ++) {
            MGoodsRec g = Goods.get(idx);
            sb.append(String.format("Goods #%2d: %s\n\n", idx, g.convertToText()));
        }
        sb.append("----------------------\n");
        sb.append(String.format("TotalDiscountSum: %.2f\n", TotalDiscountSum));
        sb.append(String.format("TotalSurchargeSum: %.2f\n", TotalSurchargeSum));
        sb.append("\n");
        sb.append(String.format("TotalSum:         %.2f\n", TotalSum));
        sb.append(String.format("TotalCashlessSum: %.2f\n", TotalCashlessSum));
        sb.append(String.format("TotalCashSum:     %.2f\n", TotalCashSum));
        sb.append(String.format("TotalOtherSum:    %.2f\n", TotalOtherSum));
        return sb.toString();
    }

    @Override
    public boolean checkCorrect() {
        // The checks run in order and the first failure wins. Each line's mark type (code 20) and
        // GTIN (code 19) are checked before its sums and quantity.
        if (!super.checkCorrect())
            return false;
        // проверим товарную часть и расчитываем сумму чека, потом сумма чека потом еще раз проверим части оплат
        BigDecimal goods_disc_sum = BigDecimal.ZERO; // сумма всех скидок по строкам
        BigDecimal goods_surc_sum = BigDecimal.ZERO; // сумма всех наценок по строкам
        BigDecimal goods_sum = BigDecimal.ZERO;      // сумма всех строк

        for (MGoodsRec g : Goods) {
            if (! g.checkMarkTypeCorrect()){
                setErrorCode(20, g.Code);
                return false;
            }
            if  (!g.checkGtin14Correct()){
                setErrorCode(19, g.Code);
                return false;
            }
            // Negative line discounts or surcharges are rejected with code 21, the same code used
            // for negative check-level totals below.
            if ((g.DiscountSum.signum() < 0) || (g.SurchargeSum.signum() < 0)){
                setErrorCode(21);
                return false;
            }
            goods_disc_sum = goods_disc_sum.add(g.DiscountSum);
            goods_surc_sum = goods_surc_sum.add(g.SurchargeSum);
            // For example, Sum 100, DiscountSum 10 and SurchargeSum 0 add 90 to goods_sum.
            BigDecimal sum_w_disc = g.Sum.subtract(g.DiscountSum).add(g.SurchargeSum);
            goods_sum = goods_sum.add(sum_w_disc);
            if (g.Count.signum() < 0){
                setErrorCode(16, g.Code, g.Count);
                return false;
            }
        }

        if (!mDisabledLogicalControl) {
            // TotalGoodsSum must equal the sum of net line amounts, not the gross Sums. Code 14 is
            // also used for the TotalSum check below.
            if (TotalGoodsSum.compareTo(goods_sum) != 0) {
                setErrorCode(14, TotalGoodsSum, goods_sum);
                return false;
            }
        }

        if ((TotalDiscountSum.signum() < 0) || (TotalSurchargeSum.signum() < 0)){
            setErrorCode(21);
            return false;
        }

        // The first formula treats the check totals as already including the line discounts and
        // surcharges; the second treats them as check-level only. For example, with one line
        // netting 90 (Sum 100 minus 10) and TotalDiscountSum 10, the first formula gives 90 and
        // the second 80, so TotalSum 90 or 80 both pass.
        BigDecimal calculated_total_sum     = goods_sum.subtract(TotalDiscountSum).add(goods_disc_sum).add(TotalSurchargeSum).subtract(goods_surc_sum);
        BigDecimal calculated_total_sum_new = goods_sum.subtract(TotalDiscountSum).add(TotalSurchargeSum);
        if ((calculated_total_sum.compareTo(TotalSum) != 0) && (calculated_total_sum_new.compareTo(TotalSum) != 0)){
            setErrorCode(14, TotalSum, calculated_total_sum);
            return false;
        }

        // Unlike the version-1 check, the other-payment amount is never folded into cashless here.
        // Cashless plus cash must match TotalSum directly.
        BigDecimal check_sum_payments = TotalCashlessSum.add(TotalCashSum);
        if (check_sum_payments.compareTo(TotalSum) != 0){
            setErrorCode(11, TotalSum, check_sum_payments);
            return false;
        }

        // сумма по иным способам расчета не должна превышать сумму по безналу
        BigDecimal check_other = TotalCashlessSum.subtract(TotalOtherSum);
        if (check_other.signum() < 0){
            setErrorCode(15, TotalOtherSum, TotalCashlessSum);
            return false;
        }



        return true;
    }

}
