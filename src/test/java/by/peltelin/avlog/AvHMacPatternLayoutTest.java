/*
 * Writes three events through a file appender whose HMAC pattern layout follows each text line
 * with a hash line, then recomputes that chain with a fresh layout holding the same key.
 * calculateNextHMac builds on the hashes it computed before, so a checking instance must be fed
 * the lines in file order from the first one, and one changed line breaks every hash after it.
 * Without a key the layout still writes the text lines, with the exception text where each hash
 * would be.
 */
package by.peltelin.avlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lines of a file appender followed by their chained hash.
 */
class AvHMacPatternLayoutTest {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        LogConfig.reset();
    }

    private List<String> logThreeLines(String keyParam) throws Exception {
        Path file = dir.resolve("signed.log");
        // The ConversionPattern ends with %n, so each event is one text line; the Key param, or an
        // empty string, goes inside the layout element.
        LogConfig.configure(LogConfig.appender("signed", AvFileAppender.class, "File", file.toString(),
                "<layout class=\"" + AvHMacPatternLayout.class.getName() + "\">"
                        + "<param name=\"ConversionPattern\" value=\"%p %m%n\"/>" + keyParam + "</layout>")
                + LogConfig.root("info", "signed"));
        Logger log = Logger.getLogger(AvHMacPatternLayoutTest.class);
        log.info("alpha");
        log.warn("beta");
        log.error("gamma");
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    @Test
    void chainedHashChecksOutAndBreaksOnChange() throws Exception {
        List<String> lines = logThreeLines("<param name=\"Key\" value=\"secret\"/>");
        // Three events, each a text line plus a hash line, make six lines.
        assertEquals(6, lines.size());

        AvHMacPatternLayout check = new AvHMacPatternLayout();
        check.setKey("secret");
        for (int i = 0; i < 6; i += 2) {
            // readAllLines strips the separator, so "\n" is put back to hash the exact text the
            // layout wrote; even indexes hold text, odd ones their hashes.
            assertEquals(lines.get(i + 1), check.calculateNextHMac(lines.get(i) + "\n"), lines.get(i));
        }

        AvHMacPatternLayout changed = new AvHMacPatternLayout();
        changed.setKey("secret");
        assertEquals(lines.get(1), changed.calculateNextHMac(lines.get(0) + "\n"));
        assertNotEquals(lines.get(3), changed.calculateNextHMac("WARN bet\n"));
        // the chain stays broken after the changed line
        assertNotEquals(lines.get(5), changed.calculateNextHMac(lines.get(4) + "\n"));
    }

    @Test
    void withoutKeyLinesAreWrittenWithTheError() throws Exception {
        List<String> lines = logThreeLines("");
        assertEquals("INFO alpha", lines.get(0));
        assertEquals("java.io.UnsupportedEncodingException: No key defined", lines.get(1));
        assertEquals(6, lines.size());
    }
}
