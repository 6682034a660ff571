/*
 * Runs the firmware flasher's Main in a child JVM on the software token backend and checks its
 * console output. flash() builds the command line, writes the prompt answers to the child's stdin,
 * waits for it to end and returns the merged log. Each test places firmware either in
 * firmwares/<serial> under the child's working folder or in a FirmwareWebServer folder that the
 * child reaches over HTTPS through trusting(). image() builds a firmware image with a valid header
 * and CRC-32, so the flasher reads its version and uploads the whole body.
 */
package by.calrimex.jskofirmwareflash;

import by.peltelin.stub.firmware.FirmwareWebServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The flasher's main in a child JVM as run.sh starts it, on the stand-in token, answering its
 * prompts on stdin; for downloads the firmware web service stand-in runs here.
 */
class MainTest {

    /**
     * Given to the child as softtoken.serial, and also used as the per-token folder name under
     * both firmwares/ and web/.
     */
    private static final String SERIAL = "0000000001";
    /**
     * Passed to the flasher as its only program argument. The failure test passes "87654321"
     * instead.
     */
    private static final String PUK = "12345678";
    /** 1.19.01280 as the flasher names it */
    private static final String IMAGE_NAME = "0x01130500";

    /**
     * Used as the child's working folder, so the relative firmwares/<SERIAL> path resolves inside
     * it.
     */
    @TempDir
    Path dir;

    @Test
    void flashesALocalFirmwareFile() throws Exception {
        byte[] image = image();
        Path folder = Files.createDirectories(dir.resolve("firmwares").resolve(SERIAL));
        Files.write(folder.resolve(IMAGE_NAME), image);

        // No extra properties are passed, so only the local file can be found. "Y\n" answers the
        // confirmation prompt.
        String out = flash(new ArrayList<>(), "Y\n", PUK);
        assertTrue(out.contains("Found local firmware file"), out);
        assertTrue(out.contains("Old firmware version: [1.18.00400]"), out);
        assertTrue(out.contains("New firmware version: [1.19.01280]"), out);
        // The flasher must report progress up to the full image length: 16 header bytes plus
        // 120000 body bytes, which is 120016.
        assertTrue(out.contains("FLASHING PROGRESS " + image.length + " of " + image.length + " bytes"), out);
        assertTrue(out.contains("Done."), out);
    }

    @Test
    void downloadsTheFirmwareWhenThereIsNoLocalFile() throws Exception {
        byte[] image = image();
        Path web = Files.createDirectories(dir.resolve("web").resolve(SERIAL));
        // A second file with a different name, holding zeros, is served next to the real image.
        // The byte comparison below requires that the IMAGE_NAME file is the one saved.
        Files.write(web.resolve("0x01120000"), new byte[100000]);
        Files.write(web.resolve(IMAGE_NAME), image);
        File keyStore = dir.resolve("fw.p12").toFile();
        // The server gets port 0, and the real port is read back in trusting(). The same key store
        // file later serves as the child's trust store.
        try (FirmwareWebServer server = new FirmwareWebServer(0, dir.resolve("web").toFile(), keyStore, "pw".toCharArray())) {
            String out = flash(trusting(server, keyStore), "Y\n", PUK);
            assertTrue(out.contains("No local firmware files found, try download."), out);
            // The downloaded image must have been stored locally under firmwares/SERIAL with its
            // served name, byte for byte.
            assertArrayEquals(image, Files.readAllBytes(dir.resolve("firmwares").resolve(SERIAL).resolve(IMAGE_NAME)));
            assertTrue(out.contains("FLASHING PROGRESS " + image.length + " of " + image.length + " bytes"), out);
            assertTrue(out.contains("Done."), out);
        }
    }

    /**
     * Three cases run in order and share the temp folder. The local image written first is deleted
     * before the web case, so the flasher has to turn to the server.
     */
    @Test
    void wrongPukNoTokenOrUnknownSerialUploadNothing() throws Exception {
        Files.write(Files.createDirectories(dir.resolve("firmwares").resolve(SERIAL)).resolve(IMAGE_NAME), image());
        // A valid local file is present, so only the wrong PUK can keep the flashing from
        // starting.
        String wrongPuk = flash(new ArrayList<>(), "Y\n", "87654321");
        assertTrue(wrongPuk.contains("Error token PUK auth"), wrongPuk);
        assertFalse(wrongPuk.contains("FLASHING"), wrongPuk);

        // the USB backend: no token is plugged in here
        List<String> noToken = new ArrayList<>();
        // flash() adds props after its own -Dhidapi.backend setting. This later definition of the
        // same key overrides it.
        noToken.add("-Dhidapi.backend=");
        // Empty input, because the flasher is expected to stop before it asks anything.
        String none = flash(noToken, "", PUK);
        assertTrue(none.contains("SKO not installed or busy"), none);

        Files.delete(dir.resolve("firmwares").resolve(SERIAL).resolve(IMAGE_NAME));
        // The web folder exists but has no SERIAL subfolder, so the server has nothing to offer
        // for this token.
        Files.createDirectories(dir.resolve("web"));
        File keyStore = dir.resolve("fw.p12").toFile();
        try (FirmwareWebServer server = new FirmwareWebServer(0, dir.resolve("web").toFile(), keyStore, "pw".toCharArray())) {
            String unknown = flash(trusting(server, keyStore), "Y\n", PUK);
            assertTrue(unknown.contains("Unable read Web FW version: no data, exiting."), unknown);
            assertFalse(unknown.contains("FLASHING"), unknown);
        }
    }

    /** An image of the stand-in token's bootloader: "SKFW", body size, patch, minor, major, CRC-32, body. */
    private static byte[] image() {
        // The Random seed is 1, so every run builds the same body and the same CRC.
        byte[] body = new byte[120000];
        new Random(1).nextBytes(body);
        CRC32 crc = new CRC32();
        crc.update(body);
        // The header is 16 bytes: "SKFW" at 0–3, body size at 4–7, patch at 8–9, minor at 10,
        // major at 11 and CRC-32 at 12–15. All multi-byte fields are little-endian.
        byte[] image = new byte[16 + body.length];
        System.arraycopy("SKFW".getBytes(StandardCharsets.US_ASCII), 0, image, 0, 4);
        le(image, 4, body.length, 4);
        // Patch 0x0500 = 1280, minor 0x13 = 19 and major 1 together read as 1.19.01280, which the
        // first test expects as the new version.
        le(image, 8, 0x0500, 2);
        image[10] = 0x13;
        image[11] = 0x01;
        // CRC32.getValue() holds the checksum in the low 32 bits, and exactly those 4 bytes are
        // written.
        le(image, 12, crc.getValue(), 4);
        System.arraycopy(body, 0, image, 16, body.length);
        return image;
    }

    /**
     * Writes the low length bytes of value, least significant first. For example, value 0x0500
     * with length 2 at offset 8 sets data[8]=0x00 and data[9]=0x05.
     */
    private static void le(byte[] data, int offset, long value, int length) {
        for (int i = 0; i < length; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Points the child at the local HTTPS server and makes it trust the key store file given to
     * that server. The trust store password "pw" matches the one the server gets.
     */
    private static List<String> trusting(FirmwareWebServer server, File keyStore) {
        List<String> props = new ArrayList<>();
        props.add("-DFirmwareWebServiceUrl=https://127.0.0.1:" + server.getPort() + "/");
        props.add("-Djavax.net.ssl.trustStore=" + keyStore);
        props.add("-Djavax.net.ssl.trustStorePassword=pw");
        return props;
    }

    /** Runs the flasher in dir with the stand-in token, gives it the input and returns its output. */
    private String flash(List<String> props, String input, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        // Launches the same java binary as the running test JVM.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Opens four internal sun.security packages to the classpath code, the same way the child
        // start is described in the class comment.
        for (String pkg : new String[]{"util", "x509", "pkcs", "provider"}) {
            command.add("--add-exports");
            command.add("java.base/sun.security." + pkg + "=ALL-UNNAMED");
        }
        // Fixed properties come before props, so a caller's -D for the same key, as in the
        // no-token case, comes later and overrides it.
        command.add("-Dhidapi.backend=by.peltelin.stub.fiscaltoken.SoftTokenBackend");
        command.add("-Dsofttoken.serial=" + SERIAL);
        command.addAll(props);
        command.add("-cp");
        // The child shares the test JVM's classpath, so it sees both the flasher and the software
        // token backend classes.
        command.add(System.getProperty("java.class.path"));
        command.add("by.calrimex.jskofirmwareflash.Main");
        command.addAll(List.of(args));
        File out = dir.resolve("flash.log").toFile();
        // stderr is merged into stdout and both go to flash.log in dir. Each call overwrites the
        // file, so only the latest run's output is returned.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(out).start();
        // Closing the stream after writing gives the child end-of-input once the answers are used
        // up.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            // the flasher may have ended before reading
        }
        // A child still running after 60 s fails the test. It is not destroyed here.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "flasher did not end");
        return Files.readString(out.toPath());
    }
}
