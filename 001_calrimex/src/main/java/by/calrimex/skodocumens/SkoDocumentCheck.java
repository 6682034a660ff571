/*
 * Parses, builds, prints and validates a cash check. Its layout is a version-1 header, then any
 * number of fixed-size goods lines, then a fixed trailer of six totals. deserializeContent works
 * out the line count from Length and reads each line with readGTIN and the parent's value readers,
 * then the totals. serializeDocument writes the same fields in the same order into a buffer sized
 * exactly for them. checkCorrect recomputes the total from the lines and reconciles the payments,
 * and it may rewrite TotalCashlessSum while doing so.
 */
package by.calrimex.skodocumens;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Документ Кассовый чек
 */

public class SkoDocumentCheck  extends SkoDocumentCashV1Base {
    /**
     * The smallest valid length: the header plus the trailer with zero goods lines (34 + 42).
     */
    private static final int SIZEOF_DOCTYPE_CHECK = 76;
    private static final int SIZEOF_CHECK_TRAIL_PART = 42;
    /**
     * The bytes per goods line. The part of Length left after the header and trailer must be an
     * exact multiple of this.
     */
    private static final int SIZEOF_1GOOD_PART = 22;
    public ArrayList<GoodsRec> Goods;
    public BigDecimal TotalGoodsSum;       /// (4b) общая стоимость товаров (TEnhExtended)
    public BigDecimal TotalDiscountSum;    /// (4b) общая сумма скидки/наценки (TEnhExtended)
    public BigDecimal TotalCashlessSum;    /// (4b) сумма поступившая по безналичному расчету (TEnhExtended)
    public BigDecimal TotalCashSum;        /// (4b) сумма поступившая по наличному расчету (TEnhExtended)
    public BigDecimal TotalOtherSum;       /// (4b) сумма поступившая по иному расчету (TEnhExtended)

    public SkoDocumentCheck(){
        SkoDocumentCheck.this.TotalGoodsSum    = BigDecimal.ZERO;
        SkoDocumentCheck.this.TotalDiscountSum = BigDecimal.ZERO;
        SkoDocumentCheck.this.TotalCashlessSum = BigDecimal.ZERO;
        SkoDocumentCheck.this.TotalCashSum     = BigDecimal.ZERO;
        SkoDocumentCheck.this.TotalOtherSum    = BigDecimal.ZERO;
        DocType = "Check";
        DocTypeNum = 0;
        Goods = new ArrayList<GoodsRec>();
    }

    @Override
    public boolean deserializeContent(byte [] newContent){
        if (!super.deserializeContent(newContent))
            return false;
        if (Length < SIZEOF_DOCTYPE_CHECK){
            setErrorCode(101, DocType, Length, SIZEOF_DOCTYPE_CHECK);
            return false;
        }
        // For example, Length 120 leaves 120 - 34 - 42 = 44, which is two lines. Length 100 leaves
        // 24, which is not a multiple of 22, so it is rejected with code 102.
        int l = Length - SIZE_OF_BASEPART_CASHV1 - SIZEOF_CHECK_TRAIL_PART;
        if ((l % SIZEOF_1GOOD_PART) != 0){
            setErrorCode(102, DocType, Length);
            return false;
        }
        // читаем товары
        int goods_count = l / SIZEOF_1GOOD_PART;
        // The list is cleared rather than replaced, so a caller holding the same list sees the
        // newly read lines.
        Goods.clear();
        try {
            for (int g_idx = 0; g_idx < goods_count; g_idx++){
                GoodsRec goods = new GoodsRec();
                setContext("goods.GTIN");
                readGTIN(goods);
                setContext("goods.Count");
                goods.Count = readGoodsCount();
                setContext("goods.Sum");
                goods.Sum = readBigDecimalValue();
                setContext("goods.DiscountSum");
                goods.DiscountSum = readBigDecimalValue();
                Goods.add(goods);
            }
            setContext("TotalGoodsSum");
            TotalGoodsSum = readBigDecimalValue();
            setContext("TotalDiscountSum");
            TotalDiscountSum = readBigDecimalValue();
            setContext("TotalSum");
            TotalSum = readBigDecimalValue();
            setContext("TotalCashlessSum");
            TotalCashlessSum = readBigDecimalValue();
            setContext("TotalCashSum");
            TotalCashSum = readBigDecimalValue();
            setContext("TotalOtherSum");
            TotalOtherSum    = readBigDecimalValue();
            return true;
        }
        catch (Exception e)
        {
            setErrorDeserialize(e.getMessage(), this.getClass().getName());
            return false;
        }
    }

    @Override
    public String convertToText() {
        String super_text = super.convertToText();
        StringBuilder sb = new StringBuilder(super_text);
        sb.append(String.format("Goods count: %d\n", Goods.size()));
        sb.append("----------------------\n");
        for (int idx = 0; idx < Goods.size(); idx ++) {
            GoodsRec g = Goods.get(idx);
            sb.append(String.format("Goods #%2d:   CODE:%-15d  CodeType:%-3d  Count:%-8.3f  Discount:%-6.2f  Sum:%-7.2f" +
                    "\n", idx, g.Code, g.CodeType, g.Count, g.DiscountSum, g.Sum));
        }
        sb.append("----------------------\n");
        sb.append(String.format("TotalGoodsSum:    %.2f\n", TotalGoodsSum));
        sb.append(String.format("TotalDiscountSum: %.2f\n", TotalDiscountSum));
        sb.append(String.format("TotalSum:         %.2f\n", TotalSum));
        sb.append(String.format("TotalCashlessSum: %.2f\n", TotalCashlessSum));
        sb.append(String.format("TotalCashSum:     %.2f\n", TotalCashSum));
        sb.append(String.format("TotalOtherSum:    %.2f\n", TotalOtherSum));
        return sb.toString();
    }

    @Override
    public boolean serializeDocument() {
        if (!super.serializeDocument())
            return false;
        try {
            // теперь поехали писать данные документа с телом
            mBuf = ByteBuffer.allocate(SIZE_OF_BASEPART_CASHV1 + Goods.size() * SIZEOF_1GOOD_PART + SIZEOF_CHECK_TRAIL_PART);
            mBuf.put(Content);
            for (int g_idx = 0; g_idx < Goods.size(); g_idx++) {
                GoodsRec goods = Goods.get(g_idx);
                writeGTIN(goods);
                writeGoodsCount(goods.Count);
                putBigDecimalInHEXformat(goods.Sum);
                putBigDecimalInHEXformat(goods.DiscountSum);
            }

            putBigDecimalInHEXformat(TotalGoodsSum);
            putBigDecimalInHEXformat(TotalDiscountSum);
            putBigDecimalInHEXformat(TotalSum);
            putBigDecimalInHEXformat(TotalCashlessSum);
            putBigDecimalInHEXformat(TotalCashSum);
            putBigDecimalInHEXformat(TotalOtherSum);

            // The buffer is sized exactly and array() returns all of it, so Length equals the
            // allocation size.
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

    @Override
    public boolean checkCorrect() {
        if (!super.checkCorrect())
            return false;
        // проверим товарную часть и расчитываем сумму чека, потом сумма чека потом еще раз проверим части оплат
        BigDecimal goods_disc_sum = BigDecimal.ZERO; // сумма всех скидок по строкам
        BigDecimal goods_sum = BigDecimal.ZERO;      // сумма всех строк

        for (GoodsRec g : Goods){
            goods_disc_sum = goods_disc_sum.add(g.DiscountSum);
            goods_sum      = goods_sum.add(g.Sum);
            // A negative quantity on any line stops validation with code 16. Sums are not checked
            // for sign here.
            if (g.Count.signum() < 0){
               setErrorCode(16, g.Code, g.Count);
               return false;
            }
        }

        // For example, lines of 5.00 and 7.50 with TotalDiscountSum 0.50 give 12.00. compareTo
        // ignores scale, so a TotalSum of 12 or 12.000 also matches.
        BigDecimal calculated_total_sum = goods_sum.subtract(TotalDiscountSum);
        if (calculated_total_sum.compareTo(TotalSum) != 0){
            setErrorCode(14, TotalSum, goods_sum, TotalDiscountSum);
            return false;
        }

        // Cashless plus cash must equal TotalSum. The other-payment amount is expected to be part
        // of the cashless amount, not separate from it.
        BigDecimal check_sum_payments = TotalCashlessSum.add(TotalCashSum);
        if (check_sum_payments.compareTo(TotalSum) != 0){

            // особый случай. Просто прибавим "Иную" сумму к Безналу и мы получим проверяемые данные
            if (TotalCashlessSum.add(TotalOtherSum).add(TotalCashSum).compareTo(TotalSum) == 0){
                // This changes the document itself. For example, with TotalSum 12, cash 5,
                // cashless 4 and other 3, cashless becomes 7. A later serializeDocument writes 7,
                // and a second checkCorrect passes on the first comparison.
                TotalCashlessSum = TotalCashlessSum.add(TotalOtherSum);
                check_sum_payments = TotalCashlessSum.add(TotalCashSum);
            }
        }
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
