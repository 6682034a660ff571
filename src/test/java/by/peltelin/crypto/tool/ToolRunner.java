/*
 * Starts a child JVM for a main class and returns its exit code and merged output. run builds the
 * java command from the running JVM's home and class path, opens internal security packages to
 * unnamed modules, and writes the input and closes standard input. It then drains the output on a
 * separate thread while waiting at most 60 seconds.
 */
package by.peltelin.crypto.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in a child JVM (the tools end with System.exit), with user.home and the
 * working directory in the given folder and the given text on standard input.
 */
final class ToolRunner {

    /**
     * Exit status of the child; a tool ending with System.exit sets it.
     */
    final int exit;
    /**
     * Standard output and standard error interleaved, as raw bytes.
     */
    final byte[] out;

    private ToolRunner(int exit, byte[] out) {
        this.exit = exit;
        this.out = out;
    }

    /**
     * Decoded as UTF-8, the encoding run sets on the child.
     */
    String text() {
        return new String(out, StandardCharsets.UTF_8);
    }

    static ToolRunner run(File home, String input, List<String> props, String mainClass, String... args)
            throws Exception {
        // Same java binary and class path as the test JVM, so the child sees the test classes and
        // their dependencies.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.pkcs=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
                "-Dfile.encoding=UTF-8", "-Duser.home=" + home.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path")));
        // Extra -D options go before the main class so the JVM takes them, not the program.
        cmd.addAll(props);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged so failure messages appear in the text the assertions print.
        Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).start();
        // Closing standard input after the text gives the tool end of file, so a prompt with no
        // answer returns instead of waiting.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is read while the process runs; without this, a child writing more than the pipe
        // holds would block and never exit.
        Thread reader = new Thread(() -> {
            try (InputStream is = p.getInputStream()) {
                is.transferTo(out);
            } catch (Exception e) {
                // the process was ended
            }
        });
        reader.start();
        // On timeout the child is killed, the reader finishes, and the output so far goes into the
        // failure message.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            reader.join();
            throw new AssertionError("still running after 60 s:\n" + out.toString(StandardCharsets.UTF_8));
        }
        // Joining first makes sure every byte is in out before it is copied.
        reader.join();
        return new ToolRunner(p.exitValue(), out.toByteArray());
    }
}
