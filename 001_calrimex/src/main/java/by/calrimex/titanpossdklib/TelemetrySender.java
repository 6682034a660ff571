/*
 * Posts one telemetry JSON string per run() to a fixed API path through the given fiscal client.
 * The Client and Secret headers come from AuthApiV2Data, generated from the content, the SKO
 * serial and the rnskko value. Failures are logged as warnings and not retried.
 */
package by.calrimex.titanpossdklib;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelemetrySender implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(TelemetrySender.class);

    private final FiscalClient mClientAvCashProxy;
    private final String mContent;
    private static final String TELEMETRY_PATH = "/api/v2/telemetry";
    private final String mSerial;
    private final long mRnSkko;
    private final boolean mDumpTelemetry;

    public TelemetrySender(FiscalClient clientProxy, String skoSerial, long rnskko, String content, boolean dumpTelemetry) {
        mClientAvCashProxy = clientProxy;
        mContent = content;
        mSerial = skoSerial;
        mRnSkko = rnskko;
        mDumpTelemetry = dumpTelemetry;
    }

    @Override
    public void run() {

        try {
            AuthApiV2Data aud = AuthApiV2Data.generateFrom(mContent, mSerial, mRnSkko);
            if (mDumpTelemetry) {
                // The full payload is logged only when dumping is enabled, and then at debug
                // level.
                logger.debug("Send telemetry: [{}]", mContent);
            }

            // "UTF8" is an accepted Java alias for the UTF-8 charset.
            HttpRequestBody body = new HttpRequestBody("application/json", mContent.getBytes("UTF8"));
            HttpRequest request = new HttpRequest.Builder().url(TELEMETRY_PATH).post(body)
                    .addHeader("Accept", "application/json")
                    .addHeader("Client", aud.Header1)
                    .addHeader("Secret", aud.Header2).build();

            HttpResponse response = mClientAvCashProxy.execute(request);
            // Any status other than 200, including other 2xx codes, is turned into an exception
            // carrying the code and the message.
            if (response.getCode() != 200) {
                throw new Exception(String.format("%d %s", response.getCode(), response.getMessage()));
            }
            logger.info("TelemetrySender OK");
        } catch (Exception e) {
            // This catch also covers header generation and encoding failures; the caller receives
            // no result.
            logger.warn("TelemetrySender {}", e.getMessage());
        }
    }
}
