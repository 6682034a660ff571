/*
 * Codes for the first byte of a binary document, which SkoDocumentsFactory switches on to choose
 * the class. Base types use 0–4, mobile variants 10–16, the Z report 20, and custom documents
 * negative codes.
 */
package by.calrimex.skodocumens;

public class SkoDocumentsTypes
{
    public static final byte DOC_TYPE_CHECK   =  0;
    public static final byte DOC_TYPE_DEPOSIT  =   1;
    public static final byte DOC_TYPE_WITHDRAWAL   =   2;
    public static final byte DOC_TYPE_RETURN   =   3;
    public static final byte DOC_TYPE_ROLLBACK     =   4;

    /**
     * Each value must stay distinct, because the factory uses them as switch case labels, and
     * duplicate labels do not compile.
     */
    public static final byte DOC_TYPE_ZREPORT  =  20;

    public static final byte DOC_TYPE_MCHECK  =  10;
    public static final byte DOC_TYPE_MDEPOSIT  =  11;
    public static final byte DOC_TYPE_MWITHDRAWAL  =  12;
    public static final byte DOC_TYPE_MRETURN  =  13;
    public static final byte DOC_TYPE_MROLLBACK  =  14;
    public static final byte DOC_TYPE_MISSUINGCASH  =  16;
    public static final byte DOC_TYPE_MZREPORT = 15;

    //Типы внутренних документов (кастомные)
    public static final byte CUSTDOC_TYPE_EVENT = -16;
    public static final byte CUSTDOC_TYPE_AUXCHECKDATA = -15;
    public static final byte CUSTDOC_TYPE_MOBILE_SHIFT_STATE = -14;
    public static final byte CUSTDOC_TYPE_SHIFT_STATE = -13;
}
