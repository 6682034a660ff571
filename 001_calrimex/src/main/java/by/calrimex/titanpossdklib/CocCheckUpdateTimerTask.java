/*
 * Periodically decides whether the revocation service should run to download revocation data. Each
 * run posts a system-config query for the serial's zone, sums the number field of the returned
 * array entries, and compares that sum with the one saved in a properties file under the work
 * path. A changed sum, or an SSL certificate path failure, starts the service; otherwise a running
 * service is stopped. The task subscribes itself to the service and counts successful CRL download
 * events, stopping the service after the second one. On a download error it also deletes the saved
 * sum so the next run retries. setContext must be called before scheduling.
 */
package by.calrimex.titanpossdklib;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadConfigSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlErrorEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationSubscriber;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.TimerTask;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CocCheckUpdateTimerTask extends TimerTask implements RevocationSubscriber {
	private static final Logger logger = LoggerFactory.getLogger(CocCheckUpdateTimerTask.class);

	private static final String COC_UPDATE_PATH = "/api/system/get";
	private static final String LOCAL_SETTINGS_FILE_NAME = "lastCOC.conf";

	/**
	 * Static, so the flag is shared by every instance; an overlapping run returns at once.
	 */
	private static boolean mBusy = false;
	private FiscalClient mClient;
	private String mSkoSerial;
	private RevocationService mRevocationService;
	private RevocationSubscriber mRevocationEventSubscriber;
	private String mLocalSettingFileName;
	private String mLastError;
	/**
	 * Prevents repeated positive checks from calling start again; stopRevocationService resets it.
	 */
	private boolean mRevocationServiceStarted = false;
	/**
	 * Counts CRL download successes since the last start or config download; a count of two stops
	 * the service.
	 */
	private int mDlEventsCount = 0;

	public void setContext(RevocationService revocationService, RevocationSubscriber revocationEventSubscriber,
			FiscalClient client, String skoSerial, String workPath) {
		mRevocationService = revocationService;
		// This task stays subscribed for all service events, while the caller's subscriber is
		// attached only between start and stop.
		mRevocationService.subscribe(this); // for config changes
		mRevocationEventSubscriber = revocationEventSubscriber; // for KKO
																// notification
		mClient = client;
		mSkoSerial = skoSerial;
		mLocalSettingFileName = Paths.get(workPath, LOCAL_SETTINGS_FILE_NAME).toString();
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
		// check and get config
		if (hasNewCocUpdates()) {
			logger.debug("run - hasNewCocUpdated positive");
			startRevocationService();
		} else {
			logger.debug("run - hasNewCocUpdated negative");
			// A check that finds nothing new, including one that failed with an exception, also
			// stops a running service.
			if (mRevocationServiceStarted)
				stopRevocationService();
		}
		logger.debug("run - end");

		// The check and the start and stop helpers catch their own exceptions, so the flag is
		// cleared after failures too.
		mBusy = false;
	}

	private boolean hasNewCocUpdates() {
		boolean hasUpdates = false;
		try {
			logger.info("check hasNewCocUpdates...");
			// form request
			String content = String.format("{ \"type\": \"sos\", \"zone\": \"@zoneBySerial %s\" }", mSkoSerial);
			HttpRequestBody body = new HttpRequestBody("application/json", content.getBytes("UTF8"));
			HttpRequest request = new HttpRequest.Builder().url(COC_UPDATE_PATH).post(body)
					.addHeader("Accept", "application/json").build();
			HttpResponse response = mClient.execute(request);

			if (response.getCode() != 200) {
				throw new Exception(String.format("%d %s", response.getCode(), response.getMessage()));
			}
			String jsonString = new String(response.getBody());
			logger.info("hasNewCocUpdated received {}", jsonString);
			ObjectMapper mapper = new ObjectMapper();
			JsonNode rootNode = mapper.readTree(jsonString);
			if (!rootNode.isArray()) {
				throw new Exception("Structure error - answer is not json array");
			}

			// The sum of number fields serves as the change marker: entries numbered 5 and 7 give
			// 12, and a change is reported only if the stored sum is not 12. A non-object element
			// or an entry without number throws here, and the check ends as no update.
			int newCrcSum = 0;
			for (final JsonNode childNode : rootNode) {
				ObjectNode node = (ObjectNode) childNode;
				int number = node.get("number").asInt();
				newCrcSum += number;
			}
			// check last config
			Properties props = new Properties();
			// Used when the file is missing or unreadable, so a first run reports a change unless
			// the new sum happens to equal it.
			int oldCrcSum = -123;
			try (FileInputStream in = new FileInputStream(mLocalSettingFileName);) {
				props.load(in);
				oldCrcSum = Integer.parseInt(props.getProperty("crcSum"));
			} catch (Exception e) {
				logger.warn("No property was loaded {}", e.getMessage());
			}

			// Only a changed sum is written back, so an unchanged server list leaves the file
			// untouched.
			hasUpdates = oldCrcSum != newCrcSum;
			if (hasUpdates) {
				logger.info("Found changes, crc sum old {} new {}", oldCrcSum, newCrcSum);
				// save new crc
				props.clear();
				props.setProperty("crcSum", String.format("%d", newCrcSum));
				// Write to file
				try (FileOutputStream out = new FileOutputStream(mLocalSettingFileName);) {
					props.store(out, "");
				} catch (Exception e) {
					logger.error("No property was saved {}", e.getMessage());
				}

			} else {
				logger.info("hasNewCocUpdated - No changes, crc sum stay {}", newCrcSum);
			}
			mLastError = "";
		} catch (SSLHandshakeException e) {
			mLastError = e.getMessage();
			// Only this message text marks a certificate path failure; it is treated as needing
			// fresh revocation data, so the service starts although no config was read.
			if (e.getMessage().contains("Certification path could not be validated")) {
				logger.error("SSL deep error: {}", e.getMessage());
				// some network/cert error assume - need to update
				// certs/coc
				hasUpdates = true;
			} else {
				logger.error("SSL I/O error: {}", e.getMessage());
			}
		} catch (Exception e) {
			mLastError = e.getMessage();
			logger.error("hasNewCocUpdated error: {}", e.getMessage());
		}
		return hasUpdates;
	}

	private void startRevocationService() {
		if (mRevocationServiceStarted) {
			logger.info("startRevocationService skip: already started");
			return;
		}
		mDlEventsCount = 0;
		logger.info("startRevocationService");
		// The flag is set before start, so a start that throws still counts as started and the
		// next negative check calls stop.
		mRevocationServiceStarted = true;
		mLastError = "";
		try {
			mRevocationService.start();
			mRevocationService.subscribe(mRevocationEventSubscriber);
		} catch (Exception e) {
			logger.error("startRevocationService {}", e.getMessage());
		}
	}

	public void stopRevocationService() {
		logger.info("stopRevocationService");
		mDlEventsCount = 0;
		try {
			// Cleared before stop so the flag is false even if stop throws.
			mRevocationServiceStarted = false;
			mRevocationService.stop();
			mRevocationService.unsubscribe(mRevocationEventSubscriber);
		} catch (Exception e) {
			logger.error("stopRevocationService {}", e.getMessage());
		}
	}

	/**
	 * Receives every service event through the subscription made in setContext; event types not
	 * tested here are ignored.
	 */
	public void onRevocationServiceEvent(RevocationEvent event) {
		// for notify
		if (event instanceof DownloadConfigSuccededEvent) {
			logger.debug("on DownloadConfigSuccededEvent init");
			// A config download restarts the count, so two CRL successes must follow it before the
			// service stops.
			mDlEventsCount = 0;
			return;
		}
		if (event instanceof DownloadCrlErrorEvent) {
			logger.debug("error onRevocationServiceEvent DownloadCrlErrorEvent - stop services");
			stopRevocationService();
			// forget the saved crc sum so that the next check downloads again
			new File(mLocalSettingFileName).delete();
			return;
		}
		if (event instanceof DownloadCrlSuccededEvent) {
			mDlEventsCount++;
			// Example: after start, two DownloadCrlSuccededEvent arrivals bring the count to 2 and
			// stop the service; a config event between them resets it to 0.
			if (mDlEventsCount == 2) {
				stopRevocationService();
				mDlEventsCount = 0; // yes, race exists, low probabity
			}
			return;
		}
	}
}
