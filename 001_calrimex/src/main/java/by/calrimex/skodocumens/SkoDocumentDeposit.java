/*
 * Represents a cash deposit order: the version-1 header followed by a single TotalSum value. Both
 * reading and writing enforce a fixed total length of 52 bytes. It adds no checks of its own, so
 * checkCorrect is the version-1 header validation.
 */
package by.calrimex.skodocumens;

import java.nio.ByteBuffer;

/**
 * Документ Приходный кассовый ордер
 * TCashDoc = packed record(TBaseDoc)
 * TotalSum: TEnhExtended;
 */

public class SkoDocumentDeposit extends SkoDocumentCashV1Base {
    private static final int SIZEOF_DOCTYPE_DEPOSIT = 52;
    public SkoDocumentDeposit(){
        DocType = "Deposit";
        DocTypeNum = 1;
    }

    @Override
    public boolean deserializeContent(byte [] newContent){
        if (!super.deserializeContent(newContent))
            return false;
        // Unlike a check, the length must match exactly. Any longer or shorter content is rejected
        // with code 101 before TotalSum is read.
        if (Length != SIZEOF_DOCTYPE_DEPOSIT){
            setErrorCode(101, DocType, Length, SIZEOF_DOCTYPE_DEPOSIT);
            return false;
        }
        try {
            setContext("TotalSum");
            TotalSum = readBigDecimalValue();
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
            // теперь поехали писать TotalSum
            mBuf = ByteBuffer.allocate(SIZEOF_DOCTYPE_DEPOSIT);
            mBuf.put(Content);
            putBigDecimalInHEXformat(TotalSum);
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

}
