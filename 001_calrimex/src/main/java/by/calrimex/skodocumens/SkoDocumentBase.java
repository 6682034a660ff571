/*
 * Base document carrying the date, type number and raw bytes, with a byte round trip through the
 * ByteBuffer mBuf and a JSON view through Jackson. deserializeContent and serializeDocument both
 * rebuild mBuf and reset the error state first. On failure they record a message holding mBuf's
 * position and limit, the class name and mContext. Content and Length follow the last buffer read
 * or written, and callers read errors back through getLastError and getLastErrorCode.
 */
package by.calrimex.skodocumens;

import by.calrimex.skostatic.SkoDocumentsErrors;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SkoDocumentBase {
    public static final String STR_DT_PATTERN = "yyyy-MM-dd\'T\'HH:mm:ss";

    /**
     * "##default" leaves the zone to the mapper, which convertToJson sets to the JVM default zone,
     * the same zone dateToString uses.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = STR_DT_PATTERN, timezone = "##default")
    public Date DocDate;

    @JsonIgnore
    public byte DocTypeNum;
    @JsonIgnore
    public String DocType;

    @JsonIgnore
    public int Length;

    @JsonIgnore
    public byte[] Content;

    /**
     * Name of the field being read or written, which is shown in serialization error messages;
     * clearError, setErrorText and setErrorCode reset it.
     */
    private String mContext;

    protected void setContext(String context) {
        mContext = context;
    }

    protected ByteBuffer mBuf;

    @JsonIgnore
    public String getLastError() {
        return mLastError;
    }

    private String mLastError;

    @JsonIgnore
    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    private int mLastErrorCode;

    public SkoDocumentBase() {
        DocDate = new Date();
        DocType = "";
        Length = 0;
        Content = new byte[0];
        mLastError = "";
        mLastErrorCode = 0;
        mContext = "";
        // A zero-capacity buffer lets the error formatters call position and limit before any data
        // has been processed.
        mBuf = ByteBuffer.allocate(0);
    }

    //Extract data from member Content
    public boolean deserializeContent(byte[] newContent) {
        clearError();
        try {
            Content = newContent;
            Length = Content.length;
            //MEMORY ALLOCATION
            mBuf = ByteBuffer.allocate(Length);
            mBuf.put(Content);
            //SET PTR TO 0!
            mBuf.rewind();
            //DOCTYPE IS DEFINED
            setContext("DocTypeNum");
            DocTypeNum = mBuf.get();
            return true;
        } catch (Exception e) {
            setErrorDeserialize(e.getMessage(), this.getClass().getName());
            return false;
        }
    }

    public String convertToText() {
        return "";
    }

    //Fill member Content with data
    public boolean serializeDocument() {
        clearError();
        Length = 0;
        try {
            mBuf = ByteBuffer.allocate(1);
            mBuf.put(DocTypeNum);
            Content = mBuf.array();
            Length = Content.length;
            return true;
        } catch (Exception e) {
            setErrorSerialize(e.getMessage(), this.getClass().getName());
            return false;
        }
    }

    @Override
    public String toString() {
        return String.format("%s (%d) Len:%d Date: %s", DocType, DocTypeNum, Length, dateToString(DocDate));
    }

    /**
     * Builds a new indented mapper on each call and leaves out fields marked JsonIgnore. Any
     * failure returns null instead of throwing.
     */
    public String convertToJson() {
        try {
            ObjectMapper om = new ObjectMapper();
            om.setTimeZone(TimeZone.getDefault());
            om.enable(SerializationFeature.INDENT_OUTPUT);
            String s = om.writeValueAsString(this);
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    // Обертка для проверки корректности заполнения всех полей конкретного документа
    public boolean checkCorrect() {
        return true;
    }

    protected void setErrorDeserialize(String message, String cls) {
        mLastError = String.format("Deserialization error at pos %d of %d cls: [%s] ctxt: [%s]  %s",
                mBuf.position(),
                mBuf.limit(),
                cls,
                mContext,
                message);
    }

    protected void setErrorSerialize(String message, String cls) {
        mLastError = String.format("Serialization error at pos %d of %d cls: [%s] ctxt: [%s]  %s",
                mBuf.position(),
                mBuf.limit(),
                cls,
                mContext,
                message);
    }

    protected void clearError() {
        mLastErrorCode = 0;
        mLastError = "";
        mContext = "";
    }

    /**
     * The code is 100 for any non-empty text and 0 for empty text. A format mismatch in args
     * propagates from here, while setErrorCode catches it.
     */
    protected void setErrorText(String error_text, Object... args) {
        mLastErrorCode = error_text.isEmpty() ? 0 : 100;
        mLastError = String.format(error_text, args);
        mContext = "";
    }

    /**
     * Looks up the template by number in SkoDocumentsErrors. If formatting fails, the exception
     * message becomes the text, so the code is still recorded.
     */
    protected void setErrorCode(int error_code, Object... args) {
        mLastErrorCode = error_code;
        String error_text = SkoDocumentsErrors.GetErrorByCode(error_code);
        try {
            mLastError = String.format(error_text, args);
        } catch (Exception e) {
            mLastError = e.getMessage();
        }
        mContext = "";
    }

    /**
     * Uses a new SimpleDateFormat on each call, in the JVM default zone; a null date prints as
     * "null".
     */
    protected String dateToString(Date d) {
        if (d == null) {
            return "null";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(STR_DT_PATTERN);
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(d);
        }
    }

}
