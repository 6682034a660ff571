package by.peltelin.avlog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.LogManager;

/**
 * Test helper: writes a log4j XML file and configures log4j from it through {@link AvLogControlCenter}.
 */
final class LogConfig {

    private LogConfig() {
    }

    static String layout(String pattern) {
        return "<layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\""
                + pattern + "\"/></layout>";
    }

    static String appender(String name, Class<?> type, String... paramsThenExtra) {
        StringBuilder sb = new StringBuilder("<appender name=\"" + name + "\" class=\"" + type.getName() + "\">");
        int i = 0;
        for (; i + 1 < paramsThenExtra.length; i += 2) {
            sb.append("<param name=\"").append(paramsThenExtra[i]).append("\" value=\"")
                    .append(paramsThenExtra[i + 1]).append("\"/>");
        }
        if (i < paramsThenExtra.length) {
            sb.append(paramsThenExtra[i]);
        }
        return sb.append("</appender>\n").toString();
    }

    static String root(String level, String... appenders) {
        StringBuilder sb = new StringBuilder("<root><level value=\"" + level + "\"/>");
        for (String a : appenders) {
            sb.append("<appender-ref ref=\"").append(a).append("\"/>");
        }
        return sb.append("</root>\n").toString();
    }

    /**
     * Writes a new config file and configures log4j from it. The control center writes setting changes to the
     * file it was configured from before, so the files stay until the JVM ends.
     */
    static File configure(String body) throws Exception {
        File file = File.createTempFile("log4j", ".xml");
        file.deleteOnExit();
        write(file, body);
        AvLogControlCenter.instance.configure(file.getPath());
        return file;
    }

    static void write(File file, String body) throws IOException {
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">\n"
                + "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n" + body
                + "</log4j:configuration>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Closes every appender and forgets the back logger. */
    static void reset() {
        LogManager.resetConfiguration();
        AvLogControlCenter.instance.removeSSLBackAppender();
    }
}
