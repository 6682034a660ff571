/*
 * Builds the two authentication header values for v2 API requests: the serial number as given, and
 * a lowercase hex MD5 digest of the serial, the JSON body and the cashbox number, concatenated in
 * that order.
 */
package by.calrimex.titanpossdklib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AuthApiV2Data {
	public String Header1 = "";
	public String Header2 = "";

	public static final String HEADER1_NAME = "Client";
	public static final String HEADER2_NAME = "Secret";

	public static AuthApiV2Data generateFrom(String jsonContent, String serial, long cashbox_number) {
		AuthApiV2Data res = new AuthApiV2Data();
		res.Header1 = serial;

		// calc header2
		String data = serial + jsonContent + String.valueOf(cashbox_number);

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] md5Bytes = md.digest(data.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5Bytes)
				sb.append(String.format("%02x", b));
			res.Header2 = sb.toString();
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when the digest step throws, so callers get null instead of an object.
		return null;
	}
}
