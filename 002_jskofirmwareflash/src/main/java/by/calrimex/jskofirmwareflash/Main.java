/*
 * Runs one interactive firmware update of a fiscal token device from the console. It opens the
 * device through SkoFlasher and authenticates with a PUK. It then finds an image for the device's
 * serial through FirmwareStorage, downloading one with WebFirmwareDownloader when the folder has
 * none. After checking the size and showing old and new versions, it flashes only when the user
 * types Y. Every exit after the device is opened closes it first.
 */
package by.calrimex.jskofirmwareflash;

import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static Logger logger = null;

    public static void main(String[] args) {

        System.setProperty("file.encoding", StandardCharsets.UTF_8.name());
        logger = LoggerFactory.getLogger(Main.class);
        logger.info("-----------------------------------------------------------");
        logger.info("ECRS SKO FirmwareFlash v 1.0.4 2024-10-03");

        SkoFlasher skoFlasher = new SkoFlasher();
        if (!skoFlasher.init()) {
            logger.error(skoFlasher.getLastError());
            return;
        }

        // ----- try take PUK from command line:
        String puk = "";
        // A PUK given as the first argument is used as typed. One entered at the prompt is
        // upper-cased, and Scanner.next reads only up to the first whitespace.
        if (args.length >= 1) {
            puk = args[0];
        }

        Scanner scanner = new Scanner(System.in);
        if (puk.isEmpty()) {
            System.out.print("Enter PUK:");
            puk = scanner.next().toUpperCase();
        }

        if (!skoFlasher.authPuk(puk)) {
            logger.error(skoFlasher.getLastError());
            skoFlasher.close();
            return;
        }

        // check local file firmware for exists or it was must be downloaded from web services
        FirmwareStorage fls = new FirmwareStorage(skoFlasher.getSkoSerialNumber());

        // The storage folder is named by the serial read during skoFlasher.init, so the device
        // must be opened before this step.
        if (!fls.init()) {
            logger.error(fls.getLastError());
            skoFlasher.close();
            return;
        }

        // first check firmware files in local folder:
        String lffn = fls.getFirmwareFileName();
        if (lffn.isEmpty()) {
            // if no local firmware files, then try get correct firmware files
            // to local storage from web-services:
            logger.info("No local firmware files found, try download.");

            WebFirmwareDownloader wfdl = new WebFirmwareDownloader(fls.getPathOfLocalFirmware(), skoFlasher.getSkoSerialNumber());
            String webVersion = wfdl.downloadWebFwVersion();
            if (webVersion.isEmpty()) {
                logger.error("Unable read Web FW version: no data, exiting.");
                skoFlasher.close();
                return;
            }
            boolean res = wfdl.downloadFirmware(webVersion);
            if (!res) {
                logger.error("Unable download firmware file from Web, exiting.");
                skoFlasher.close();
                return;
            }
        }

        // after utility dowloads files from web server, we check folder again:
        lffn = fls.getFirmwareFileName();
        if (lffn.isEmpty()) {
            logger.error("No local firmware files found, exit.");
            skoFlasher.close();
            return;
        }
        logger.info("Found local firmware file: {}", lffn);

        long size = fls.getSizeOfLocalFirmwareFile();

        String newFwVersion = fls.getFwVersion();
        String oldFwVersion = skoFlasher.getFirmwareVersion();

        // Images under 100000 bytes are refused before anything is sent to the device.
        if (size < 100000) {
            logger.error("Local firmware file size is too small: {} bytes", size);
            skoFlasher.close();
            return;
        }
        logger.info("Local firmware file size is : {} bytes", size);

        logger.info(">>>> attention <<<");
        logger.info("Old firmware version: [{}]", oldFwVersion);
        logger.info("New firmware version: [{}]", newFwVersion);

        // A matching version only warns, and the user can still go ahead.
        if (newFwVersion.equals(oldFwVersion)) {
            System.out.print("!!!! New firmware version is same as old version of SKO !!!\n");
            System.out.print("Are you sure? \n");
        }

        //wait decision from User:
        System.out.print("Start SKO firmare update? (Y/N)");
        String input = scanner.next().toUpperCase();

        // Input is upper-cased, so y or Y starts the update and any other token ends the run.
        if (!input.equals("Y")) {
            logger.info("User has declined the choice, exiting.");
            skoFlasher.close();
            return;
        }
        // user has choiced YES - continue update firmware
        logger.info("User has accepted the choice, continue....");

        if (!skoFlasher.updateFirmware(lffn, newFwVersion)){
            logger.error("Firmware update error: {}", skoFlasher.getLastError());
            skoFlasher.close();
            return;
        }

        skoFlasher.close();
        logger.info("Done.");
    }
}
