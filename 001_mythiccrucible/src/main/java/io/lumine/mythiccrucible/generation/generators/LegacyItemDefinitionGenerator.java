/*
 * Builds per-material item definitions for legacy custom-model-data items. The first item on a
 * material loads that material's item definition from the vanilla resource pack and wraps its
 * model in a RangedDispatchDef. Every later item on the same material adds one entry to that
 * dispatch. The same is done for each overlay version, but only where the overlay pack's item file
 * differs from the vanilla one. Results build up in the shared session maps until
 * writeLegacyDefinitions serialises them to JSON. setResourcePacks must run first, because both
 * loaders read the packs from the session.
 */
package io.lumine.mythiccrucible.generation.generators;

import com.google.common.collect.Maps;
import com.google.gson.Gson;

import io.lumine.mythic.bukkit.commands.CommandHelper;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersion;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.generation.GenerationFeedbackProvider;
import io.lumine.mythiccrucible.generation.GenerationFileLayout;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.GenerationSession;
import io.lumine.mythiccrucible.generation.ItemGenerationData;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.serialization.ItemDefWrapper;
import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;
import io.lumine.mythiccrucible.generation.serialization.items.RangedDispatchDef;
import io.lumine.mythiccrucible.utils.pack.GsonZipLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;

public final class LegacyItemDefinitionGenerator {
    private final Gson gson;
    private final GenerationFileLayout layout;
    /**
     * Shared generation state that holds the resource packs and the per-material and per-version
     * definition maps this class fills and later writes.
     */
    private final GenerationSession session;

    public LegacyItemDefinitionGenerator(Gson gson, GenerationFileLayout layout, GenerationSession session) {
        this.gson = gson;
        this.layout = layout;
        this.session = session;
    }

    /**
     * Both loaders read these packs from the session, so until a vanilla pack is set every load
     * returns null and processItemDefinition records nothing.
     */
    public void setResourcePacks(File vanillaResourcePack, Map<MinecraftVersion, File> overlayResourcePacks) {
        session.setVanillaResourcePack(vanillaResourcePack);
        session.setOverlayResourcePacks(overlayResourcePacks);
    }

    /**
     * Registers one Crucible item's model under a material: the first call for a material creates
     * the wrapped definition, and each later call appends a range entry keyed by the custom model
     * data value model.
     */
    public void processItemDefinition(CommandSender output, ItemGenerationData itemData, Material material, int model, boolean overlaysEnabled) {
        // Items without a material or with a non-positive custom model data value get no legacy
        // entry.
        if (material == null || model <= 0) {
            return;
        }

        GenerationFeedbackProvider feedback = GenerationFeedbackProvider.fromItem(itemData);

        if (!session.getLegacyDefinitionAssignment().containsKey(material)) {
            // computeIfAbsent stores nothing when the loader returns null, so a material whose
            // vanilla definition could not be loaded stays absent and is tried again on the next
            // item.
            ItemDefWrapper legacyDefinitionWrapper = session.getLegacyDefinitionAssignment().computeIfAbsent(material, m -> buildLegacyItemDefinition(output, m, feedback));
            if (legacyDefinitionWrapper != null) {
                ItemDefinition originalItemDef = legacyDefinitionWrapper.getModel();
                // From here on the stored wrapper holds a RangedDispatchDef, and the else branch
                // below casts on that; example: the first DIAMOND_SWORD item with model 1001 gives
                // a dispatch over the vanilla model with one entry at 1001.
                RangedDispatchDef rangedDispatchDef = new RangedDispatchDef(originalItemDef);
                rangedDispatchDef.addEntry(itemData.getItemDefinitionData().getModel(), model);
                legacyDefinitionWrapper.setModel(rangedDispatchDef);
            }
            if (overlaysEnabled && session.getOverlayResourcePacks() != null && !session.getOverlayResourcePacks().isEmpty()) {
                for (Map.Entry<MinecraftVersion, File> versionEntry : session.getOverlayResourcePacks().entrySet()) {
                    MinecraftVersion version = versionEntry.getKey();
                    // Returns null when the overlay's item file is missing or identical to
                    // vanilla, so versions that don't change this material get no overlay entry.
                    ItemDefWrapper overlayDef = buildLegacyItemDefinition(output, material, version, feedback);
                    if (overlayDef != null) {
                        session.getLegacyOverlayDefinitionAssignment()
                            .computeIfAbsent(version, v -> Maps.newConcurrentMap())
                            .compute(material, (mat, existing) -> {
                                // First item for this material in this version, so the overlay's
                                // own model is wrapped the same way as the main definition.
                                if (existing == null) {
                                    ItemDefinition original = overlayDef.getModel();
                                    RangedDispatchDef ranged = new RangedDispatchDef(original);
                                    ranged.addEntry(itemData.getItemDefinitionData().getModel(), model);
                                    overlayDef.setModel(ranged);
                                    return overlayDef;
                                } else {
                                    // An entry already exists, so its model was wrapped earlier
                                    // and only the new range entry is added.
                                    RangedDispatchDef ranged = (RangedDispatchDef) existing.getModel();
                                    ranged.addEntry(itemData.getItemDefinitionData().getModel(), model);
                                    return existing;
                                }
                            });
                    }
                }
            }
        } else {
            // The model was wrapped into a RangedDispatchDef when the material was first stored,
            // so this cast holds; example: a second DIAMOND_SWORD item with model 1002 adds an
            // entry beside 1001.
            RangedDispatchDef rangedDispatchDef = (RangedDispatchDef) session.getLegacyDefinitionAssignment().get(material).getModel();
            rangedDispatchDef.addEntry(itemData.getItemDefinitionData().getModel(), model);
            if (overlaysEnabled && session.getOverlayResourcePacks() != null && !session.getOverlayResourcePacks().isEmpty()) {
                for (Map.Entry<MinecraftVersion, File> versionEntry : session.getOverlayResourcePacks().entrySet()) {
                    MinecraftVersion version = versionEntry.getKey();
                    // A version with no map yet is skipped here, since maps are only created after
                    // some earlier item produced an overlay for that version.
                    Map<Material, ItemDefWrapper> perVersionMap = session.getLegacyOverlayDefinitionAssignment().get(version);
                    if (perVersionMap != null) {
                        ItemDefWrapper existingOverlay = perVersionMap.get(material);
                        if (existingOverlay != null) {
                            RangedDispatchDef ranged = (RangedDispatchDef) existingOverlay.getModel();
                            ranged.addEntry(itemData.getItemDefinitionData().getModel(), model);
                        } else {
                            // The version already has overlays for other materials but not for
                            // this one, so it is loaded and wrapped now.
                            ItemDefWrapper overlayDef = buildLegacyItemDefinition(output, material, version, feedback);
                            if (overlayDef != null) {
                                ItemDefinition original = overlayDef.getModel();
                                RangedDispatchDef ranged = new RangedDispatchDef(original);
                                ranged.addEntry(itemData.getItemDefinitionData().getModel(), model);
                                overlayDef.setModel(ranged);
                                session.getLegacyOverlayDefinitionAssignment()
                                    .computeIfAbsent(version, v -> Maps.newConcurrentMap())
                                    .put(material, overlayDef);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one JSON file per stored material, then the overlay definitions under per-version
     * folders; a failed write is logged and the loop moves on to the next file.
     */
    public void writeLegacyDefinitions(CommandSender output) {
        CommandHelper.send(output, PackGenerationManager.getPrefix() + "Generating Legacy Definitions...");

        for (Map.Entry<Material, ItemDefWrapper> materialEntry : session.getLegacyDefinitionAssignment().entrySet()) {
            Material material = materialEntry.getKey();
            // Example: DIAMOND_SWORD becomes diamond_sword.json under the item definition base;
            // Locale.ROOT keeps the lowercase name the same whatever the server locale.
            String materialPath = File.separatorChar + material.toString().toLowerCase(Locale.ROOT) + ".json";
            File materialFile = new File(layout.getMcItemDefBase(), materialPath);
            ItemDefWrapper materialBase = materialEntry.getValue();
            // Parent folders are created first so that the FileWriter can open the file on a fresh
            // output tree.
            materialFile.getParentFile().mkdirs();
            try (FileWriter reader = new FileWriter(materialFile)) {
                gson.toJson(materialBase, reader);
            } catch (IOException e) {
                GenerationLog.error("Failed to write legacy item definition " + materialFile.getAbsolutePath() + " (material=" + material + ")", e);
            }
        }

        // Write legacy overlay definitions into versioned overlay resource packs
        if (!session.getLegacyOverlayDefinitionAssignment().isEmpty()) {
            CommandHelper.send(output, PackGenerationManager.getPrefix() + "Generating Legacy Overlay Definitions...");
            for (Map.Entry<MinecraftVersion, Map<Material, ItemDefWrapper>> versionEntry : session.getLegacyOverlayDefinitionAssignment().entrySet()) {
                MinecraftVersion version = versionEntry.getKey();
                Map<Material, ItemDefWrapper> perVersionMap = versionEntry.getValue();
                if (perVersionMap == null || perVersionMap.isEmpty()) continue;
                // Example: version 1.21.4 gives crucible_1_21_4/assets/minecraft/items under the
                // output folder.
                String versionPrefix = "crucible_" + version.getVersion().replace(".", "_");
                String baseOverlayPath = versionPrefix + "/assets/minecraft/items".replace("/", File.separator);
                for (Map.Entry<Material, ItemDefWrapper> matEntry : perVersionMap.entrySet()) {
                    Material material = matEntry.getKey();
                    ItemDefWrapper overlayWrapper = matEntry.getValue();
                    if (overlayWrapper == null) continue;
                    String materialPath = File.separator + material.toString().toLowerCase(Locale.ROOT) + ".json";
                    File outFile = new File(layout.getOutputFolder(), baseOverlayPath + materialPath);
                    outFile.getParentFile().mkdirs();
                    try (FileWriter writer = new FileWriter(outFile)) {
                        gson.toJson(overlayWrapper, writer);
                    } catch (IOException e) {
                        GenerationLog.error("Failed to write legacy overlay definition " + outFile.getAbsolutePath() + " (material=" + material + ", version=" + version.getVersion() + ")", e);
                    }
                }
            }
        }
    }

    /**
     * Reads assets/minecraft/items/<material>.json from the vanilla pack zip. Returns null when no
     * vanilla pack is set or the load throws, and logs the failure with the item's feedback
     * context.
     */
    private ItemDefWrapper buildLegacyItemDefinition(CommandSender output, Material material, GenerationFeedbackProvider feedback) {
        String materialPath = File.separatorChar + material.toString().toLowerCase(Locale.ROOT) + ".json";
        File materialFile = new File(layout.getMcItemDefBase(), materialPath);
        ItemDefWrapper wrapper = null;
        if (session.getVanillaResourcePack() != null) {
            String vanillaItemFilePath = "assets/minecraft/items".replace("/", File.separator) + materialPath;
            try {
                wrapper = GsonZipLoader.loadJsonFromZip(ItemDefWrapper.class,  session.getVanillaResourcePack(), vanillaItemFilePath);
            } catch (Throwable ex) {
                MythicLogger.error("Failed to load Legacy Definition for material {0}", material.toString());
                GenerationLog.error("Failed to load legacy definition for material " + material + " (pack=" + session.getVanillaResourcePack().getAbsolutePath() + ")", feedback, ex);
            }
        }
        return wrapper;
    }

    /**
     * Loads one version's overlay copy of the material's item definition and returns null in every
     * case where the overlay adds nothing.
     */
    private ItemDefWrapper buildLegacyItemDefinition(CommandSender output, Material material, MinecraftVersion version, GenerationFeedbackProvider feedback) {
        String materialPath = File.separatorChar + material.toString().toLowerCase(Locale.ROOT) + ".json";
        String vanillaItemFilePath = "assets/minecraft/items".replace("/", File.separator) + materialPath;
        if (session.getVanillaResourcePack() == null) return null;

        try {
            if (session.getOverlayResourcePacks() == null) return null;

            File overlayZip = session.getOverlayResourcePacks().get(version);
            if (overlayZip == null) return null;

            String overlayContent = GsonZipLoader.loadStringFromZip(overlayZip, vanillaItemFilePath);
            // The overlay pack has no file for this material.
            if (overlayContent == null) return null;

            String vanillaContent = GsonZipLoader.loadStringFromZip(session.getVanillaResourcePack(), vanillaItemFilePath);
            // This compares the raw text, so an overlay file identical to vanilla gives no
            // definition; if the vanilla pack lacks the file, the overlay one is still used.
            if (vanillaContent != null && overlayContent.equals(vanillaContent)) return null;

            return GsonZipLoader.loadJsonFromZip(ItemDefWrapper.class, overlayZip, vanillaItemFilePath);
        } catch (Throwable ex) {
            MythicLogger.error("Failed to load Legacy Overlay Definition for material {0}", material.toString());
            GenerationLog.error("Failed to load legacy overlay definition for material " + material + " (version=" + version.getVersion() + ")", feedback, ex);
            return null;
        }
    }
}
