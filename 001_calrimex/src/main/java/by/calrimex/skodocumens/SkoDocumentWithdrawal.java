/*
 * Models a cash withdrawal document whose type-specific part is only the total sum. Parsing runs
 * the cash base parse, demands an exact 52-byte length and reads the sum. Serializing appends the
 * sum to the base header inside a 52-byte buffer.
 */
package by.calrimex.skodocumens;

import java.nio.ByteBuffer;

public class SkoDocumentWithdrawal extends SkoDocumentCashV1Base
{
    private static final int SIZEOF_DOCTYPE_WITHDRAWAL = 52;

    public SkoDocumentWithdrawal()
    {
        // Matches SkoDocumentsTypes.DOC_TYPE_WITHDRAWAL, the code the factory switches on.
        DocTypeNum = 2;
        DocType = "Withdrawal";
    }

    @Override
    public boolean deserializeContent(byte[] newContent) {
        if(!super.deserializeContent(newContent)){
            return false;
        }
        if (Length != SIZEOF_DOCTYPE_WITHDRAWAL) {
            setErrorCode(101, DocType, Length, SIZEOF_DOCTYPE_WITHDRAWAL);
            return false;
        }
        try{
            setContext("TotalSum"); TotalSum = readBigDecimalValue();
        }catch (Exception e){
            setErrorDeserialize(e.getMessage(), this.getClass().getName());
            return false;
        }
        return true;
    }

    @Override
    public boolean serializeDocument() {
        if(!super.serializeDocument()){
            return false;
        }
        try {
            mBuf = ByteBuffer.allocate(SIZEOF_DOCTYPE_WITHDRAWAL);
            mBuf.put(Content);
            putBigDecimalInHEXformat(TotalSum);
            // The whole backing array is kept, so Content is always 52 bytes even if the header
            // and sum fill less. Unused tail bytes stay zero.
            Content = mBuf.array();
            Length = Content.length;
        }catch(Exception e){
            setErrorSerialize(e.getMessage(), this.getClass().getName());
            return false;
        }

        return true;
    }
}
