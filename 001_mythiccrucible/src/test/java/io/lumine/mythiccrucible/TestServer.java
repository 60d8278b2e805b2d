package io.lumine.mythiccrucible;

import org.bukkit.Server;
import standin.Launcher;
import standin.assets.AssetsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the stand-in server with the real plug-in in a working folder, as the launcher does,
 * and keeps everything printed to the console for assertions. Each test class runs in its own JVM.
 */
public final class TestServer {

    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();

    private TestServer() {
    }

    /** The host's data folder: items in items/ and packs/&lt;pack&gt;/items/, its config files. */
    public static File hostFolder(File dir) {
        return new File(dir, "plugins/Mythic");
    }

    public static void write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    public static Server start(File dir) {
        // Pack generation runs 100 ticks after start; its asset download goes to the local stand-in.
        if (System.getProperty("crucible.vanillaAssets.url") == null) {
            try {
                System.setProperty("crucible.vanillaAssets.url", AssetsServer.manifestUrl(AssetsServer.start(0)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        PrintStream out = System.out;
        System.setOut(new PrintStream(new Tee(out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new Tee(System.err), true, StandardCharsets.UTF_8));
        return Launcher.start(dir, false);
    }

    public static String console() {
        synchronized (CONSOLE) {
            return CONSOLE.toString(StandardCharsets.UTF_8);
        }
    }

    public static void command(String line) {
        Server server = Launcher.getServer();
        server.runOnMain(() -> server.dispatchCommand(server.getConsoleSender(), line));
    }

    public static void stop() {
        Launcher.stop();
    }

    private static final class Tee extends OutputStream {
        private final OutputStream original;

        Tee(OutputStream original) {
            this.original = original;
        }

        @Override
        public void write(int b) throws IOException {
            original.write(b);
            synchronized (CONSOLE) {
                CONSOLE.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            original.write(b, off, len);
            synchronized (CONSOLE) {
                CONSOLE.write(b, off, len);
            }
        }
    }
}
