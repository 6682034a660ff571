/*
 * Configures three file appenders from one log4j XML file, all under the root logger at info, and
 * checks the files they write. The date-rolling appender keeps a companion .mark file whose last
 * property names the day of the live log. A mark naming an earlier day makes it move the live log
 * to a file with that suffix and rewrite the mark with today. Each appender implements
 * ActivableAppenderIntf, and setActive(false) drops events until it is set true again. If the mark
 * cannot be read, the live log is kept and appended to.
 */
package by.peltelin.avlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.util.Utilities;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File, rolling and date-rolling appenders configured from a log4j XML file.
 */
class FileAppendersTest {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        LogConfig.reset();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    @Test
    void writeSwitchOffAndRollByMarkDate() throws Exception {
        // the date-rolling file holds a line of an old day, as its mark says
        Files.write(dir.resolve("daily.log"), "old line\n".getBytes(StandardCharsets.UTF_8));
        // The mark value "-2000-01-01" goes between the base name and ".log", which gives
        // daily-2000-01-01.log.
        Files.write(dir.resolve("daily.log.mark"), "last=-2000-01-01\n".getBytes(StandardCharsets.UTF_8));
        String layout = LogConfig.layout("%p %m%n");
        LogConfig.configure(
                LogConfig.appender("file", AvFileAppender.class, "File", dir.resolve("file.log").toString(), layout)
                + LogConfig.appender("rolling", AvRollingFileAppender.class, "File",
                        dir.resolve("rolling.log").toString(), "MaxFileSize", "1KB", "MaxBackupIndex", "2", layout)
                + LogConfig.appender("daily", DateRollingFileAppender.class, "File",
                        dir.resolve("daily.log").toString(), layout)
                + LogConfig.root("info", "file", "rolling", "daily"));
        Logger log = Logger.getLogger(FileAppendersTest.class);

        // This is below the root level info, so no file gets this line.
        log.debug("below the root level");
        log.info("one");
        assertEquals("INFO one\n", read("file.log"));
        assertEquals("INFO one\n", read("daily.log"));
        assertEquals("old line\n", read("daily-2000-01-01.log"));
        // The mark stores today in the same "-yyyy-MM-dd" form it was read in.
        String today = new SimpleDateFormat("-yyyy-MM-dd").format(new Date());
        assertEquals(today, Utilities.loadProperties(dir.resolve("daily.log.mark").toFile()).getProperty("last"));

        for (int i = 0; i < 40; i++) {
            // Each line is "INFO " plus 60 characters plus a newline, 66 bytes, so the 1024-byte
            // limit is passed after 16 lines, and 40 lines roll the file at least once.
            log.info("a line long enough to fill one kilobyte in a few dozen lines");
        }
        assertTrue(dir.resolve("rolling.log.1").toFile().exists());

        for (String name : new String[] {"file", "rolling", "daily"}) {
            ((ActivableAppenderIntf) Logger.getRootLogger().getAppender(name)).setActive(false);
        }
        log.info("two");
        assertFalse(read("file.log").contains("two"));
        assertFalse(read("rolling.log").contains("two"));
        assertFalse(read("daily.log").contains("two"));
    }

    @Test
    void reactivatedAppendersWriteAgain() throws Exception {
        String layout = LogConfig.layout("%m%n");
        LogConfig.configure(
                LogConfig.appender("file", AvFileAppender.class, "File", dir.resolve("file.log").toString(), layout)
                + LogConfig.appender("rolling", AvRollingFileAppender.class, "File",
                        dir.resolve("rolling.log").toString(), layout)
                + LogConfig.appender("daily", DateRollingFileAppender.class, "File",
                        dir.resolve("daily.log").toString(), layout)
                + LogConfig.root("info", "file", "rolling", "daily"));
        Logger log = Logger.getLogger(FileAppendersTest.class);
        log.info("one");
        // Events logged while inactive are dropped, not held back: "two" is never written, and
        // "three" follows "one" directly.
        for (boolean active : new boolean[] {false, true}) {
            for (String name : new String[] {"file", "rolling", "daily"}) {
                ((ActivableAppenderIntf) Logger.getRootLogger().getAppender(name)).setActive(active);
            }
            log.info(active ? "three" : "two");
        }
        for (String name : new String[] {"file.log", "rolling.log", "daily.log"}) {
            // The name is the failure message, so a mismatch shows which of the three files is
            // wrong.
            assertEquals("one\nthree\n", read(name), name);
        }
    }

    @Test
    void unreadableMarkKeepsTheLiveLog() throws Exception {
        Files.write(dir.resolve("daily.log"), "old line\n".getBytes(StandardCharsets.UTF_8));
        // A directory in the mark's place cannot be read as a properties file.
        Files.createDirectory(dir.resolve("daily.log.mark"));
        LogConfig.configure(LogConfig.appender("daily", DateRollingFileAppender.class, "File",
                dir.resolve("daily.log").toString(), LogConfig.layout("%m%n")) + LogConfig.root("info", "daily"));
        Logger.getLogger(FileAppendersTest.class).info("one");
        // With no readable mark, the old content stays and the new event is appended after it.
        assertEquals("old line\none\n", read("daily.log"));
    }
}
