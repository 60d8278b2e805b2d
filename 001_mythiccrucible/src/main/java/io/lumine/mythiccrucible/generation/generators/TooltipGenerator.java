/*
 * For each tooltip entry, the pack's namespace is worked out, the sprites folder for that
 * namespace is chosen, and the background and frame PNGs are copied there, each with its .mcmeta
 * sidecar if one exists. written counts the sprites copied, not the entries.
 */
package io.lumine.mythiccrucible.generation.generators;

import io.lumine.mythic.bukkit.commands.CommandHelper;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.GenerationFileLayout;
import io.lumine.mythiccrucible.generation.GenerationIO;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.items.tooltips.TooltipEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes the tooltip styles found by the tooltip manager: each id's background and frame become
 * the sprites textures/gui/sprites/tooltip/&lt;id&gt;_background.png and _frame.png of the pack's
 * namespace, where the game looks them up for a tooltip_style "ns:id". Their .mcmeta sidecars
 * (the nine-slice settings) go along.
 */
public final class TooltipGenerator {
    private final MythicCrucible plugin;
    private final GenerationFileLayout layout;
    private final GenerationIO io;

    public TooltipGenerator(MythicCrucible plugin, GenerationFileLayout layout, GenerationIO io) {
        this.plugin = plugin;
        this.layout = layout;
        this.io = io;
    }

    public void buildTooltips(org.bukkit.command.CommandSender output) {
        int written = 0;
        for (TooltipEntry entry : plugin.getTooltipManager().getTooltipEntries().values()) {
            String prefix = io.prependNamespace(entry.getPack());
            // The trailing separator character of the prefix is dropped to get the bare namespace.
            String namespace = prefix.substring(0, prefix.length() - 1);
            // The layout's own namespace uses the no-argument base folder, and any other namespace
            // gets a folder of its own.
            File folder = namespace.equals(layout.getNamespace())
                    ? layout.getCrucibleTooltipsBase()
                    : layout.getCrucibleTooltipsBase(namespace);
            // The background and the frame are counted separately, so one entry adds 0, 1 or 2.
            // The output paths have no extension, so ".png" is appended here.
            if (copySprite(entry.getBackgroundFile(), new File(folder, entry.getOutputBackgroundPath() + ".png"), entry)) written++;
            if (copySprite(entry.getFrameFile(), new File(folder, entry.getOutputFramePath() + ".png"), entry)) written++;
        }
        CommandHelper.send(output, PackGenerationManager.getPrefix() + "Wrote " + written + " tooltip sprite(s).");
    }

    private boolean copySprite(File source, File target, TooltipEntry entry) {
        // A missing source is logged and returns false, so the other sprite and the other entries
        // still run.
        if (!source.isFile()) {
            GenerationLog.error("Tooltip texture missing for " + entry.getId() + ": " + source.getAbsolutePath(), (Throwable) null);
            return false;
        }
        try {
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The sidecar is looked up as <source name>.mcmeta and written as <target
            // name>.mcmeta, so the nine-slice settings follow a renamed sprite.
            File meta = new File(source.getParentFile(), source.getName() + ".mcmeta");
            if (meta.isFile()) {
                Files.copy(meta.toPath(), new File(target.getParentFile(), target.getName() + ".mcmeta").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // This succeeds whether or not a sidecar existed.
            return true;
        } catch (IOException e) {
            // If only the sidecar copy fails, the PNG is already in place, but the sprite is not
            // counted.
            GenerationLog.error("Failed to copy tooltip texture " + source.getAbsolutePath(), e);
            return false;
        }
    }
}
