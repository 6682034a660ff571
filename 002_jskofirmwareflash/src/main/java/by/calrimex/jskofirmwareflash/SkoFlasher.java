/*
 * Wraps one programmable fiscal token opened through the fiscal token library. init finds and
 * opens the device and records its serial, version and model; authPuk unlocks it, updateFirmware
 * sends an image and close releases it. Each public operation returns a boolean and, on failure,
 * leaves a message in mLastError. authPuk, updateFirmware and close all use the token opened by
 * init, so init must succeed first.
 */
package by.calrimex.jskofirmwareflash;

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenConfig;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManagerFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.Firmware;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadProgress;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.ProgrammableToken;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.DefaultFiscalTokenManagerFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkoFlasher {
    private static Logger logger = LoggerFactory.getLogger("Flasher");

    private FiscalTokenManagerFactory mFiscalTokenManagerFactory;
    private String mSerialNumber;
    private String mFirmwareVersion;
    private String mSkoModel;
    /**
     * Set only by a successful init; it stays null when no device is listed.
     */
    private ProgrammableToken mToken;

    public String getSkoSerialNumber() {
        return mSerialNumber;
    }
    public String getFirmwareVersion() { return mFirmwareVersion; }

    private String mLastError = "";
    public String getLastError() { return mLastError; }

    public boolean init() {
        mLastError = "";
        logger.info("SKO");
        FiscalTokenConfig fiscalTokenConfig = new FiscalTokenConfig("");
        mFiscalTokenManagerFactory = new DefaultFiscalTokenManagerFactory(fiscalTokenConfig);
        FiscalTokenManager tokenManager = mFiscalTokenManagerFactory.create();

        Iterator iterator = tokenManager.getDeviceInfoList().iterator();
        // Only the first listed device is used. If the list is empty, nothing is opened, mToken
        // stays null and the check below reports the device as missing or busy.
        if (iterator.hasNext()){
            TokenDeviceInfo deviceInfo = (TokenDeviceInfo) iterator.next();
            mSerialNumber = deviceInfo.getSerialNumber();
            logger.info("Found SKO serial: {}  FW: {}", mSerialNumber, deviceInfo.getVersion());
            try {
                mToken = tokenManager.openProgrammableToken(deviceInfo); //  open sko
                mFirmwareVersion = deviceInfo.getVersion();
                mSkoModel = deviceInfo.getDeviceName();
            } catch (Exception e) {
                logger.error("SKO init error {}", e.getMessage());
                mLastError = e.getMessage();
                return false;
            }
        }
        if (mToken == null) {
            mLastError = "SKO not installed or busy";
            return false;
        }
        logger.info("SKO version:{}  model:{}", mFirmwareVersion, mSkoModel);
        return true;
    }

    public boolean authPuk(String puk) {
        try {
            // A rejected PUK shows up as an exception, whose message becomes the last error.
            mToken.pukCodeAuth(puk);
            logger.info("SKO auth PUK - OK");
        } catch (Exception e) {
            logger.error("Error token PUK auth {}", e.getMessage());
            mLastError = e.getMessage();
            return false;
        }
        return true;
    }

    public boolean close() {
        // Clears the last error so that a message left by an earlier step is not read as a close
        // failure.
        mLastError = "";
        try {
            mToken.close();
            logger.info("SKO closed");
        } catch (Exception e) {
            logger.error("Error token close {}", e.getMessage());
            mLastError = e.getMessage();
            return false;
        }
        return true;
    }


    /**
     * Receives the library's upload callbacks and reports each stage on the log.
     */
    FirmwareUploadProgress firmwareUploadProgress = new FirmwareUploadProgress() {
        @Override
        public void onBeforePrepareUpload() {
            logger.info("PREPARE DEVICE...");
        }
        @Override
        public void onAfterPrepareUpload() {
            logger.info("DEVICE IS PREPARED");
        }
        @Override
        public void onBeforeUpload() {
            logger.info("UPLOADING FIRMWARE TO DEVICE...");
        }
        @Override
        public void onUploading(int uploaded, int total) {
            // The carriage return rewrites the same console line on each call, and onAfterUpload
            // prints the newline that ends it.
            System.out.print(String.format("FLASHING PROGRESS %d of %d bytes\r", uploaded, total ));
        }
        @Override
        public void onAfterUpload() {
            System.out.print("\n");
            logger.info("FLASHIG COMPLETE, DONE.");
        }
    };

    public boolean updateFirmware(String lffn, String newVersion){
        try {
            // The whole image is read into memory and paired with the version taken from the file
            // name. Any read or upload exception becomes a false result, with its message kept.
            byte[] firmwareData = Files.readAllBytes(Paths.get(lffn));
            Firmware firmware = new Firmware(firmwareData, newVersion);
            mToken.upload(firmware, firmwareUploadProgress);
            logger.info("updateFirmware - done.");
        } catch (Exception e) {
            mLastError = e.getMessage();
            return false;
        }
        return true;
    }
}
