/*
 * For every valid painting item, the PNG in its pack's Assets/textures folder is copied to
 * painting/<variant>.png under the crucible textures of the pack's namespace. That texture is
 * added once to the paintings atlas, and a painting_variant JSON is written into a data pack in
 * the first loaded world. generate wipes and rebuilds that data pack before the loop. If the
 * rebuild fails, textures and atlas entries are still produced but no variant files are written.
 */
package io.lumine.mythiccrucible.generation.generators;

import com.google.gson.JsonObject;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.commands.CommandHelper;
import io.lumine.mythic.bukkit.utils.files.Folders;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.PackFormatTable;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.blockbench.AtlasGenerator;
import io.lumine.mythiccrucible.generation.serialization.AtlasWrapper;
import io.lumine.mythiccrucible.items.paintings.PaintingItemContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Makes each painting item a painting variant of its own:
 * <ul>
 *   <li>the texture goes to assets/&lt;ns&gt;/textures/painting/&lt;variant&gt;.png and into the
 *       paintings atlas;</li>
 *   <li>the variant (asset, size, title, author) goes to the data pack
 *       {@code <first world>/datapacks/mythiccrucible_paintings}, which is rebuilt on every run and
 *       kept apart from the armor trim data pack.</li>
 * </ul>
 */
public final class PaintingGenerator {
    static final String DATAPACK = "mythiccrucible_paintings";

    private final MythicCrucible plugin;
    private final PackGenerationManager manager;

    public PaintingGenerator(MythicCrucible plugin, PackGenerationManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    public void generate(CommandSender output, Collection<PaintingItemContext> paintings, AtlasGenerator atlasGenerator) {
        File dataRoot = prepareDataPack();
        int written = 0;
        for (PaintingItemContext painting : paintings) {
            if (!painting.isValid()) continue;
            Pack pack = painting.getItem().getPack();
            String prefix = manager.getGenerationIo().prependNamespace(pack);
            // The prefix is taken to end in one separator character, which is stripped to get the
            // folder name; the full prefix is kept for resource ids.
            String namespace = prefix.substring(0, prefix.length() - 1);
            String variant = painting.variantName();

            // The configured texture path uses '/' and has no extension, so '/' is mapped to the
            // platform separator and ".png" is appended.
            File source = new File(new File(pack.getPackFolder("Assets"), "textures"),
                    painting.getTexturePath().replace('/', File.separatorChar) + ".png");
            // A missing texture skips the painting completely: no copy, no atlas entry, no
            // variant, and it is not counted.
            if (!source.isFile()) {
                GenerationLog.error("Painting texture not found for " + variant + ": " + source.getAbsolutePath(), (Throwable) null);
                continue;
            }
            // The copy is made with a null transform so the file keeps the name <variant>.png,
            // which both the atlas entry and asset_id refer to.
            File target = new File(manager.getLayout().getCrucibleTexturesBase(namespace), "painting" + File.separator + variant + ".png");
            try {
                TextureCopyGenerator.copyTextureFiles(source, target, null);
            } catch (IOException e) {
                GenerationLog.error("Failed to copy painting texture " + source.getAbsolutePath(), e);
                continue;
            }
            // Atlas resources carry no extension; this one matches the
            // textures/painting/<variant>.png file just written.
            addToAtlas(atlasGenerator.getOrCreatePaintingsAtlas(), prefix + "painting/" + variant);

            // When dataRoot is null the variant JSON is skipped, but the painting is still counted
            // below.
            if (dataRoot != null) {
                writeVariant(new File(dataRoot, namespace + File.separator + "painting_variant" + File.separator + variant + ".json"),
                        prefix + variant, painting);
            }
            // The count covers every painting whose texture was copied. writeVariant only logs its
            // own failures, so a failed JSON write still counts.
            written++;
        }
        CommandHelper.send(output, PackGenerationManager.getPrefix() + "Wrote " + written + " painting variant(s).");
    }

    /**
     * A linear scan for an equal Single source keeps duplicate variant names from adding the same
     * entry twice, whether they come from repeated runs or repeated names.
     */
    private static void addToAtlas(AtlasWrapper atlas, String resource) {
        for (AtlasWrapper.Source s : atlas.getSources()) {
            if (s instanceof AtlasWrapper.Single single && resource.equals(single.resource)) return;
        }
        atlas.getSources().add(new AtlasWrapper.Single(resource));
    }

    /**
     * Clears and recreates the data pack; null when there is no world to hold it.
     */
    private File prepareDataPack() {
        List<World> worlds = Bukkit.getWorlds();
        if (worlds == null || worlds.isEmpty()) {
            GenerationLog.warn("No world loaded; painting variants get no data pack.");
            return null;
        }
        // Deleting the whole folder first clears variants of paintings that no longer exist.
        File packFolder = new File(worlds.get(0).getWorldFolder(), "datapacks" + File.separator + DATAPACK);
        try {
            if (packFolder.exists()) Folders.deleteDirectory(packFolder);
            File data = new File(packFolder, "data");
            // The mkdirs result is not checked. If it fails, each later variant write throws and
            // is logged on its own.
            data.mkdirs();
            JsonObject meta = new JsonObject();
            JsonObject pack = new JsonObject();
            pack.addProperty("pack_format", PackFormatTable.datapackFormatFor(ServerVersion.get()));
            pack.addProperty("description", "Painting variants of the generated items");
            meta.add("pack", pack);
            Files.writeString(new File(packFolder, "pack.mcmeta").toPath(), PackGenerationManager.getGson().toJson(meta), StandardCharsets.UTF_8);
            // This returns the data folder, not the pack root; callers append
            // <namespace>/painting_variant/.
            return data;
        } catch (Exception e) {
            GenerationLog.error("Failed to prepare painting data pack " + packFolder.getAbsolutePath(), e);
            return null;
        }
    }

    private static void writeVariant(File file, String assetId, PaintingItemContext painting) {
        JsonObject json = new JsonObject();
        // The asset id is prefix + variant. The game resolves it under textures/painting/, the
        // same place the texture was copied to.
        json.addProperty("asset_id", assetId);
        json.addProperty("width", painting.getWidth());
        json.addProperty("height", painting.getHeight());
        // Title and author are optional and are omitted when null. When present they are written
        // as text components of the form {"text": value}.
        if (painting.getTitle() != null) json.add("title", text(painting.getTitle()));
        if (painting.getAuthor() != null) json.add("author", text(painting.getAuthor()));
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), PackGenerationManager.getGson().toJson(json), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenerationLog.error("Failed to write painting variant " + file.getAbsolutePath(), e);
        }
    }

    private static JsonObject text(String value) {
        JsonObject text = new JsonObject();
        text.addProperty("text", value);
        return text;
    }
}
