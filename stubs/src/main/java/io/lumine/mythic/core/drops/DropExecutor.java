// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.drops;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.packs.PackExecutor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns drop lines into drops: {@code <host item | material | drop table> [amount|min-max] [chance]}.
 * Named drop tables are read from {@code droptables/**.yml} (host and packs), key → {@code Drops} list.
 */
public class DropExecutor {
    private final Map<String, DropTable> tables = new ConcurrentHashMap<>();

    public DropExecutor() {
    }

    public void load() {
        tables.clear();
        File data = MythicBukkit.inst().getDataFolder();
        List<File> folders = new ArrayList<>();
        folders.add(new File(data, "droptables"));
        File[] packs = new File(data, "packs").listFiles(File::isDirectory);
        if (packs != null) for (File p : packs) folders.add(new File(p, "droptables"));
        for (File folder : folders) {
            for (File f : PackExecutor.walkYaml(folder)) {
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
                for (String key : yml.getKeys(false)) {
                    tables.put(key.toLowerCase(), new DropTable(f.getAbsolutePath(), key, yml.getStringList(key + ".Drops"), false));
                }
            }
        }
    }

    public Optional<DropTable> getDropTable(String name) {
        return Optional.ofNullable(name == null ? null : tables.get(name.toLowerCase()));
    }

    /** The drop a line names, or null when it names nothing known. */
    public Drop getDrop(String source, String line) {
        if (line == null || line.isBlank()) return null;
        String[] parts = line.trim().split("\\s+");
        String name = parts[0];
        double min = 1, max = 1, chance = 1;
        try {
            if (parts.length > 1) {
                String a = parts[1];
                int dash = a.indexOf('-', 1);
                if (dash > 0) {
                    min = Double.parseDouble(a.substring(0, dash));
                    max = Double.parseDouble(a.substring(dash + 1));
                } else {
                    min = max = Double.parseDouble(a);
                }
            }
            if (parts.length > 2) chance = Double.parseDouble(parts[2]);
        } catch (NumberFormatException e) {
            MythicLogger.error("Bad drop line ''{0}'' in {1}", line, source);
            return null;
        }
        Optional<MythicItem> item = MythicBukkit.inst().getItemManager().getItem(name);
        if (item.isPresent()) return new MythicItemDrop(line, item.get(), min, max, chance);
        Material mat = Material.matchMaterial(name);
        if (mat != null) return new ItemDrop(line, mat, min, max, chance);
        Optional<DropTable> table = getDropTable(name);
        if (table.isPresent()) return new DropTableDrop(line, table.get(), min, max, chance);
        return null;
    }
}
