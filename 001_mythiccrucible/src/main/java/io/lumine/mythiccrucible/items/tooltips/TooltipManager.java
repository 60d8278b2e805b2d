/*
 * Collects tooltip definitions from every pack config file of the TOOLTIP type into a map keyed by
 * lowercase node name. load clears the map, reads each file's nodes and builds a TooltipEntry for
 * each node that has a value. It then checks that the background and frame images exist, writing a
 * .mcmeta file beside each existing image that lacks one. Missing images are only logged at debug
 * level, and the entry is stored either way.
 */
package io.lumine.mythiccrucible.items.tooltips;

import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.types.NodeListProp;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.constants.ConfigFileType;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.packs.PackExecutor;
import io.lumine.mythiccrucible.MythicCrucible;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;

import lombok.Getter;

import org.bukkit.configuration.file.YamlConfiguration;

@Getter
public class TooltipManager extends ReloadableModule<MythicCrucible> {

    /**
     * Supplies the node names read from each tooltip file in load.
     */
    private static final NodeListProp TOOLTIP_NODES = Property.NodeList(Scope.GENERATION, "");

    private final Map<String, TooltipEntry> tooltipEntries = Maps.newHashMap();
    /**
     * Becomes true once at least one entry is loaded; load and unload reset it to false.
     */
    private boolean generatingFiles = false;

    public TooltipManager(MythicCrucible plugin) {
        super(plugin, false);
        load(plugin);
    }

    @Override
    public void load(MythicCrucible mythicCrucible) {
        // Clearing first means a reload drops entries whose files or nodes no longer exist.
        tooltipEntries.clear();
        generatingFiles = false;

        // Load tooltip configurations from pack files
        for (PackExecutor.ConfigFile configFile : MythicBukkit.inst().getPackManager().getConfigFiles(ConfigFileType.TOOLTIP)) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile.file());

            for (String node : TOOLTIP_NODES.fget(configFile.file())) {
                String path = config.getString(node);
                // Nodes with no value produce no entry and leave generatingFiles unchanged.
                if (path == null) continue;

                TooltipEntry entry = new TooltipEntry(configFile.pack(), node.toLowerCase(), path);
                // Keys are lowercased, so nodes that differ only in case collapse into one entry,
                // and the last one read replaces the earlier ones.
                tooltipEntries.put(node.toLowerCase(), entry);
                validateTooltipFiles(entry);
                generatingFiles = true;
            }
        }
    }

    /**
     * Builds the same paths as TooltipEntry's getBackgroundFile and getFrameFile. A missing image
     * is logged at debug level, and an existing one is passed on to the .mcmeta check.
     */
    private void validateTooltipFiles(TooltipEntry entry) {
        File assetsPath = new File(entry.getPack().getPackFolder("Assets"), "textures");
        File backgroundFile = new File(assetsPath, entry.getSourcePath() + "_background.png");
        File frameFile = new File(assetsPath, entry.getSourcePath() + "_frame.png");

        if (!backgroundFile.exists()) {
            MythicLogger.debug(MythicLogger.DebugLevel.INFO,
                    "Missing background file for tooltip " + entry.getId() +
                            " in pack " + entry.getPack().getName() + ": " + backgroundFile.getPath());
        } else {
            ensureMcMetaExists(backgroundFile);
        }

        if (!frameFile.exists()) {
            MythicLogger.debug(MythicLogger.DebugLevel.INFO,
                    "Missing frame file for tooltip " + entry.getId() +
                            " in pack " + entry.getPack().getName() + ": " + frameFile.getPath());
        } else {
            ensureMcMetaExists(frameFile);
        }
    }

    /**
     * An existing .mcmeta is never overwritten. A new one turns blur off and clamp on, so
     * gui/fancy_background.png gets gui/fancy_background.png.mcmeta next to it.
     */
    private void ensureMcMetaExists(File imageFile) {
        File mcmetaFile = new File(imageFile.getParentFile(), imageFile.getName() + ".mcmeta");
        if (!mcmetaFile.exists()) {
            try {
                String mcmetaContent = "{\n  \"texture\": {\n    \"blur\": false,\n    \"clamp\": true\n  }\n}";
                Files.write(mcmetaFile.toPath(), mcmetaContent.getBytes());
            } catch (IOException e) {
                // A write failure is only logged, so load carries on with the remaining images and
                // entries.
                MythicLogger.debug(MythicLogger.DebugLevel.INFO,
                        "Failed to create mcmeta file for " + imageFile.getName() + ": " + e.getMessage());
            }
        }
    }

    public void unload() {
        tooltipEntries.clear();
        generatingFiles = false;
    }

    /**
     * Returns the map's live values view, which load and unload empty in place.
     */
    public Collection<TooltipEntry> getTooltips() {
        return tooltipEntries.values();
    }
}
