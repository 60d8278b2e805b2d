/*
 * Merges the font provider entries of every font entry from the fonts manager into one JSON font
 * file, copying each local font's PNG into the generated pack. An existing merged file is read
 * first and new providers are appended to its list, so earlier entries are kept. A missing, empty
 * or unreadable file starts from an empty wrapper. Entries in a foreign namespace get only a JSON
 * provider, while local entries need their texture under the pack's Assets/textures folder or are
 * skipped entirely. The merged wrapper is then written back and returned.
 */
package io.lumine.mythiccrucible.generation.generators;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.commands.CommandHelper;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.GenerationFileLayout;
import io.lumine.mythiccrucible.generation.GenerationIO;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.serialization.FontsWrapper;
import io.lumine.mythiccrucible.items.fonts.FontEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.bukkit.command.CommandSender;

/**
 * Responsible for copying font textures and merging the font provider JSON file.
 */
public final class FontAssetGenerator {

    private final MythicCrucible plugin;
    private final GenerationFileLayout layout;
    private final GenerationIO io;

    public FontAssetGenerator(MythicCrucible plugin, GenerationFileLayout layout, GenerationIO io) {
        this.plugin = plugin;
        this.layout = layout;
        this.io = io;
    }

    public FontsWrapper buildFontImages(CommandSender output) {
        FontsWrapper generatedFonts;
        if (layout.getCrucibleFontsFile().exists()) {
            try (
                    BufferedReader reader = new BufferedReader(new FileReader(layout.getCrucibleFontsFile()), 65536)
            ) {
                // Gson yields null for an empty document, and that case falls back to an empty
                // wrapper.
                generatedFonts = PackGenerationManager.getGson().fromJson(reader, FontsWrapper.class);
                if (generatedFonts == null) generatedFonts = new FontsWrapper();
            } catch (IOException e) {
                CommandHelper.sendError(output, PackGenerationManager.getPrefix() + " Failed to generate merged font file. See console for error");
                GenerationLog.error("Failed to read merged font file " + layout.getCrucibleFontsFile().getAbsolutePath(), e);
                generatedFonts = new FontsWrapper();
            }
        } else {
            generatedFonts = new FontsWrapper();
        }
        for (FontEntry fontEntry : this.plugin.getFontsManager().getFontEntries()) {
            String path = fontEntry.getPath();
            // An entry without a path gets neither a texture copy nor a provider.
            if (path == null) continue;

            Pack pack = fontEntry.getPack();
            // GenerationNamespace from the pack config picks the output texture folder; it is null
            // when there is no pack or no config.
            String namespace = (pack != null && pack.getConfig() != null)
                    ? pack.getConfig().getString("GenerationNamespace", null) : null;
            String namespacePrefix = pack != null ? io.prependNamespace(pack) : io.prependNamespace();

            // A path containing a colon that does not start with this pack's namespace prefix
            // refers to another namespace's texture, so only the provider is added.
            if (path.contains(":") && !path.startsWith(namespacePrefix)) {
                // Foreign namespace - skip file copy, just add JSON entry
            } else {
                File folder = new File(fontEntry.getPack().getPackFolder("Assets"), "textures");

                // The namespace part is dropped before normalizing, so "ns:glyphs/a" looks up
                // glyphs/a.png under the pack's textures folder.
                String localPath = path.contains(":") ? path.substring(path.indexOf(':') + 1) : path;
                File file = new File(folder, io.normalizePath(localPath) + ".png");
                // A missing source texture is logged, and continue also skips adding this entry's
                // provider.
                if (!file.exists()) {
                    Log.info("font file not found {0} (pack={1})", file.getAbsolutePath(), fontEntry.getPack().getName());
                    continue;
                }
                File textureOut = new File(layout.getCrucibleTexturesBase(namespace), io.normalizePath(localPath) + ".png");
                // Parent folders are created first because the texture output path can be several
                // directories deep.
                textureOut.getParentFile().mkdirs();
                try {
                    TextureCopyGenerator.copyTextureFiles(file, textureOut, null);
                } catch (IOException e) {
                    // A copy failure is rethrown unchecked and aborts the whole build before the
                    // merged file is written.
                    throw new RuntimeException(e);
                }
            }

            // Both branches reach this line, so foreign and copied fonts alike gain a provider
            // entry.
            generatedFonts.getProviders().add(fontEntry.toWrapperEntry());
        }
        layout.getCrucibleFontsBase().mkdirs();
        try (FileWriter writer = new FileWriter(layout.getCrucibleFontsFile())) {
            PackGenerationManager.getGson().toJson(generatedFonts, writer);
        } catch (IOException e) {
            // A write failure is only logged; the caller still receives the merged wrapper held in
            // memory.
            GenerationLog.error("Failed to write merged font file " + layout.getCrucibleFontsFile().getAbsolutePath(), e);
        }
        return generatedFonts;
    }
}
