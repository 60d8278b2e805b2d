// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.packs;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.constants.ConfigFileType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The packs in {@code <host data>/packs/}. Config files of a kind are the {@code **.yml} files in the
 * kind's folder of the host data folder and of every pack. The host data folder is a pack of its own
 * (with its {@code Assets/}), not listed among the packs.
 */
public class PackExecutor {
    /** A config file and the pack it belongs to (the host's own pack for the host's own folders). */
    public record ConfigFile(Pack pack, File file) {
    }

    private final Map<String, Pack> packs = new LinkedHashMap<>();
    private Pack hostPack;

    public PackExecutor() {
    }

    public File getPacksFolder() {
        return new File(MythicBukkit.inst().getDataFolder(), "packs");
    }

    public void load() {
        packs.clear();
        hostPack = new Pack(MythicBukkit.inst().getDataFolder());
        File[] dirs = getPacksFolder().listFiles(File::isDirectory);
        if (dirs == null) return;
        java.util.Arrays.sort(dirs, Comparator.comparing(File::getName));
        for (File d : dirs) packs.put(d.getName().toLowerCase(), new Pack(d));
    }

    public Collection<Pack> getPacks() {
        return packs.values();
    }

    public List<ConfigFile> getConfigFiles(ConfigFileType type) {
        List<ConfigFile> out = new ArrayList<>();
        for (File f : walkYaml(findFolder(MythicBukkit.inst().getDataFolder(), type))) out.add(new ConfigFile(hostPack, f));
        for (Pack pack : packs.values()) {
            for (File f : walkYaml(findFolder(pack.getFolder(), type))) out.add(new ConfigFile(pack, f));
        }
        return out;
    }

    public List<File> getFiles(ConfigFileType type) {
        List<File> out = new ArrayList<>();
        for (ConfigFile c : getConfigFiles(type)) out.add(c.file());
        return out;
    }

    private static File findFolder(File parent, ConfigFileType type) {
        File[] children = parent == null ? null : parent.listFiles(File::isDirectory);
        if (children != null) {
            for (String name : type.getFolderNames())
                for (File c : children) if (c.getName().equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    /** Every {@code .yml}/{@code .yaml} file under a folder, sorted by path; empty when it is missing. */
    public static List<File> walkYaml(File folder) {
        List<File> out = new ArrayList<>();
        if (folder == null || !folder.isDirectory()) return out;
        try (Stream<Path> s = Files.walk(folder.toPath())) {
            s.filter(Files::isRegularFile)
                    .filter(p -> p.toString().toLowerCase().endsWith(".yml") || p.toString().toLowerCase().endsWith(".yaml"))
                    .sorted().forEach(p -> out.add(p.toFile()));
        } catch (IOException e) {
            io.lumine.mythic.core.logging.MythicLogger.error("Could not read " + folder + ": " + e);
        }
        return out;
    }
}
