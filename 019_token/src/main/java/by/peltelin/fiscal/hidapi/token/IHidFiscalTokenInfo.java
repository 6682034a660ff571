package by.peltelin.fiscal.hidapi.token;

/**
 * Registration data of the token, as its certificate states it.
 */
public interface IHidFiscalTokenInfo {

	String getOrganizationName();

	String getUnp();

	String getDeviceId();

	boolean isRegistered();

}
