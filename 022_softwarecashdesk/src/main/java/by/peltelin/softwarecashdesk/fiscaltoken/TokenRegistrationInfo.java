package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Регистрационные данные токена из его сертификата.
 */
public class TokenRegistrationInfo {
    private final String organizationName;
    private final String unp;
    private final String deviceId;
    private final boolean registered;
    private final byte[] certificate;

    public TokenRegistrationInfo(String organizationName, String unp, String deviceId, boolean registered, byte[] certificate) {
        this.organizationName = organizationName;
        this.unp = unp;
        this.deviceId = deviceId;
        this.registered = registered;
        this.certificate = certificate;
    }

    /**
     * @return наименование организации
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * @return УНП организации
     */
    public String getUnp() {
        return unp;
    }

    /**
     * @return регистрационный номер кассы
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return true, если токен зарегистрирован
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * @return сертификат токена в DER
     */
    public byte[] getCertificate() {
        return certificate;
    }
}
