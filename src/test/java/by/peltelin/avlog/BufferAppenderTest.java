/*
 * Configures a BufferAppender under the root logger and checks what it keeps. It holds only events
 * between its min and max filter levels and drops the oldest quarter when unread events fill it.
 * It flushes to an SSLDirectAppender through tryToFinish, and in emergency mode it adds a summary
 * line for lost events. Each test builds its own XML config, and tearDown resets log4j and the
 * back logger so appenders do not carry over between tests.
 */
package by.peltelin.avlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.avlog.server.LogCollector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The in-memory buffer: level range, overflow, and flushing to the back logger.
 */
class BufferAppenderTest {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        LogConfig.reset();
    }

    @Test
    void keepsEventsBetweenItsLevelsAndReportsOverflow() throws Exception {
        Path overflow = dir.resolve("overflow.log");
        // The overflow report is logged under the BufferAppender class name; additivity false
        // sends it only to the overflow file, so it does not come back into the buffer.
        LogConfig.configure(LogConfig.appender("buffer1", BufferAppender.class,
                "BufferSize", "100", "MinFilterPriority", "INFO", "MaxFilterPriority", "ERROR", LogConfig.layout("%p %m"))
                + LogConfig.appender("overflow", AvFileAppender.class, "File", overflow.toString(),
                        LogConfig.layout("%p %m%n"))
                + "<logger name=\"" + BufferAppender.class.getName() + "\" additivity=\"false\">"
                + "<appender-ref ref=\"overflow\"/></logger>\n"
                + LogConfig.root("all", "buffer1"));
        Logger log = Logger.getLogger(BufferAppenderTest.class);
        BufferLogInterface buffer = AvLogControlCenter.instance.getBuffer("buffer1");

        log.debug("d");
        log.info("i");
        log.error("e");
        log.fatal("f");
        // Root level all lets debug and fatal reach the appender, and its INFO to ERROR range
        // drops them.
        assertEquals(Arrays.asList("INFO i", "ERROR e"), buffer.getFormattedEvents(0));

        // read events make room; 100 unread ones fill the buffer, the next one drops a quarter
        for (int i = 0; i < 101; i++) {
            // The two events already read leave all 100 slots for these unread ones.
            log.info("n" + i);
        }
        assertEquals("FATAL ERROR log buffer overflow\n",
                new String(Files.readAllBytes(overflow), StandardCharsets.UTF_8));
        List<String> kept = buffer.getNewFormattedEvents(0);
        // n0 to n99 fill the 100 slots, and n100 overflows and drops the 25 oldest, n0 to n24,
        // leaving n25 to n99 plus n100: 76 events.
        assertEquals(76, kept.size());
        assertEquals("INFO n25", kept.get(0));
        assertEquals("INFO n100", kept.get(75));
    }

    @Test
    void flushesToBackLogger() throws Exception {
        try (LogCollector collector = new LogCollector("k1", 0, 0, null, false)) {
            // no filter levels set: every event is kept
            LogConfig.configure(LogConfig.appender("buffer1", BufferAppender.class)
                    + LogConfig.appender("back", SSLDirectAppender.class, "Host", "127.0.0.1", "Port",
                            String.valueOf(collector.getTcpPort()), "Login", "test-%p", "Key", "k1")
                    + LogConfig.root("all", "buffer1", "back"));
            Logger log = Logger.getLogger(BufferAppenderTest.class);
            log.debug("first");
            log.error("second");
            // tryToFinish returns true within the 10 s limit, and after it both events have
            // reached the collector.
            assertTrue(AvLogControlCenter.instance.tryToFinish(10000));

            List<LogCollector.Received> got = collector.await(2, 5000);
            assertEquals(2, got.size());
            assertEquals("first", got.get(0).event.getMessage());
            assertEquals("ERROR", got.get(1).event.getLevel());
            // The Login param "test-%p" arrives as "test-0".
            assertEquals("test-0", got.get(1).event.getApplInfo().getLogin());
            assertEquals(AvLogControlCenter.instance.getInstanceID(), got.get(1).event.getApplInfo().getInstanceID());
            assertTrue(got.get(0).verified && got.get(1).verified);
            assertTrue(got.get(0).event.getSign().startsWith("XX"));
            // Flushing sends the events but leaves them in the buffer, which still counts two.
            assertEquals(2, AvLogControlCenter.instance.getBuffer("buffer1").getEventsCount());
        }
    }

    @Test
    void emergencyMessageNamesTheLastLostEvent() throws Exception {
        LogConfig.configure(LogConfig.appender("buffer1", BufferAppender.class, "BufferSize", "100", "Blocking",
                "true", LogConfig.layout("%m")) + LogConfig.root("info", "buffer1"));
        Logger log = Logger.getLogger(BufferAppenderTest.class);
        BufferLogInterface buffer = AvLogControlCenter.instance.getBuffer("buffer1");
        for (int i = 0; i < 90; i++) {
            log.info("n" + i);
        }
        // Ninety events leave room in the 100-slot buffer, so the two events below are lost
        // through emergency mode, not overflow, and appear only in the summary line.
        buffer.setEmergencyMode(true);
        log.info("lost 1");
        log.info("lost 2");
        List<String> events = buffer.getFormattedEvents(0);
        assertEquals("Logging stopped. Messages lost: 2. Last message: lost 2", events.get(events.size() - 1));
    }
}
