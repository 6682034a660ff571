/*
 * Fetches one fiscal document from the server by number and allowed type codes and turns it into a
 * parsed document with its unique code and auxiliary check data. setContext supplies the client,
 * serial and cashbox number that downloadDocument uses to build and sign the JSON request the same
 * way as the block-state check. The base64 source field of the reply is decoded and handed to
 * SkoDocumentsFactory. A caught failure, or a call made while another download is running, returns
 * null.
 */
package by.calrimex.titanpossdklib;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.calrimex.skodocumens.SkoDocumentBaseItnrm;
import by.calrimex.skodocumens.SkoDocumentsFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentLoader {
	private static final Logger logger = LoggerFactory.getLogger(DocumentLoader.class);
	private static final String API_PATH = "/api/v2/report/cashdocument";
	private FiscalClient mClient;
	/**
	 * Static, so only one download runs at a time across every DocumentLoader instance; a
	 * concurrent call returns null instead of waiting.
	 */
	private static boolean mBusy = false;
	private final ObjectMapper mOm = new ObjectMapper();
	private long mRnSkko;
	private String mSerial;

	/**
	 * Serialised by mOm into the request body, so these field names are the JSON keys that are
	 * sent and hashed.
	 */
	private class DocumentRequestParams {
		public String serial;
		public long doc_number;
		public int[] types;
	}

	public void setContext(FiscalClient client, String skoSerial, long rnskko) {
		mClient = client;
		mRnSkko = rnskko;
		mSerial = skoSerial;
	}

	public WebResults.SkoDocumentBaseItnrmExtended downloadDocument(long docNumber, int[] docTypesNum) {
		logger.debug("downloadDocument {} {}", docNumber, docTypesNum);
		if (mBusy) {
			logger.debug("downloadDocument Busy - exit");
			return null;
		} else {
			mBusy = true;
		}
		WebResults.SkoDocumentBaseItnrmExtended doce = null;
		try {
			DocumentRequestParams params = new DocumentRequestParams();
			params.doc_number = docNumber;
			params.serial = mSerial;
			params.types = docTypesNum;

			String content = mOm.writeValueAsString(params);
			// get auth datas
			AuthApiV2Data aud = AuthApiV2Data.generateFrom(content, mSerial, mRnSkko);

			HttpRequestBody body = new HttpRequestBody("application/json", content.getBytes("UTF8"));
			HttpRequest request = new HttpRequest.Builder().url(API_PATH).post(body)
					.addHeader("Accept", "application/json").addHeader(AuthApiV2Data.HEADER1_NAME, aud.Header1)
					.addHeader(AuthApiV2Data.HEADER2_NAME, aud.Header2).build();
			HttpResponse response = mClient.execute(request);

			if (response.getCode() != 200) {
				throw new Exception(String.format("%d %s", response.getCode(), response.getMessage()));
			}

			byte[] json_content = response.getBody();
			JsonNode jsonNode = mOm.readTree(json_content);

			// When source is absent, get returns null and this call throws, which the catch turns
			// into a null result.
			String b64_source = jsonNode.get("source").asText();
			if (b64_source == null || b64_source.isEmpty()) {
				throw new Exception("Source of document is empty");
			}
			byte[] doc_bin = Base64.getDecoder().decode(b64_source);
			SkoDocumentsFactory skoDocumentsFactory = new SkoDocumentsFactory();
			doce = new WebResults.SkoDocumentBaseItnrmExtended();
			// The cast expects the factory result to be an SkoDocumentBaseItnrm; any other type
			// throws ClassCastException and the method returns null.
			doce.BaseInternDoc = (SkoDocumentBaseItnrm) skoDocumentsFactory.createSkoDocument(doc_bin);

			JsonNode nodeUid = jsonNode.get("unique_code");
			// A missing unique_code is recorded as "?" instead of failing the download.
			doce.BaseInternDoc.UID = nodeUid == null ? "?" : nodeUid.asText();
			JsonNode nodeExt = jsonNode.get("ext");
			// AuxCheckData is assigned only when the reply has an ext object.
			if (nodeExt != null) {
				doce.AuxCheckData = nodeExt.get("auxCheckData");
			}

			logger.debug("document loaded type [{}] length {} UID {}", doce.BaseInternDoc.DocType,
					doce.BaseInternDoc.Length, doce.BaseInternDoc.UID);

		} catch (Exception e) {
			logger.error("document error: {}", e.getMessage());
			doce = null;
		}
		// Reached after success and after any caught exception, which releases the busy flag for
		// the next call.
		mBusy = false;
		return doce;
	}
}
