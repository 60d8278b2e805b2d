/*
 * Runs the Launcher class in a second JVM on the test class path with an empty temporary folder,
 * sends stop on its standard input, and reads everything it printed. The run must end within 60
 * seconds with exit code 0. Its output must show the plug-in enabling and disabling and contain no
 * ERROR. It must also leave non-empty config-items.yml and config-generation.yml in the host
 * folder.
 */
package io.lumine.mythiccrucible;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The launcher starts in an empty folder, writes the config files and obeys stop. */
class StartStopTest {

    @TempDir
    static File dir;

    @Test
    void startsInAnEmptyFolderAndStopExitsCleanly() throws Exception {
        // Standard error is merged into the output so the ERROR check covers both streams.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "standin.Launcher", dir.getAbsolutePath())
                .redirectErrorStream(true).start();
        process.getOutputStream().write("stop\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), out);
        assertTrue(out.contains("Enabling MythicCrucible"), out);
        assertTrue(out.contains("Disabling MythicCrucible"), out);
        assertFalse(out.contains("ERROR"), out);
        assertTrue(new File(TestServer.hostFolder(dir), "config-items.yml").length() > 0);
        assertTrue(new File(TestServer.hostFolder(dir), "config-generation.yml").length() > 0);
    }
}
