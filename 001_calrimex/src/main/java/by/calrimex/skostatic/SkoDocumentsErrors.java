/*
 * Holds the validation error codes for documents, each paired with a Russian message template, and
 * maps a code back to its template. GetErrorByCode returns the template unfilled, so the caller
 * must pass the values in the order the template's specifiers expect, usually through
 * String.format. Codes 1 to 21 cover individual fields, sums and goods items. Codes 100 to 102
 * cover general format and length errors. A code with no entry gets a finished fallback message
 * instead of a template.
 */
package by.calrimex.skostatic;

/**
 * Only static constants and one static lookup, so no instance of this class is needed.
 */
public class SkoDocumentsErrors {

    // Тип документа
    public static final int CODE_DOCTYPE_WRONG_TYPE = 1;
    /**
     * %d takes an integral argument; passing a double or a String to String.format here throws
     * IllegalFormatConversionException.
     */
    public static final String TXT_DOCTYPE_WRONG_TYPE = "Неверный код типа документа %d";

    // Номер документа
    public static final int CODE_DOCNUMBER_INVALID = 2;
    public static final String TXT_DOCNUMBER_INVALID = "Неверный номер документа %d";

    // РН СККО
    public static final int CODE_RNSKKO_INVALID =3;
    public static final String TXT_RNSKKO_INVALID = "Неверный РН СККО %d";

    // Дата
    public static final int CODE_DATE_INVALID_BEFORE = 4;
    /**
     * %s takes any object through its toString, so a date value of any type can be passed.
     */
    public static final String TXT_DATE_INVALID_BEFORE = "Дата документа слишком старая %s";

    public static final int CODE_DATE_INVALID_AFTER = 5;
    public static final String TXT_DATE_INVALID_AFTER = "Дата документа в будущем %s";

    // Код валюты
    public static final int CODE_CURRENCY_WRONG = 6;
    public static final String TXT_CURRENCY_WRONG = "Не указан код валюты %s";

    // Кассир
    public static final int CODE_CACHIER_WRONG = 8;
    public static final String TXT_CACHIER_WRONG = "Не указан кассир %s";

    // Сумма отрицательная
    public static final int CODE_TOTAL_SUM_NEGATIVE = 9;
    /**
     * %.2f needs a floating or BigDecimal value and rounds to two places, so -12.5 prints as
     * -12.50. The decimal separator follows the default locale, which gives -12,50 under a Russian
     * locale.
     */
    public static final String TXT_TOTAL_SUM_NEGATIVE = "Общая сумма отрицательна %.2f";

    // Неверный номер документа для аннулирования
    public static final int CODE_NO_ROLLBACK_WRONG = 10;
    public static final String TXT_NO_ROLLBACK_WRONG = "Неверный номер документа для аннулирования %d";

    // Итоговая сумма по сумме видов оплат
    public static final int CODE_TOTAL_SUM_NOT_OF_PAYMENTS = 11;
    /**
     * Arguments go in this order: the document total first, then the sum of payment kinds.
     */
    public static final String TXT_TOTAL_SUM_NOT_OF_PAYMENTS = "Итоговая сумма %.2f не соответствует сумме по видам оплат %.2f";

    // Итоговая сумма по сумме товаров
    public static final int CODE_TOTAL_SUM_NOT_OF_GOODS = 12;
    public static final String TXT_TOTAL_SUM_NOT_OF_GOODS = "Итоговая сумма %.2f не соответствует сумме товаров %.2f";

    // Сумма дисконта предчека превышает итоговый дисконт на чек
    public static final int CODE_GOODS_DISC_SUM_LESS = 13;
    public static final String TXT_GOODS_DISC_SUM_LESS = "Сумма дисконта предчека больше %.2f итогового дисконта на чек %.2f";

    public static final int CODE_GOODS_AND_TOTAL_SUM_MISM = 14;
    public static final String TXT_GOODS_AND_TOTAL_SUM_MISM = "Итоговая сумма товаров %.2f не соответствует фактической сумме предчека %.2f";

    // Сумма иными видами оплат
    public static final int CODE_OTHER_SUM_MISMATCH = 15;
    public static final String TXT_OTHER_SUM_MISMATCH = "Сумма иными видами оплат %.2f не согласуется с суммой оплаты безналичными %.2f";


    // Товарные позиции
    public static final int CODE_GOODS_COUNT_NEGATIVE = 16;
    /**
     * Takes two arguments: an integral goods position first, then a quantity shown to three
     * places, so 3 and -1.5 give position 3 with -1.500.
     */
    public static final String TXT_GOODS_COUNT_NEGATIVE = "Товар %d задано отрицательное количество %.3f";

    public static final int CODE_GOODS_DISCOUNT_SUM_MISMATCH = 17;
    public static final String TXT_GOODS_DISCOUNT_SUM_MISMATCH = "Сумма скидок по товарам больше %.2f итоговой скидки на чек %.2f";

    public static final int CODE_GOODS_SURCHARGE_SUM_MISMATCH = 18;
    public static final String TXT_GOODS_SURCHARGE_SUM_MISMATCH = "Сумма надбавок по товарам больше %.2f итоговой надбавки на чек %.2f";

    // Код товара GTIN-14 не указан или ошибочен

    public static final int CODE_GTIN14_REQUIRED = 19;
    public static final String TXT_GTIN14_REQUIRED = "Необходимо указание типа GTIN-14 либо ошибка в значении или типе кода товара %d";

    // Недопустимое сочетание кодов маркировки
    public static final int CODE_MARKTYPE_CONFLICT = 20;
    public static final String TXT_MARKTYPE_CONFLICT = "Недопустимое сочетание кодов маркировки и/или типов маркировки %d";

    // Скидка или надбавка не могут быть отрицательными
    public static final int CODE_DISC_SUBCH_NEGATIVE = 21;
    /**
     * Has no format specifiers, so String.format returns it unchanged and ignores any arguments
     * passed to it.
     */
    public static final String TXT_DISC_SUBCH_NEGATIVE = "Скидка или надбавка не могут быть отрицательными";

    public static final int CODE_COMMON_ERROR = 100;

    public static final String TXT_COMMON_ERROR = "Общая ошибка формата";

    // Общие ошибки
    public static final int CODE_LENGTH_MISMATCH = 101;
    /**
     * Takes three arguments: a label shown inside brackets, the actual length, then the expected
     * length.
     */
    public static final String TEXT_LENGTH_MISMATCH = "Неверный размер документа [%s]: %d (ожидается %d)";
    public static final int CODE_LEN_MISMATCH_WITH_GOODS_COUNT = 102;
    public static final String TEXT_LEN_MISMATCH_WITH_GOODS_COUNT = "Не соответствует длина документа и число товарных позиций [%s]: %d";

    // Получить текст ошибки по коду
    public static String GetErrorByCode(int error_code){
        // Each case label is a compile-time constant of this class, which is what lets the switch
        // use them. The cases are not in numeric order, but the order does not change the result.
        switch (error_code){
            case CODE_DOCTYPE_WRONG_TYPE:
                return TXT_DOCTYPE_WRONG_TYPE;
            case CODE_DOCNUMBER_INVALID:
                return TXT_DOCNUMBER_INVALID;
            case CODE_RNSKKO_INVALID:
                return TXT_RNSKKO_INVALID;
            case CODE_DATE_INVALID_AFTER:
                return TXT_DATE_INVALID_AFTER;
            case CODE_DATE_INVALID_BEFORE:
                return TXT_DATE_INVALID_BEFORE;
            case CODE_CURRENCY_WRONG:
                return TXT_CURRENCY_WRONG;
            case CODE_CACHIER_WRONG:
                return TXT_CACHIER_WRONG;
            case CODE_TOTAL_SUM_NEGATIVE:
                return TXT_TOTAL_SUM_NEGATIVE;
            case CODE_NO_ROLLBACK_WRONG:
                return TXT_NO_ROLLBACK_WRONG;
            case CODE_TOTAL_SUM_NOT_OF_PAYMENTS:
                return TXT_TOTAL_SUM_NOT_OF_PAYMENTS;
            case CODE_TOTAL_SUM_NOT_OF_GOODS:
                return TXT_TOTAL_SUM_NOT_OF_GOODS;
            case CODE_GOODS_DISC_SUM_LESS:
                return TXT_GOODS_DISC_SUM_LESS;
            case CODE_GOODS_AND_TOTAL_SUM_MISM:
                return TXT_GOODS_AND_TOTAL_SUM_MISM;
            case CODE_OTHER_SUM_MISMATCH:
                return TXT_OTHER_SUM_MISMATCH;
            case CODE_GOODS_COUNT_NEGATIVE:
                return TXT_GOODS_COUNT_NEGATIVE;
            case CODE_GOODS_DISCOUNT_SUM_MISMATCH:
                return TXT_GOODS_DISCOUNT_SUM_MISMATCH;
            case CODE_GOODS_SURCHARGE_SUM_MISMATCH:
                return TXT_GOODS_SURCHARGE_SUM_MISMATCH;
            case CODE_GTIN14_REQUIRED:
                return TXT_GTIN14_REQUIRED;
            case CODE_MARKTYPE_CONFLICT:
                return TXT_MARKTYPE_CONFLICT;
            case CODE_DISC_SUBCH_NEGATIVE:
                return TXT_DISC_SUBCH_NEGATIVE;
            case CODE_COMMON_ERROR:
                return TXT_COMMON_ERROR;
            case CODE_LENGTH_MISMATCH:
                return TEXT_LENGTH_MISMATCH;
            case CODE_LEN_MISMATCH_WITH_GOODS_COUNT:
                return TEXT_LEN_MISMATCH_WITH_GOODS_COUNT;
            default:
                // Only this branch formats its own text. Code 7, for example, comes back as the
                // finished string ending in 7, which contains no specifiers. A caller that formats
                // it again therefore gets the same text.
                return String.format("Неизвестный код ошибки %d", error_code);
        }
    }

}
