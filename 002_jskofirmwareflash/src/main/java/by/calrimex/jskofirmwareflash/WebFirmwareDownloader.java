/*
 * Fetches a firmware image for one device serial from a web service into that device's local
 * folder, using two HTTP GET steps. downloadWebFwVersion asks the service for the current version
 * name under the serial, checks it as a file name and stores the target path. downloadFirmware
 * then fetches that version and writes it to the stored path, so it must follow a successful
 * downloadWebFwVersion.
 */
package by.calrimex.jskofirmwareflash;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebFirmwareDownloader {
    /**
     * The FirmwareWebServiceUrl system property can override this root. The serial is appended to
     * it directly, so the root needs its trailing slash for the path to separate.
     */
    private static final String BASE_WEBSERVICE_URL = System.getProperty("FirmwareWebServiceUrl", "https://fw-updates.example/");
    private static Logger logger = null;

    private final String mPathOfLocalFirmware;
    private final String mSkoSerial;

    public WebFirmwareDownloader(String pathOfLocalFirmware, String skoSerialNumber) {
        logger = LoggerFactory.getLogger("Downloader");
        mSkoSerial = skoSerialNumber;
        mPathOfLocalFirmware = pathOfLocalFirmware;
    }

    /**
     * Set by downloadWebFwVersion and used as the output file by downloadFirmware.
     */
    private String mLocalFirmwareFileName = "";

    public String downloadWebFwVersion() {
        try {
            String dlUrl = BASE_WEBSERVICE_URL + mSkoSerial + "/";

            URL url = new URL(dlUrl);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("GET");

            con.setDoOutput(true);
            int responseCode = con.getResponseCode();

            logger.debug("Response of web query {} is {}", mSkoSerial, responseCode);

            if (responseCode != HttpURLConnection.HTTP_OK) {
                return ""; // empty
            }

            String inputLine;
            StringBuilder response = new StringBuilder();

            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                while ((inputLine = in.readLine()) != null) {
                    // Lines are joined with their line breaks dropped, so a one-line body ending
                    // in a newline yields just the name.
                    response.append(inputLine);
                }
            }

            // must be 0xName
            String webVersion = response.toString();
            File baseDir = new File(mPathOfLocalFirmware).getCanonicalFile();
            File target = new File(baseDir, webVersion).getCanonicalFile();
            // The name must resolve to a path inside the device folder. A name like ../x points
            // outside the folder, and an empty name resolves to the folder itself; both are
            // refused.
            if (!target.toPath().startsWith(baseDir.toPath()) || target.equals(baseDir)) {
                logger.error("Web firmware version {} is not a valid file name", webVersion);
                return "";
            }
            mLocalFirmwareFileName = mPathOfLocalFirmware + "/" +webVersion;
            logger.info("Found Web firmware version {}", webVersion);
            return webVersion;

        } catch (Exception e) {
            logger.error("downloadWebFwVersion error {}", e.getMessage());
        }
        return "";
    }

    public boolean downloadFirmware(String webVersion) {
        try {
            String dlUrl = BASE_WEBSERVICE_URL + mSkoSerial + "/" + webVersion;

            URL url = new URL(dlUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            con.setDoOutput(true);
            int responseCode = con.getResponseCode();

            logger.debug("downloadFirmware response of web query {} is {}", mSkoSerial, responseCode);

            if (responseCode != HttpURLConnection.HTTP_OK) {
                return false;
            }

            byte[] buffer= new byte[1024];
            int offset = 0;
            int bytes;
            int total_len = 0;
            // getContentLength gives -1 when the server sends no length, and in that case the
            // completeness check below never fails.
            int expected_len = con.getContentLength();

            try (DataInputStream dis = new DataInputStream(con.getInputStream())) {
                try (FileOutputStream fw = new FileOutputStream(new File(mLocalFirmwareFileName))) {
                    logger.info("Expected {} bytes of firmware ver {}, now start downloading...", expected_len, webVersion);
                    // Reads up to 1024 bytes at a time into the start of the buffer until the
                    // stream ends.
                    while( (bytes=dis.read(buffer, offset, buffer.length)) >0 ){
                        fw.write(buffer,0,bytes);
                        total_len += bytes;
                    }
                } catch (Exception e) {
                    // A read or write error removes the partial file before the exception reaches
                    // the outer catch, which returns false.
                    Files.deleteIfExists(Paths.get(mLocalFirmwareFileName));
                    throw e;
                }
            }

            // now we check that all downloaded:
            if (total_len < expected_len) {
                logger.error("Downloaded {} bytes, but expected {}", total_len, expected_len);
                Files.delete(Paths.get(mLocalFirmwareFileName));
                return false;
            }

            logger.info("Firmware complete downloaded and stoted to local file [{}]", mLocalFirmwareFileName);
            return true;
        } catch (Exception e) {
            logger.error("Download Firmware error {}",e.getMessage());

        }
        return false;
    }
}
