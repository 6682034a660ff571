package by.peltelin.fiscal.hidapi.token;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads the registration data from the extensions of the token certificate. Each is a BMPString
 * under 1.3.6.1.4.1.12656.106.201, the arc that also holds the operator's code, UNP and name
 * (.5, .9, .10). A token counts as registered once its certificate names a device id.
 */
public class HidFiscalTokenInfo implements IHidFiscalTokenInfo {

	public static final String ORGANIZATION_NAME_OID = "1.3.6.1.4.1.12656.106.201.1";
	public static final String UNP_OID = "1.3.6.1.4.1.12656.106.201.2";
	public static final String DEVICE_ID_OID = "1.3.6.1.4.1.12656.106.201.3";

	private final String organizationName;
	private final String unp;
	private final String deviceId;

	private HidFiscalTokenInfo(String organizationName, String unp, String deviceId) {
		this.organizationName = organizationName;
		this.unp = unp;
		this.deviceId = deviceId;
	}

	/**
	 * @param certificate DER of the token certificate
	 */
	public static HidFiscalTokenInfo createFrom(byte[] certificate) throws IOException {
		X509Certificate cert;
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certificate));
		} catch (CertificateException e) {
			throw new IOException("Can't read token certificate", e);
		}
		return new HidFiscalTokenInfo(readString(cert, ORGANIZATION_NAME_OID),
				readString(cert, UNP_OID),
				readString(cert, DEVICE_ID_OID));
	}

	/**
	 * Null when the certificate has no such extension.
	 */
	private static String readString(X509Certificate cert, String oid) throws IOException {
		byte[] extension = cert.getExtensionValue(oid);
		if (extension == null) {
			return null;
		}
		ASN1Primitive value = ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(extension).getOctets());
		if (!(value instanceof ASN1String)) {
			throw new IOException("Extension " + oid + " is not a string");
		}
		return ((ASN1String) value).getString();
	}

	@Override
	public String getOrganizationName() {
		return organizationName;
	}

	@Override
	public String getUnp() {
		return unp;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public boolean isRegistered() {
		return deviceId != null && !deviceId.isEmpty();
	}

}
