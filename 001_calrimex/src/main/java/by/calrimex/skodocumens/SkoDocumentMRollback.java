/*
 * Handles the rollback document, type 14, which names the number of the operation being cancelled,
 * lists goods by mark data only, and ends with TotalSum and 12 fill bytes. Reading stops the goods
 * loop when only the room for those trailing bytes is left, and writing emits the same layout.
 * checkCorrect rejects a negative operation number and any line with a bad mark type, a bad
 * GTIN-14 or a negative count.
 */
package by.calrimex.skodocumens;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SkoDocumentMRollback extends SkoDocumentCashV2Base {

    public ArrayList<MGoodsRec> Goods = new ArrayList<>();
    public int DocNoRollback;          // Порядковый номер отменяемой операции

    private static final int SIZEOF_DOCTYPE_MROLLBACK = 42;
    public SkoDocumentMRollback() {
        super();
        DocTypeNum=14;
        DocType="MRollback";
    }

    @Override
    public boolean deserializeContent(byte[] newContent)
    {
        if (!super.deserializeContent(newContent))
            return false;

        // Only a minimum of 42, since the number of goods lines varies.
        if(Length<SIZEOF_DOCTYPE_MROLLBACK)
        {
            setErrorCode(101,DocType,Length,SIZEOF_DOCTYPE_MROLLBACK);
            return false;
        }

        try {
            setContext("DocNoRollback");
            DocNoRollback = mBuf.getInt();
            Goods = new ArrayList<>();
            // товарные строки идут до итоговой суммы и заполнения в конце документа
            for(int g_idx=0;mBuf.remaining()>18;g_idx++)
            {
                // Lines are read while more than 18 bytes remain, the room left for TotalSum and
                // the 12 fill bytes; each line carries mark data only, with no section, count or
                // sum.
                MGoodsRec g = new MGoodsRec();
                setContext(String.format("Goods_%d_mark",g_idx));
                g.getMarkInformation(mBuf,false,g_idx);
                Goods.add(g);
            }

            setContext("TotalSum");
            // The 12 fill bytes after TotalSum are left unread at the end of the content.
            TotalSum = readBigDecimalValue();
        }
        catch ( Exception e ) {
            setErrorDeserialize(e.getMessage(), this.getClass().getName());
            return false;
        }

        return true;
    }

    @Override
    public boolean serializeDocument()
    {
        if (!super.serializeDocument())
            return false;
        try
        {
            mBuf = ByteBuffer.allocate(300000);
            mBuf.put(Content);
            // Written in the reading order: operation number, marks, TotalSum, then 12 zero bytes.
            mBuf.putInt(DocNoRollback);
            for(MGoodsRec g : Goods)
                g.putMarkInformation(mBuf,false);

            putBigDecimalInHEXformat(TotalSum);			// TotalSum

            // 12 байт заполнения
            mBuf.put(new byte[12]);

            // flip and copy keep only the written bytes, so Length is the real size and not
            // 300000.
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
    public  String convertToText()
    {
        String super_text = super.convertToText();
        StringBuilder sb = new StringBuilder(super_text);

        sb.append(String.format("DocNoRollback: #%d\n",DocNoRollback));
        sb.append("----------------------\n");
        sb.append(String.format("Goods count: %d\n\n",Goods.size()));
        for(int idx=0; idx<Goods.size();idx++)
        {
            MGoodsRec g = Goods.get(idx);

            sb.append(String.format("Goods #%2d: %s\n\n",idx,g.convertToText()));
        }
        sb.append("----------------------\n");
        sb.append(String.format("TotalSum: %.2f\n",TotalSum));

        return sb.toString();
    }

    @Override
    public boolean checkCorrect()
    {
        if(!super.checkCorrect())
            return false;

        // Zero passes; only negative numbers are rejected, with code 10.
        if(DocNoRollback<0)
        {	// Поле номера не может быть отрицательным.
            setErrorCode(10,DocNoRollback);
            return false;
        }

        // Checks stop at the first failing line, so only one error code is reported even if
        // several lines are bad.
        for (MGoodsRec g: Goods)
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
        }

        return true;
    }
}
