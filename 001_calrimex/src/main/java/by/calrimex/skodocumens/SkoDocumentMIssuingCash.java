/*
 * Handles the cash-issuing document, type 16, whose own part after the shared cash fields is just
 * TotalSum. Reading, printing and writing each build on the base step and give up with false when
 * it fails.
 */
package by.calrimex.skodocumens;

import java.nio.ByteBuffer;

public class SkoDocumentMIssuingCash extends SkoDocumentCashV2Base {

/**
 Выдача средств. "MIssuingCash" (16)
 */
    private static final int SIZEOF_DOCTYPE_MISSUINGCASH = 56;
    public SkoDocumentMIssuingCash() {
        super();
        DocTypeNum=16;
        DocType="MIssuingCash";
    }

    @Override
    public boolean deserializeContent(byte[] newContent)
    {
        if (!super.deserializeContent(newContent))
            return false;

        // Two lengths pass: 56, and 58 (56 + 2). The error still reports 56 as the expected size,
        // and serialization always produces 56.
        if((Length!=SIZEOF_DOCTYPE_MISSUINGCASH)&&((Length!=SIZEOF_DOCTYPE_MISSUINGCASH+2)))
        {
            setErrorCode(101,DocType,Length,SIZEOF_DOCTYPE_MISSUINGCASH);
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

        // %.2f rounds TotalSum half-up to two places and uses the default locale's decimal
        // separator; a null TotalSum prints as "null".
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
            mBuf = ByteBuffer.allocate(SIZEOF_DOCTYPE_MISSUINGCASH);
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
