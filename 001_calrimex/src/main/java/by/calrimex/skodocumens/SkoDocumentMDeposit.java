/*
 * Handles the deposit document, type 11, whose own part after the shared cash fields is just
 * TotalSum. Each method runs the base step first and returns false at once if it fails.
 */
package by.calrimex.skodocumens;

import java.nio.ByteBuffer;

public class SkoDocumentMDeposit extends SkoDocumentCashV2Base {

/**
 Пополнение. "MDeposit" (11)
 */
    private static final int SIZEOF_DOCTYPE_MDEPOSIT = 56;
    public SkoDocumentMDeposit() {
        super();
        DocType="MDeposit";
        DocTypeNum=11;
    }

    @Override
    public boolean deserializeContent(byte[] newContent)
    {
        if (!super.deserializeContent(newContent))
            return false;

        // Length, as left by the base step, must be exactly 56; unlike the issuing and withdrawal
        // types, 58 is not accepted.
        if(Length!=SIZEOF_DOCTYPE_MDEPOSIT)
        {
            setErrorCode(101,DocType,Length,SIZEOF_DOCTYPE_MDEPOSIT);
            return false;
        }
        try
        {
            setContext("TotalSum");
            TotalSum = readBigDecimalValue();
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

        sb.append(String.format("TotalSum: %.2f\n",TotalSum));

        return sb.toString();
    }

    @Override
    public boolean serializeDocument()
    {
        if (!super.serializeDocument())
            return false;
        try
        {
            mBuf = ByteBuffer.allocate(SIZEOF_DOCTYPE_MDEPOSIT);
            mBuf.put(Content);
            putBigDecimalInHEXformat(TotalSum);
            // allocate zero-fills the 56-byte buffer, so array() yields all 56 bytes even if fewer
            // were written; anything beyond 56 overflows and lands in the catch.
            Content=mBuf.array();
            Length=Content.length;
        } catch ( Exception e ) {
            setErrorSerialize(e.getMessage(), this.getClass().getName());
            return false;
        }
        return true;
    }
}
