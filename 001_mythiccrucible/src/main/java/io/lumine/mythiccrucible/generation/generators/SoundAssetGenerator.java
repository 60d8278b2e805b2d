/*
 * Events are first built from the loose .ogg files, then the files are copied into the pack's
 * sounds folder and the events are merged into its sounds.json. If the build finds no event,
 * nothing is copied or written. Events already in the file that are not rebuilt are kept. Any
 * event that is rebuilt replaces the old entry of the same key.
 */
package io.lumine.mythiccrucible.generation.generators;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.lumine.mythic.bukkit.commands.CommandHelper;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.GenerationFileLayout;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.serialization.SoundsWrapper;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;

/**
 * Puts the plugin's loose sounds into the pack: the {@code .ogg} files of
 * {@code <data folder>/sounds/} go to assets/&lt;ns&gt;/sounds/ and their events to
 * assets/&lt;ns&gt;/sounds.json (see {@link SoundWrapperGenerator}). Events already in a
 * sounds.json of the output are kept unless redefined.
 */
public final class SoundAssetGenerator {
    private final GenerationFileLayout layout;

    public SoundAssetGenerator(GenerationFileLayout layout) {
        this.layout = layout;
    }

    public void generateSounds(CommandSender output) {
        File dataFolder = MythicCrucible.inst().getDataFolder();
        File source = new File(dataFolder, SoundWrapperGenerator.SOURCE_FOLDER);
        // build returns an empty wrapper when the sounds folder does not exist, which ends the
        // method at the next check.
        SoundsWrapper sounds = new SoundWrapperGenerator().build(dataFolder, layout.getNamespace());
        if (sounds.getSounds().isEmpty()) return;

        CommandHelper.send(output, PackGenerationManager.getPrefix() + "Generating " + sounds.getSounds().size() + " sound event(s)...");
        // Every .ogg file is copied, including files whose names produced no event key.
        copySoundFiles(source.toPath(), layout.getCrucibleSoundsBase().toPath());

        File file = layout.getCrucibleSoundsFile();
        JsonObject json = new JsonObject();
        // If the existing file cannot be parsed, the error is logged and json stays empty. The
        // write below then drops every earlier event, and a non-object file is replaced the same
        // way.
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                JsonElement existing = JsonParser.parseReader(reader);
                if (existing.isJsonObject()) json = existing.getAsJsonObject();
            } catch (Exception e) {
                GenerationLog.error("Failed to read existing sounds file " + file.getAbsolutePath(), e);
            }
        }
        // JsonObject.add replaces a member of the same key, so each rebuilt event overwrites its
        // old definition.
        for (Map.Entry<String, SoundsWrapper.SoundEntry> e : sounds.getSounds().entrySet()) {
            json.add(e.getKey(), PackGenerationManager.getGson().toJsonTree(e.getValue()));
        }
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), PackGenerationManager.getGson().toJson(json), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenerationLog.error("Failed to write sounds file " + file.getAbsolutePath(), e);
        }
    }

    private static void copySoundFiles(Path source, Path target) {
        try (Stream<Path> walk = Files.walk(source)) {
            // The extension match ignores case. Relativizing and then resolving keeps the
            // subfolders, so sounds/weapons/swing.ogg lands at <sounds base>/weapons/swing.ogg.
            walk.filter(p -> Files.isRegularFile(p) && p.toString().toLowerCase(Locale.ROOT).endsWith(".ogg")).forEach(p -> {
                Path out = target.resolve(source.relativize(p));
                try {
                    Files.createDirectories(out.getParent());
                    Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // A failed copy is logged and the walk goes on with the other files.
                    GenerationLog.error("Failed to copy sound " + p + " -> " + out, e);
                }
            });
        } catch (IOException e) {
            GenerationLog.error("Failed to list sound files in " + source, e);
        }
    }
}
