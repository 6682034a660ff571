package by.peltelin.avlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Configuring from an XML file, changing the root level and reloading.
 */
class AvLogControlCenterTest {

    @AfterEach
    void tearDown() {
        LogConfig.reset();
    }

    private static String body(String rootLevel, String bufferSize) {
        return LogConfig.appender("buffer1", BufferAppender.class, "BufferSize", bufferSize)
                + LogConfig.root(rootLevel, "buffer1");
    }

    @Test
    void configuresChangesRootLevelAndReloads() throws Exception {
        AvLogControlCenter center = AvLogControlCenter.instance;
        File file = LogConfig.configure(body("info", "150"));
        assertTrue(center.isConfigured());
        assertEquals("INFO", center.getRootLevel());
        assertEquals(150, center.getBuffer("buffer1").getBufferSize());

        // a new level is set and written to the file
        center.setRootLevel("WARN");
        assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
        assertEquals("WARN", new AvLogConfigEditor(file.getPath()).getRootLogLevel());
        // so is a buffer setting changed at run time
        center.getBuffer("buffer1").setBufferSize(200);
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(
                "<param name=\"BufferSize\" value=\"200\"/>"));

        // the edited file is read into the live appenders
        LogConfig.write(file, body("error", "300"));
        center.update(file.getPath());
        assertEquals("ERROR", center.getRootLevel());
        assertEquals(300, center.getBuffer("buffer1").getBufferSize());
    }
}
