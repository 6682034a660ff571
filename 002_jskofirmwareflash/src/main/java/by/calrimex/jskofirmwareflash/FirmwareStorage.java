/*
 * Keeps firmware images on local disk, with one folder per device under a firmwares folder
 * relative to the working directory, and reads an image's version from its file name. The
 * constructor takes the device serial, and init creates or checks both folders. Only after init
 * succeeds may getPathOfLocalFirmware or getFirmwareFileName be called, because both use the
 * device folder that init sets. getFirmwareFileName fills the size and version fields that their
 * getters return.
 */
package by.calrimex.jskofirmwareflash;

import java.io.File;
import java.io.FilenameFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareStorage  {
    private static Logger logger = null;

    private static final String FIRMWARE_ROOT_FOLDER = "firmwares";
    private final String mSkoSerialNumber;

    private File mFirmwareRootFolder;   // where all device firmwares stored
    private File mFirmwareDeviceFolder; // firmware of THIS device
    String mLastError;
    public String getPathOfLocalFirmware() {
        return mFirmwareDeviceFolder.getAbsolutePath();
    }

    private String mLocalFirmwareFileName = "";
    private long mLocalFirmwareFileSize = 0; // SKO firmware file size in BYTES

    public long getSizeOfLocalFirmwareFile() { return mLocalFirmwareFileSize; }

    /**
     * Stays "?" until a matching file name parses as hex. A later scan that finds nothing or fails
     * to parse keeps the previous value, and the size behaves the same way.
     */
    private String mFirmwareVersion = "?";

    public String getFwVersion() {
        return mFirmwareVersion;
    }

    public String getLastError() {return mLastError;}

    public FirmwareStorage(String skoSerialNumber) {
        logger = LoggerFactory.getLogger(Main.class);
        mSkoSerialNumber = skoSerialNumber;
    }

    public boolean init() {

        mFirmwareRootFolder = new File(String.valueOf(FIRMWARE_ROOT_FOLDER));
        // The result of mkdir is ignored, so the isDirectory check below catches both a failed
        // create and a plain file already at this path.
        if (!mFirmwareRootFolder.exists()) {
            logger.info("Firmwares root folder not exists, create");
            mFirmwareRootFolder.mkdir();
        }
        if (!(mFirmwareRootFolder.isDirectory())) {
            mLastError = "Firmwares root folder creation error";
            return false;
        }
        logger.info("Firmwares root folder exists {}", mFirmwareRootFolder.getAbsolutePath());

        mFirmwareDeviceFolder = new File(mFirmwareRootFolder.getPath(), mSkoSerialNumber);
        if (!mFirmwareDeviceFolder.exists()) {
            logger.info("Firmware device folder not exists, create");
            mFirmwareDeviceFolder.mkdir();
        }

        if (!(mFirmwareDeviceFolder.isDirectory())) {
            mLastError = "Firmware device folder creation error";
            return false;
        }
        logger.info("Firmware device folder exists {}", mFirmwareDeviceFolder.getAbsolutePath());
        return  true;
    }

    private static class AvTPCTFirmwaresFileNameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // Accepts only names of exactly ten characters that start with 0x0, which keeps the
            // substrings taken in getFirmwareFileName within range.
            return (name.length()==10) && (name.indexOf("0x0") == 0);
        }
    }

    // uses the first matching firmware file found in the device folder
    public String getFirmwareFileName() {
        mLocalFirmwareFileName = "";
        // listFiles gives no order, so when several files match, which one counts as first is not
        // fixed.
        File[] files = mFirmwareDeviceFolder.listFiles(new AvTPCTFirmwaresFileNameFilter());

        if (files.length == 0) {
            return "";
        }
        mLocalFirmwareFileName = files[0].getAbsolutePath();
        mLocalFirmwareFileSize = files[0].length();

        // extract version to readable string:

        // local firmware file HEX name, considering full version
        String fileName = files[0].getName(); // example: 0x04024892
        try {
            String majorHex = fileName.substring(2,4);
            String minorHex = fileName.substring(4, 6);
            String buildHex = fileName.substring(6, 10);

            // Each part is parsed as hex and the build is zero-padded to five digits: 0x01020003
            // gives 1, 2 and 3, so the version reads 1.2.00003. Non-hex characters throw, the
            // catch only logs, the version keeps its old value and the path is still returned.
            int major = Integer.parseInt(majorHex, 16);
            int minor = Integer.parseInt(minorHex, 16);
            int build = Integer.parseInt(buildHex, 16);

            mFirmwareVersion = String.format("%d.%d.%05d", major, minor, build);

        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        return mLocalFirmwareFileName;
    }
}
