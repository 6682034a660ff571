/*
 * Handles the version-2 cash document header the same way as version 1. The parent reads or writes
 * its part, then this class handles a header whose cashier field is 20 bytes instead of 16, and
 * subclasses continue in the shared mBuf afterwards. Validation matches version 1.
 */
package by.calrimex.skodocumens;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Базовые параметры кассовых документов Тип V2
 */

public class SkoDocumentCashV2Base extends SkoDocumentBaseItnrm {

    /**
     * This is 4 bytes more than the version-1 size, matching the wider cashier field. The buffer
     * is allocated at exactly this size and the whole array is taken, so Length is always 38 on
     * success.
     */
    protected static final int SIZE_OF_BASEPART_CASHV2 = 38;
    /**
     * Both fields start as empty strings rather than null. Until they are assigned, checkCorrect
     * fails with code 6 or 8, and serializeDocument can still call getBytes on the currency.
     */
    public String DocCurrency = "";
    public String Cashier = "";



    @Override
    public boolean deserializeContent(byte [] newContent){
        if (!super.deserializeContent(newContent))
            return false;
        try {
            // теперь поехали читать заголовок
            setContext("RnSkko");
            RnSkko = mBuf.getInt();
            setContext("Cashier");
            // The cashier field here is 20 bytes wide. Trailing spaces and NUL padding are removed
            // by trim.
            byte []b_cashier = new byte[20];
            mBuf.get(b_cashier);
            Cashier = new String(b_cashier, Charset.forName("Windows-1251"));
            Cashier = Cashier.trim();
            setContext("DocNumber");
            DocNumber = mBuf.getInt();
            setContext("DocDate");
            DocDate   = readDate();
            setContext("DocCurrency");
            byte []b_currency = new byte[3];
            mBuf.get(b_currency);
            DocCurrency = new String(b_currency);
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
        sb.append(String.format("Currency: [%s]\n", DocCurrency));
        sb.append(String.format("Cashier: [%s]\n", Cashier));
        // Unlike version 1, this does not print TotalSum.
        return sb.toString();
    }

    @Override
    public boolean serializeDocument() {
        if (!super.serializeDocument())
            return false;

        try {
            // теперь поехали писать заголовок
            mBuf = ByteBuffer.allocate(SIZE_OF_BASEPART_CASHV2);
            mBuf.put(Content);

            mBuf.putInt(RnSkko);

            putStringWithEncoding(Cashier, 20);

            mBuf.putInt(DocNumber);
            putDateTo6bytes(DocDate);
            mBuf.put(DocCurrency.getBytes());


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
        if ((DocCurrency == null) || (DocCurrency.isEmpty())) {
            setErrorCode(6, DocCurrency);
            return false;
        }
        if ((Cashier == null) || (Cashier.isEmpty())) {
            setErrorCode(8, Cashier);
            return false;
        }
        if (TotalSum.signum() < 0){
            setErrorCode(9, TotalSum);
            return false;
        }
        return true;
    }




}
