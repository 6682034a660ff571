/*
 * Handles the withdrawal document, type 12, whose own part after the shared cash fields is just
 * TotalSum. Each method extends the base step and returns false if that step or its own work
 * fails.
 */
package by.calrimex.skodocumens;

import java.nio.ByteBuffer;

public class SkoDocumentMWithdrawal extends SkoDocumentCashV2Base {
/**
 Снятие средств. "MWithdrawal" (12)
 */
    private static final int SIZEOF_DOCTYPE_MWITHDRAWAL = 56;
    public SkoDocumentMWithdrawal() {
        super();
        DocTypeNum=12;
        DocType="MWithdrawal";
    }

    @Override
    public boolean deserializeContent(byte[] newContent)
    {
        if (!super.deserializeContent(newContent))
            return false;

        // Accepts a length of 56 or 58; for any other length the error names 56 as expected, and
        // TotalSum is not read.
        if((Length!=SIZEOF_DOCTYPE_MWITHDRAWAL)&&((Length!=SIZEOF_DOCTYPE_MWITHDRAWAL+2)))
        {
            setErrorCode(101,DocType,Length,SIZEOF_DOCTYPE_MWITHDRAWAL);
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
            // Fixed at 56 bytes: base Content plus the sum must fit, or put throws and the catch
            // records a serialize error; unwritten tail bytes stay zero and are kept by array().
            mBuf = ByteBuffer.allocate(SIZEOF_DOCTYPE_MWITHDRAWAL);
            mBuf.put(Content);
            putBigDecimalInHEXformat(TotalSum);
            Content=mBuf.array();
            Length=Content.length;
        } catch ( Exception e ) {
            setErrorSerialize(e.getMessage(), this.getClass().getName());
            return false;
        }
        return true;
    }
}
