/*
 * Models a cash rollback document that cancels an earlier one. It extends the cash base parse with
 * the number of the cancelled document and the total, and writes both back into a fixed 56-byte
 * image. It also prints that number as text and rejects negative numbers. Each override runs the
 * base step first and stops if it fails, so the base header is handled before these fields.
 */
package by.calrimex.skodocumens;

import java.nio.ByteBuffer;

public class SkoDocumentRollback extends SkoDocumentCashV1Base
{
    private static final int SIZEOF_DOCTYPE_ROLLBACK = 56;

    //Номер документа, на основании которого производится отмена
    public int DocNoRollback;

    public SkoDocumentRollback()
    {
        // Must equal SkoDocumentsTypes.DOC_TYPE_ROLLBACK, the first-byte code the factory
        // dispatches on.
        DocTypeNum = 4;
        DocType = "Rollback";
    }

    @Override
    public boolean deserializeContent(byte[] newContent) {
        if(!super.deserializeContent(newContent)){
            return false;
        }
        // Exact size check. The tail is 4 bytes longer than a withdrawal's 52, which is the
        // DocNoRollback int read below.
        if(Length != SIZEOF_DOCTYPE_ROLLBACK){
            setErrorCode(101, DocType, Length, SIZEOF_DOCTYPE_ROLLBACK);
            return false;
        }
        // Парсим
        try{
            setContext("DocNoRollback"); DocNoRollback = mBuf.getInt();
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
        try{
            // A fresh ByteBuffer is zero-filled and big-endian. If the header plus this tail
            // exceeds 56 bytes, a put throws and the catch reports it; on success Length ends at
            // 56 because the whole backing array is kept.
            mBuf = ByteBuffer.allocate(SIZEOF_DOCTYPE_ROLLBACK);
            mBuf.put(Content);
            mBuf.putInt(DocNoRollback);
            putBigDecimalInHEXformat(TotalSum);
            Content = mBuf.array();
            Length = Content.length;
        }catch(Exception e){
            setErrorSerialize(e.getMessage(), this.getClass().getName());
            return false;
        }

        return true;
    }

    @Override
    public String convertToText(){
        String super_text = super.convertToText();

        StringBuilder sb = new StringBuilder(super_text);
        sb.append(String.format("DocNoRollback: #%d\n", DocNoRollback));

        return sb.toString();
    }

    @Override
    public boolean checkCorrect() {
        if(!super.checkCorrect()) { return false; }
        // Zero is allowed; only a negative number fails, with error code 10.
        if(DocNoRollback < 0) {setErrorCode(10, DocNoRollback); return false;}
        return true;
    }
}
