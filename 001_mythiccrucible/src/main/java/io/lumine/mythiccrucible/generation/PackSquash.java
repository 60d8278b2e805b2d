/*
 * Builds a settings file for one run, starts the PackSquash process with output going to a log
 * file, and waits for it up to a time limit. The process counts as successful only with exit code
 * 0 and a non-empty output zip. On success, that zip is copied over the caller's zip and then
 * archived in the cache, which is pruned to its size. Every failure is logged and reported as
 * false instead of being thrown.
 */
package io.lumine.mythiccrucible.generation;

import io.lumine.mythic.bukkit.utils.logging.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the external PackSquash program over the generated pack folder to get a smaller zip.
 * <p>
 * The user's settings file is used as a template: its {@code pack_directory} and
 * {@code output_file_path} lines are replaced by the run's folders and the result is written to
 * {@code <generation>/packsquash/run.toml}. A successful result replaces the plain zip, and a copy
 * is kept in {@code packsquash/cache/}, which holds the newest {@code cacheSize} results.
 */
public class PackSquash {
    /**
     * After this wait the process is killed and the run counts as failed.
     */
    private static final long TIMEOUT_MINUTES = 10;

    private final File generationFolder;
    private final File executable;
    private final File settings;
    private final int cacheSize;

    public PackSquash(File generationFolder, String executablePath, String settingsPath, int cacheSize) {
        this.generationFolder = generationFolder;
        this.executable = new File(executablePath);
        this.settings = new File(settingsPath);
        // A negative size is treated as 0, which turns caching off.
        this.cacheSize = Math.max(0, cacheSize);
    }

    /**
     * @return true when PackSquash ran and its zip replaced {@code zip}
     */
    public boolean squash(File packFolder, File zip) {
        // Checked before any folder or file is created, so a wrong path leaves nothing behind.
        if (!executable.isFile() || !executable.canExecute()) {
            GenerationLog.error("PackSquash executable not found or not executable: " + executable.getAbsolutePath(), (Throwable) null);
            return false;
        }
        File workFolder = new File(generationFolder, "packsquash");
        workFolder.mkdirs();
        File output = new File(workFolder, "squashed.zip");
        File runSettings = new File(workFolder, "run.toml");
        try {
            // Deletes the previous output first, so a run that exits with 0 but writes nothing is
            // not mistaken for success by the file check below.
            Files.deleteIfExists(output.toPath());
            Files.writeString(runSettings.toPath(), buildSettings(packFolder, output), StandardCharsets.UTF_8);

            Process process = new ProcessBuilder(executable.getAbsolutePath(), runSettings.getAbsolutePath())
                    .directory(workFolder)
                    .redirectErrorStream(true)
                    .redirectOutput(new File(workFolder, "last-run.log"))
                    .start();
            // waitFor with a timeout returns false while the process is still running, and this
            // does not stop it, hence the forced kill.
            if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                GenerationLog.error("PackSquash did not finish within " + TIMEOUT_MINUTES + " minutes", (Throwable) null);
                return false;
            }
            if (process.exitValue() != 0 || !output.isFile() || output.length() == 0) {
                GenerationLog.error("PackSquash failed with exit code " + process.exitValue()
                        + " (see " + new File(workFolder, "last-run.log").getAbsolutePath() + ")", (Throwable) null);
                return false;
            }
            // Copied rather than moved, because keepInCache still needs the output file.
            Files.copy(output.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            keepInCache(workFolder, output);
            Log.info("PackSquash reduced the pack to " + zip.length() + " bytes");
            return true;
        } catch (IOException e) {
            GenerationLog.error("Failed to run PackSquash " + executable.getAbsolutePath(), e);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so code further up still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            GenerationLog.error("Interrupted while running PackSquash", e);
            return false;
        }
    }

    private String buildSettings(File packFolder, File output) throws IOException {
        List<String> lines = new ArrayList<>();
        // The run's own two keys go first. Any template lines with these keys are skipped below,
        // so each key appears exactly once.
        lines.add("pack_directory = " + tomlString(packFolder.getAbsolutePath()));
        lines.add("output_file_path = " + tomlString(output.getAbsolutePath()));
        if (settings.isFile()) {
            for (String line : Files.readAllLines(settings.toPath(), StandardCharsets.UTF_8)) {
                String key = line.trim();
                // The check runs on the trimmed line, so indented keys and forms without spaces
                // such as "pack_directory=..." are dropped as well.
                if (key.startsWith("pack_directory") || key.startsWith("output_file_path")) continue;
                lines.add(line);
            }
        }
        return String.join("\n", lines) + "\n";
    }

    private static String tomlString(String value) {
        // Backslashes are escaped before quotes so that the added escapes are not doubled:
        // C:\packs becomes "C:\\packs".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void keepInCache(File workFolder, File output) throws IOException {
        if (cacheSize == 0) return;
        File cache = new File(workFolder, "cache");
        cache.mkdirs();
        // The millisecond timestamp gives each run its own name.
        Files.copy(output.toPath(), new File(cache, "pack-" + System.currentTimeMillis() + ".zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
        File[] cached = cache.listFiles((dir, name) -> name.endsWith(".zip"));
        if (cached == null || cached.length <= cacheSize) return;
        // Newest first by modification time, with the name in reverse order as the tie-break.
        // Everything from index cacheSize onward is deleted: with a size of 3 and 5 zips, the 2
        // oldest go.
        Arrays.sort(cached, Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName, Comparator.reverseOrder()));
        for (int i = cacheSize; i < cached.length; i++) {
            Files.deleteIfExists(cached[i].toPath());
        }
    }
}
