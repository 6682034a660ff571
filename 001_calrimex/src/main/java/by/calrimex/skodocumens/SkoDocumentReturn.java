/*
 * Encodes and decodes a return of a single item: after the base header come the item's GTIN data,
 * its count, TotalSum, then the cash and cashless parts. serializeDocument and deserializeContent
 * use the same field order and a fixed 62-byte size. checkCorrect requires a non-negative count
 * and parts that add up to the total.
 */
package by.calrimex.skodocumens;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

public class SkoDocumentReturn extends SkoDocumentCashV1Base {
    /**
     * Exact size in both directions: deserializeContent rejects any other Length with error 101,
     * and serializeDocument allocates exactly this many bytes.
     */
    private final static int SIZEOF_DOCTYPE_RETURN = 62;

    public BigDecimal TotalCashlessSum = BigDecimal.ZERO; // < сумма безналичных возвратов
    public BigDecimal TotalCashSum = BigDecimal.ZERO; // < сумма наличных возвратов

    /**
     * Created in the constructor; readGTIN fills it in place, so it must be non-null before
     * deserializeContent.
     */
    public SkoDocumentCashV1Base.GoodsRec Good;

    // Метод десериализации
    @Override
    public boolean deserializeContent( byte []newContent )
    {
        if( !super.deserializeContent(newContent) ) // deserializeDocHead
            return false;

        // Если длина не та, короткий пакет, записываем ошибку:
        if (Length != SIZEOF_DOCTYPE_RETURN) {
            setErrorCode(101, DocType, Length, SIZEOF_DOCTYPE_RETURN);
            return false;
        }
        // сейчас указатель в массиве Content находится на начале данных секции
        try {
            setContext("good.GTIN");
            readGTIN(Good); // считываем те же реквизиты что и для продажи

            setContext("good.Count");
            Good.Count = readGoodsCount();

            setContext("TotalSum");
            TotalSum = readBigDecimalValue();

            // Cash is read before cashless, as serializeDocument writes them; the declaration
            // order and print order differ from this byte order.
            setContext("TotalCashSum");
            TotalCashSum = readBigDecimalValue();
            setContext("TotalCashlessSum");
            TotalCashlessSum = readBigDecimalValue();
            return true;
        }
        catch (Exception e) {
            setErrorDeserialize(e.getMessage(), this.getClass().getName());
            return false;
        }
    }

    public SkoDocumentReturn() {
        DocType = "Return";
        DocTypeNum = 3;
        Good=new SkoDocumentCashV1Base.GoodsRec();
    }

    // -- Метод формирования "красивого" текста из документа:
    @Override
    public String convertToText() {

        String super_text = super.convertToText(); // Получить строку из базового класса

        StringBuilder sb = new StringBuilder(super_text);

        sb.append( "----------------------\n");
        sb.append( String.format("Goods #%2d:   CODE:%-15d  CodeType:%-3d  Count:%-8.3f \n",
                0, Good.Code, Good.CodeType, Good.Count));
        sb.append( "----------------------\n");

        sb.append( String.format("TotalSum:         %.2f\n", TotalSum));
        sb.append( String.format("TotalCashlessSum: %.2f\n", TotalCashlessSum));
        sb.append( String.format("TotalCashSum:     %.2f\n", TotalCashSum));
        String result = sb.toString();
        return  result;
    }

    // Метод сериализации
    @Override
    public boolean serializeDocument() { //Подготовить массив байт к выдаче данных
        if (!super.serializeDocument()) // записываем DocHead
            return false;
        try {
            mBuf = ByteBuffer.allocate(SIZEOF_DOCTYPE_RETURN);
            mBuf.put(Content); // заголовок DocHead

            writeGTIN(Good);
            writeGoodsCount(Good.Count);
            putBigDecimalInHEXformat(TotalSum);

            putBigDecimalInHEXformat(TotalCashSum);

            putBigDecimalInHEXformat(TotalCashlessSum);

            // array() returns the whole backing array, so Length is always 62 even if fewer bytes
            // were put. Putting too many bytes throws BufferOverflowException and ends in false.
            Content = mBuf.array();
            Length = Content.length;

            return true;
        }
        catch (Exception e) {
            setErrorSerialize(e.getMessage(), this.getClass().getName());
            return false;
        }
    }

    @Override
    public boolean checkCorrect() {
        if(!super.checkCorrect()) return false;
        // A zero count passes; only a negative count fails, with error 16.
        if( 0 > Good.Count.signum() )  {
            setErrorCode(16, Good.Code, Good.Count);
            return false;
        }
        // Сумма оплат должна совпадать с общей суммой документа:
        BigDecimal check_sum_payments = TotalCashlessSum.add( TotalCashSum );
        // compareTo ignores scale: cash 5.00 plus cashless 7.0 gives 12.00, which equals a
        // TotalSum of 12. Cashless 6.00 would give 11.00 and fail with error 11.
        if(check_sum_payments.compareTo(TotalSum)!=0) {
            setErrorCode(11, TotalSum, check_sum_payments);
            return false;
        }
        return true;

    }

}
