// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.stats;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.config.MythicConfigImpl;
import io.lumine.mythic.core.packs.PackExecutor;
import org.bukkit.configuration.file.YamlConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The stat registry, read from {@code stats.yml}, {@code stats/**.yml} and each pack's {@code stats/}. */
public class StatExecutor {
    private final Map<String, StatType> stats = new ConcurrentHashMap<>();

    public StatExecutor() {
    }

    public void load() {
        stats.clear();
        File data = MythicBukkit.inst().getDataFolder();
        List<File> files = new ArrayList<>();
        File single = new File(data, "stats.yml");
        if (single.isFile()) files.add(single);
        files.addAll(PackExecutor.walkYaml(new File(data, "stats")));
        File[] packs = new File(data, "packs").listFiles(File::isDirectory);
        if (packs != null) for (File p : packs) files.addAll(PackExecutor.walkYaml(new File(p, "stats")));
        for (File f : files) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
            for (String key : yml.getKeys(false)) {
                MythicConfig mc = new MythicConfigImpl(key, f, yml);
                boolean percent = mc.getBoolean("Percent", false)
                        || "PERCENT".equalsIgnoreCase(mc.getString("Type", ""));
                register(percent ? new StatType.Percent(key, mc) : new StatType(key, mc));
            }
        }
    }

    public void register(StatType type) {
        stats.put(type.getKey().toUpperCase(), type);
    }

    public Optional<StatType> getStat(String key) {
        return key == null ? Optional.empty() : Optional.ofNullable(stats.get(key.trim().toUpperCase()));
    }
}
