/*
 * Copies externally built resource packs and merge folders into the generated pack. HappyHUD,
 * MythicHUD and Emojy are found as sibling plugin folders next to this plugin's data folder, and
 * ModelEngine is found through the plugin manager. Any source that is switched off or not on disk
 * is skipped without output. HappyHUD and Emojy content goes into the pack base assets folder,
 * while MythicHUD, ModelEngine, the base merged folder and each pack's merge folder are copied
 * onto the output root. A failed copy is logged and the next source is still processed.
 */
package io.lumine.mythiccrucible.generation.generators;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.commands.CommandHelper;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.GenerationFileLayout;
import io.lumine.mythiccrucible.generation.GenerationIO;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.PackGenerationManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Merges optional external resource-pack sources into the output folder:
 * <ul>
 *   <li>{@link #mergeOptionalPacks}: HappyHUD/MythicHUD/Emojy/ModelEngine
 *       resource packs, each gated on a flag
 *       ({@code PackGenerationManager.isMerging*()}).</li>
 *   <li>{@link #copyBaseAndMergeFolders}: the base merged folder
 *       and every loaded Pack's optional {@code merge/} subfolder.</li>
 * </ul>
 */
public final class PackMergeGenerator {
    private final MythicCrucible plugin;
    private final GenerationFileLayout layout;
    private final GenerationIO io;

    public PackMergeGenerator(MythicCrucible plugin, GenerationFileLayout layout, GenerationIO io) {
        this.plugin = plugin;
        this.layout = layout;
        this.io = io;
    }

    /**
     * Handles the four sources in a fixed order: HappyHUD, MythicHUD, Emojy, then ModelEngine.
     */
    public void mergeOptionalPacks(CommandSender output) {
        if (PackGenerationManager.isMergingHappyHud()) {
            // The data folder's parent is the plugins directory, so this resolves the HappyHUD
            // plugin's own folder.
            File hhdFolder = new File(plugin.getDataFolder().getParent(), "HappyHUD");
            File hhdPack = new File(hhdFolder, "built-pack");
            if (hhdPack.exists()) {
                CommandHelper.send(output, PackGenerationManager.getPrefix() + "Processing HappyHUD Pack...");
                try {
                    // The whole built-pack folder goes into the pack base assets folder rather
                    // than the output root.
                    io.copyDirectory(hhdPack.toPath(), layout.getPackBaseAssetsFolder().toPath());
                } catch (Throwable ex) {
                    GenerationLog.error("Failed to merge HappyHUD pack " + hhdPack.getAbsolutePath(), ex);
                }
            }
        }
        if (PackGenerationManager.isMergingMythicHud()) {
            File mhdFolder = new File(plugin.getDataFolder().getParent(), "MythicHUD");
            File mhdPack = new File(mhdFolder, "built-pack");
            if (mhdPack.exists()) {
                CommandHelper.send(output, PackGenerationManager.getPrefix() + "Processing MythicHUD Pack...");
                // Directly merge with the pack output rather than the merge folder
                try {
                    io.copyDirectory(mhdPack.toPath(), layout.getOutputFolder().toPath());
                } catch (Throwable ex) {
                    GenerationLog.error("Failed to merge MythicHUD pack " + mhdPack.getAbsolutePath(), ex);
                }
                // And if the pack.mcmeta exists, merge it!
                File mcmetaFile = new File(new File(mhdFolder, "built-pack"), "pack.mcmeta");
                if (mcmetaFile.exists()) {
                    File packFile = new File(layout.getOutputFolder(), "pack.mcmeta");
                    try {
                        if (packFile.exists()) {
                            io.mergeJsonFiles(mcmetaFile.toPath(), packFile.toPath());
                        } else {
                            Files.copy(mcmetaFile.toPath(), packFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (Throwable ex) {
                        GenerationLog.error("Failed to merge MythicHUD pack.mcmeta " + mcmetaFile.getAbsolutePath(), ex);
                    }
                }
            }
        }
        if (PackGenerationManager.isMergingEmojy()) {
            File emoFolder = new File(plugin.getDataFolder().getParent(), "Emojy");
            // Only the assets subfolder of Emojy's built pack is taken, and only when it exists.
            File emoPack = new File(new File(emoFolder, "built-pack"), "assets");
            if (emoPack.exists()) {
                CommandHelper.send(output, PackGenerationManager.getPrefix() + "Processing Emojy Pack...");
                try {
                    io.copyDirectory(emoPack.toPath(), layout.getPackBaseAssetsFolder().toPath());
                } catch (Throwable ex) {
                    GenerationLog.error("Failed to merge Emojy pack " + emoPack.getAbsolutePath(), ex);
                }
            }
        }
        if (PackGenerationManager.isMergingModelEngine()) {
            // The lookup returns null when ModelEngine is not loaded, and then nothing is merged;
            // its pack lives in a folder named "resource pack".
            Plugin meg = Bukkit.getPluginManager().getPlugin("ModelEngine");
            if (meg != null) {
                CommandHelper.send(output, PackGenerationManager.getPrefix() + "Processing ModelEngine Pack...");
                File megFolder = new File(meg.getDataFolder(), "resource pack");
                File megAssets = new File(megFolder, "assets");
                // The folder is copied only when it has an assets subfolder, although the progress
                // message above is sent either way.
                if (megAssets.exists()) {
                    try {
                        io.copyDirectory(megFolder.toPath(), layout.getOutputFolder().toPath());
                    } catch (Throwable ex) {
                        GenerationLog.error("Failed to merge ModelEngine pack " + megFolder.getAbsolutePath(), ex);
                    }
                }
            }
        }
    }

    /**
     * Copies the base merged folder first, then each loaded pack's Assets/merge folder, in the
     * order the pack manager returns the packs.
     */
    public void copyBaseAndMergeFolders(CommandSender output) {
        if (layout.getMergedFolder().exists()) {
            CommandHelper.send(output, PackGenerationManager.getPrefix() + "Copying Base Pack...");
            File megAssets = new File(layout.getMergedFolder(), "assets");
            // The base folder is copied only when it contains an assets subfolder.
            if (megAssets.exists()) {
                try {
                    io.copyDirectory(layout.getMergedFolder().toPath(), layout.getOutputFolder().toPath());
                } catch (Throwable ex) {
                    GenerationLog.error("Failed to merge base pack " + layout.getMergedFolder().getAbsolutePath(), ex);
                }
            }
        }
        for (Pack pack : MythicCrucible.core().getPackManager().getPacks()) {
            File packAssetsFolder = pack.getPackFolder("Assets");
            File packMergeFolder = new File(packAssetsFolder,"merge");
            if (packMergeFolder.exists()) {
                CommandHelper.send(output,PackGenerationManager.getPrefix() + "Copying Merge folder from pack <aqua>" + pack.getName() + "<white>'...");
                try {
                    io.copyDirectory(packMergeFolder.toPath(), layout.getOutputFolder().toPath());
                } catch (Throwable ex) {
                    GenerationLog.error("Failed to merge pack folder " + packMergeFolder.getAbsolutePath(), ex);
                }
            }
        }
    }
}
