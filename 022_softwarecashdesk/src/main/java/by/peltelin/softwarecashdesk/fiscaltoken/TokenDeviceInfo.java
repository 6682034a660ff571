package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Describes a device listed by FiscalTokenManager.getDeviceInfoList and passed back to open it.
 * The PIN and PUK getters return lengths as int, not the codes themselves.
 */
public interface TokenDeviceInfo {

    /**
     * @return Наименование продукта
     */
    String getDeviceName();

    /**
     * @return label, заданный на токене
     */
    String getDeviceLabel();

    /**
     * @return Компания - произвоитель
     */
    String getManufacturerName();

    /**
     * @return Серийный номер
     */
    String getSerialNumber();

    /**
     * @return Версия прошивки устройства в виде строки
     */
    String getVersion();

    /**
     * @return Установленный производителем ПИН код
     */
    int getPinCodeLength();

    /**
     * @return  Установленный производителем ПУК код
     */
    int getPukCodeLength();

    /**
     * @return Макимальная длина ПИН-кода
     */
    int getPinCodeMaxLength();

    /**
     * @return Макимальная длина ПУК-кода
     */
    int getPukCodeMaxLength();

    /**
     * Тип токена
     * @return Один из трех возможных вариантов: E, M, MP
     */
    String getType();

    /**
     * @return Длина документа
     */
    int getDocumentMaxLength();
}
