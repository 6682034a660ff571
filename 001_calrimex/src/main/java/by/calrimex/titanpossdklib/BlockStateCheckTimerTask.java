/*
 * Periodically asks the fiscal server for one cashbox's block state and pushes the parsed reply
 * into a shared ShiftStateObj. setContext must run before the task is scheduled, because run reads
 * the client, request parameters and state object it stores. Each run serialises the parameters to
 * JSON, signs that exact string with AuthApiV2Data, posts it to the state endpoint and maps the
 * reply to BlockedStateCls. Failures are only logged, so the state object keeps its previous
 * value.
 */
package by.calrimex.titanpossdklib;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockStateCheckTimerTask extends TimerTask {
	private static final Logger logger = LoggerFactory.getLogger(BlockStateCheckTimerTask.class);

	/**
	 * Jackson turns these field names into the JSON keys of the request body, so renaming them
	 * changes what the server receives and what gets hashed.
	 */
	private class BlockCheckerBodyParams {
		public String serial_number;
		public String unp;
		public long cashbox_number;
	}

	private static final String API_PATH = "/api/v2/state";
	private FiscalClient mClient;
	private ShiftStateObj mShiftStateObj;
	/**
	 * Static, so the flag is shared by every instance of this task; a run that starts while
	 * another is inside doCheck returns at once without checking.
	 */
	private static boolean mBusy = false;
	private BlockCheckerBodyParams mBlockCheckerBodyParams = null;

	public void setContext(FiscalClient client, String skoSerial, long rnskko, String unp, ShiftStateObj sso) {
		mClient = client;
		mBlockCheckerBodyParams = new BlockCheckerBodyParams();
		mBlockCheckerBodyParams.cashbox_number = rnskko;
		mBlockCheckerBodyParams.serial_number = skoSerial;
		mBlockCheckerBodyParams.unp = unp;
		mShiftStateObj = sso;
	}

	@Override
	public void run() {
		logger.debug("run");
		if (mBusy) {
			logger.debug("run - Busy - exit");
			return;
		} else {
			mBusy = true;
		}
		logger.debug("run - begin");
		doCheck();
		logger.debug("run - end");
		// doCheck catches every Exception itself, so this reset is also reached after a failed
		// check.
		mBusy = false;
	}

	private void doCheck() {
		try {
			logger.info("check block state...");
			ObjectMapper om = new ObjectMapper();
			String content = om.writeValueAsString(mBlockCheckerBodyParams);

			// get auth datas
			AuthApiV2Data aud = AuthApiV2Data.generateFrom(content, mBlockCheckerBodyParams.serial_number,
					mBlockCheckerBodyParams.cashbox_number);

			HttpRequestBody body = new HttpRequestBody("application/json", content.getBytes("UTF8"));
			HttpRequest request = new HttpRequest.Builder().url(API_PATH).post(body)
					.addHeader("Accept", "application/json").addHeader(AuthApiV2Data.HEADER1_NAME, aud.Header1)
					.addHeader(AuthApiV2Data.HEADER2_NAME, aud.Header2).build();
			HttpResponse response = mClient.execute(request);

			// Any status other than 200 is turned into an exception and ends in the log-only catch
			// below.
			if (response.getCode() != 200) {
				throw new Exception(String.format("%d %s", response.getCode(), response.getMessage()));
			}
			String jsonString = new String(response.getBody(), StandardCharsets.UTF_8);
			BlockedStateCls doc = om.readValue(jsonString, BlockedStateCls.class);
			mShiftStateObj.updateBlockedState(doc);
			logger.debug("doCheck state is {}", doc.getBlockedTextState());
		} catch (Exception e) {
			logger.error("doCheck error: {}", e.getMessage());
		}
	}
}
