package io.lumine.mythiccrucible.items.lore;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Named lore templates, read from the YAML files in each pack's "LoreTemplates" folder. Each top
 * level node is a template: either a list of lines, or a section with a "Lore" list. Names are
 * matched ignoring case; when two files name the same template, the first read wins.
 */
public class LoreTemplateManager extends ReloadableModule<MythicCrucible> {
    public static final String FOLDER = "LoreTemplates";

    private final Map<String, LoreTemplate> templates = Maps.newConcurrentMap();

    public LoreTemplateManager(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        templates.clear();
        for (Pack pack : MythicBukkit.inst().getPackManager().getPacks()) {
            File folder = pack.getPackFolder(FOLDER);
            if (folder == null || !folder.isDirectory()) {
                continue;
            }
            loadFolder(folder);
        }
    }

    private void loadFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                loadFolder(file);
            } else if (file.getName().endsWith(".yml") || file.getName().endsWith(".yaml")) {
                loadFile(file);
            }
        }
    }

    private void loadFile(File file) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String node : yaml.getKeys(false)) {
            List<String> lines;
            if (yaml.isList(node)) {
                lines = yaml.getStringList(node);
            } else if (yaml.isList(node + ".Lore")) {
                lines = yaml.getStringList(node + ".Lore");
            } else {
                MythicLogger.error("Lore template " + node + " in " + file.getName() + " has no lines");
                continue;
            }
            templates.putIfAbsent(node.toLowerCase(Locale.ROOT), new LoreTemplate(node, lines));
        }
    }

    @Override
    public void unload() {
        templates.clear();
    }

    public Optional<LoreTemplate> getLoreTemplate(String name) {
        if (name == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(templates.get(name.toLowerCase(Locale.ROOT)));
    }

    /**
     * A template made from an item's own lore lines; it is not registered under any name.
     */
    public LoreTemplate createLoreTemplate(List<String> lore) {
        return new LoreTemplate(null, lore == null ? new ArrayList<>() : lore);
    }
}
