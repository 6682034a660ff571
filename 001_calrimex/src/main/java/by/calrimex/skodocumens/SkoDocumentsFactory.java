/*
 * Builds document objects of the right class, either from a binary image or from JSON. The binary
 * path checks a minimum length, picks a class from the first byte and lets that object parse the
 * whole array. The JSON path picks a class from a supplied type code and lets Jackson fill it.
 * Both return null on failure and leave a message that getLastError returns, holding the text of
 * the latest setError call.
 */
package by.calrimex.skodocumens;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.TimeZone;

public class SkoDocumentsFactory
{
    private String mLastError;
    public String getLastError(){ return mLastError;}

    /**
     * Only guards the first byte and the base parse against short input. Each document class then
     * checks its own exact length, for example 52 for a withdrawal.
     */
    private final int MIN_DOC_CONTENT_LEN = 50;

    /**
     * Formats and stores the message; nothing is thrown to the caller.
     */
    protected void setError(String format, Object... args)
    {
        mLastError = String.format(format, args);
    }

    //Разбираю по типу
    public SkoDocumentBase createSkoDocument(byte[] content)
    {
        // Cleared at the start, so a successful call leaves an empty error.
        mLastError = "";
        //Обязательно проверяем на минимальную длину, чтобы не бросать исключения
        if(content == null || content.length < MIN_DOC_CONTENT_LEN){
            setError("Ошибка разбора формата документа: слишком короткий");
            return null;
        }
        //Разбираем по типу документа
        byte docType = content[0];
        SkoDocumentBase doc = null;
        switch(docType)
        {
            // SkoDocumentRollback, SkoDocumentWithdrawal and SkoDocumentZReport set DocTypeNum to
            // the same codes as their cases here: 4, 2 and 20.
            case SkoDocumentsTypes.DOC_TYPE_CHECK:      doc = new SkoDocumentCheck();       break;
            case SkoDocumentsTypes.DOC_TYPE_DEPOSIT:    doc = new SkoDocumentDeposit();     break;
            case SkoDocumentsTypes.DOC_TYPE_WITHDRAWAL: doc = new SkoDocumentWithdrawal();  break;
            case SkoDocumentsTypes.DOC_TYPE_RETURN:     doc = new SkoDocumentReturn();      break;
            case SkoDocumentsTypes.DOC_TYPE_ROLLBACK:   doc = new SkoDocumentRollback();    break;
            // Мобильные версии
            case SkoDocumentsTypes.DOC_TYPE_MCHECK:     doc = new SkoDocumentMCheck();      break;
            case SkoDocumentsTypes.DOC_TYPE_MDEPOSIT:   doc = new SkoDocumentMDeposit();    break;
            case SkoDocumentsTypes.DOC_TYPE_MWITHDRAWAL:doc = new SkoDocumentMWithdrawal(); break;
            case SkoDocumentsTypes.DOC_TYPE_MRETURN:    doc = new SkoDocumentMReturn();     break;
            case SkoDocumentsTypes.DOC_TYPE_MROLLBACK:  doc = new SkoDocumentMRollback();   break;
            case SkoDocumentsTypes.DOC_TYPE_MZREPORT:   doc = new SkoDocumentMZReport();    break;
            case SkoDocumentsTypes.DOC_TYPE_MISSUINGCASH: doc = new SkoDocumentMIssuingCash(); break;

            case SkoDocumentsTypes.DOC_TYPE_ZREPORT:    doc = new SkoDocumentZReport();     break;

            ///Внутренние документы-типы (кастомные)
            case SkoDocumentsTypes.CUSTDOC_TYPE_EVENT:      doc = new CustNfDocumentEvent();      break;
            case SkoDocumentsTypes.CUSTDOC_TYPE_AUXCHECKDATA: doc = new CustNfDocumentAuxCheckData();      break;
            case SkoDocumentsTypes.CUSTDOC_TYPE_SHIFT_STATE: doc = new CustNfDocumentShiftState();      break;
        }
        // Any byte without a case, such as 5, ends here with the unknown-type message.
        if(doc == null){
            setError("Неизвестный тип документа: %d", docType);
            return null;
        }
        // The whole array, type byte included, is passed to the chosen document.
        boolean res = doc.deserializeContent(content);
        // On a parse failure the document's own message becomes the factory's error, and null is
        // returned.
        if(!res){
            //ошибка в классе документа
            setError(doc.getLastError());
            //TODO: осмысленное возвращение сообщения об ошибке
            return null;
        }
        return doc;
    }

    public SkoDocumentBase createSkoDocumentByJson(byte docTypeNum, byte[] json_content) {
        SkoDocumentBase doc = null;
        String json = new String(json_content);

        try {
            // A new mapper is made per call, with its timezone set to the JVM default. Date fields
            // annotated with the default zone marker, such as the Z report's shift date, are
            // therefore read in local time.
            ObjectMapper om = new ObjectMapper();
            om.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            om.setTimeZone(TimeZone.getDefault());
            // The JSON path has its own case list; any code without a case throws
            // IllegalStateException into the catch below.
            switch (docTypeNum) {
                case SkoDocumentsTypes.DOC_TYPE_CHECK:
                    doc = om.readValue(json_content, SkoDocumentCheck.class);
                    break;
                case SkoDocumentsTypes.DOC_TYPE_DEPOSIT:
                    doc = om.readValue(json_content, SkoDocumentDeposit.class);
                    break;
                case SkoDocumentsTypes.DOC_TYPE_WITHDRAWAL:
                    doc = om.readValue(json_content, SkoDocumentWithdrawal.class);
                    break;
                case SkoDocumentsTypes.DOC_TYPE_RETURN:
                    doc = om.readValue(json_content, SkoDocumentReturn.class);
                    break;
                case SkoDocumentsTypes.DOC_TYPE_ROLLBACK:
                    doc = om.readValue(json_content, SkoDocumentRollback.class);
                    break;
                case SkoDocumentsTypes.DOC_TYPE_MCHECK:
                    doc = om.readValue(json_content, SkoDocumentMCheck.class);
                    break;
                case SkoDocumentsTypes.DOC_TYPE_MDEPOSIT:
                    doc = om.readValue(json_content, SkoDocumentMDeposit.class);
                    break;
                case SkoDocumentsTypes.DOC_TYPE_MWITHDRAWAL:
                    doc = om.readValue(json_content, SkoDocumentMWithdrawal.class);
                    break;
                case SkoDocumentsTypes.DOC_TYPE_MRETURN:
                    doc = om.readValue(json_content, SkoDocumentMReturn.class);
                    break;
                case SkoDocumentsTypes.DOC_TYPE_MROLLBACK:
                    doc = om.readValue(json_content, SkoDocumentMRollback.class);
                    break;

                case SkoDocumentsTypes.DOC_TYPE_MZREPORT:
                    doc = om.readValue(json_content, SkoDocumentMZReport.class);
                    break;
                case SkoDocumentsTypes.DOC_TYPE_MISSUINGCASH:
                    doc = om.readValue(json_content, SkoDocumentMIssuingCash.class);
                    break;


                case SkoDocumentsTypes.DOC_TYPE_ZREPORT:
                    doc = om.readValue(json_content, SkoDocumentZReport.class);
                    break;

                case SkoDocumentsTypes.CUSTDOC_TYPE_EVENT:
                    doc = om.readValue(json_content, CustNfDocumentEvent.class);
                    break;
                case SkoDocumentsTypes.CUSTDOC_TYPE_AUXCHECKDATA:
                    doc = om.readValue(json_content, CustNfDocumentAuxCheckData.class);
                    break;

                default:
                    throw new IllegalStateException("Unexpected value: " + docTypeNum);
            }
        }catch(Exception e){
            // When readValue throws, doc has not been assigned yet, so the message carries the
            // numeric code.
            String s = (doc == null)? Byte.toString(docTypeNum) :doc.DocType;
            setError("Error parse %s %s", s, e.getMessage());
            return null;
        }

        // Reached when the JSON is the literal null, for which Jackson returns null instead of
        // throwing.
        if(doc == null){
            setError("Неизвестный код типа документа: %d", docTypeNum);
            return null;
        }
        return doc;
    }
}
