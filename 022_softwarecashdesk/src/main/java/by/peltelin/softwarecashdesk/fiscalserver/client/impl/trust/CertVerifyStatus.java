/*
 * Status codes for certificate checks: zero means success and negative values mean failures.
 * convertVerifyStatusToString gives the Russian user message for each code. AvClientTrustManager
 * puts both the code and the message into the CertValidityException it throws.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

public class CertVerifyStatus {
    public static final int OK = 0;
    public static final int FAILED_TO_ABORT = -1;
    public static final int NO_TRUSTED_ROOT = -2;
    public static final int EXPIRED = -3;
    public static final int NOT_YET_VALID = -4;
    public static final int UNABLE_TO_PARSE = -5;
    public static final int INCORRECT_KEY_USAGE = -6;
    public static final int CRL_NOT_FOUND = -7;
    public static final int CRL_INVALID = -8;
    public static final int REVOKED = -9;

    /**
     * OK maps to an empty message; any code outside 0 to -9 falls to the generic unknown-error
     * text.
     */
    public static String convertVerifyStatusToString(int result) {
        switch (result) {
            case OK:
                return "";
            case FAILED_TO_ABORT:
                return "Фатальная ошибка проверки сертификата";
            case NO_TRUSTED_ROOT:
                return "Невозможно построить удостоверяющую сертификат цепочку";
            case EXPIRED:
                return "Срок действия сертификата уже истёк";
            case NOT_YET_VALID:
                return "Срок действия сертификата ещё не наступил";
            case UNABLE_TO_PARSE:
                return "Невозможно разобрать сертификат";
            case INCORRECT_KEY_USAGE:
                return "Неверные атрибуты сертификата";
            case CRL_NOT_FOUND:
                return "Отсутствует информация об отзыве сертификата";
            case CRL_INVALID:
                return "Срок действия СОС недействителен";
            case REVOKED:
                return "Сертификат отозван";
            default:
                return "Неизвестная ошибка";
        }
    }
}
