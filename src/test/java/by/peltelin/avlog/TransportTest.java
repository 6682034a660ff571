/*
 * Starts a LogCollector on local ports and sends events to it from SSLDirectAppender over TCP,
 * with or without TLS, and from DatagramAppender over UDP, each configured with the collector's
 * key. The collector hands back what it received: the event, any decoded AuditEventMessage and
 * whether the event verified. Try-with-resources closes the collector, and tearDown resets log4j
 * and drops the back appender.
 */
package by.peltelin.avlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.avlog.server.LogCollector;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Signed events sent to the stand-in log collector over TLS and UDP.
 */
class TransportTest {

    @AfterEach
    void tearDown() {
        LogConfig.reset();
    }

    @Test
    void tlsDeliversSignedAndAuditEvents() throws Exception {
        // The same keystore, password changeit, is used by the collector and by the appender's SSL
        // params.
        String keystore = new File(getClass().getResource("collector.jks").toURI()).getPath();
        try (LogCollector collector = new LogCollector("k2", 0, 0, LogCollector.serverTls(keystore, "changeit"),
                false)) {
            LogConfig.configure(LogConfig.appender("buffer1", BufferAppender.class)
                    + LogConfig.appender("back", SSLDirectAppender.class, "Host", "127.0.0.1", "Port",
                            String.valueOf(collector.getTcpPort()), "SSLEnabled", "true", "SSLKeystoreFile",
                            keystore, "SSLKeystorePassword", "changeit", "SSLKeystoreAlgorithm", "SunX509",
                            "IgnoreErrors", "false", "Key", "k2")
                    + LogConfig.root("info", "buffer1", "back"));
            Logger log = Logger.getLogger("audit");
            log.info("plain event");
            // An AuditEventMessage is decoded back into its fields by the collector, while the
            // event's text message joins the five fields with tabs.
            log.warn(new AuditEventMessage("operator", "login", "token", "card inserted", "success"));

            List<LogCollector.Received> got = collector.await(2, 10000);
            assertEquals(2, got.size());
            // A plain string message carries no audit part.
            assertNull(got.get(0).audit);
            AuditEventMessage audit = got.get(1).audit;
            assertEquals("operator", audit.getSubject());
            assertEquals("success", audit.getResult());
            assertEquals("operator\tlogin\ttoken\tcard inserted\tsuccess", got.get(1).event.getMessage());
            assertTrue(got.get(0).verified && got.get(1).verified);
        }
    }

    @Test
    void datagramsAreEachDecodableAndSigned() throws Exception {
        try (LogCollector collector = new LogCollector("k3", 0, 0, null, false)) {
            String port = String.valueOf(collector.getUdpPort());
            LogConfig.configure(LogConfig.appender("udp", DatagramAppender.class, "Host", "127.0.0.1", "Port",
                    port, "Key", "k3")
                    + LogConfig.appender("nokey", DatagramAppender.class, "Host", "127.0.0.1", "Port", port)
                    + LogConfig.root("info", "udp", "nokey"));
            Logger log = Logger.getLogger(TransportTest.class);
            for (int i = 0; i < 3; i++) {
                log.info("datagram " + i);
            }

            // await returns after three events, and the short sleep gives any further datagram
            // time to arrive, so the size check below also covers the keyless appender.
            collector.await(3, 5000);
            Thread.sleep(200);
            List<LogCollector.Received> got = collector.getReceived();
            // the appender without a key sends nothing and does not fail the caller
            assertEquals(3, got.size());
            for (int i = 0; i < 3; i++) {
                // Each datagram decodes to one whole event, checked in send order.
                assertEquals("datagram " + i, got.get(i).event.getMessage());
                assertTrue(got.get(i).verified);
            }
        }
    }

    @Test
    void keyChangeStopsAnIdleDispatcherAtOnce() throws Exception {
        try (LogCollector collector = new LogCollector("k4", 0, 0, null, false)) {
            LogConfig.configure(LogConfig.appender("buffer1", BufferAppender.class)
                    + LogConfig.appender("back", SSLDirectAppender.class, "Host", "127.0.0.1", "Port",
                            String.valueOf(collector.getTcpPort()), "Key", "k4")
                    + LogConfig.root("info", "buffer1", "back"));
            Logger log = Logger.getLogger(TransportTest.class);
            log.info("before");
            // Waiting for the first event means the dispatcher has sent it and is idle before the
            // key is set.
            assertEquals(1, collector.await(1, 5000).size());

            // the dispatcher waiting for events ends within one short wait, not the whole 3 s
            long start = System.currentTimeMillis();
            ((SSLDirectAppender) Logger.getRootLogger().getAppender("back")).setKey("k4");
            // Setting the same key k4 still stops the dispatcher, and the call must return within
            // 2 s.
            assertTrue(System.currentTimeMillis() - start < 2000);
            log.info("after");
            // Delivery goes on after the key change, so the next event still reaches the
            // collector.
            assertEquals(2, collector.await(2, 5000).size());
        }
    }
}
