// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;
import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractPlayer;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.mobs.GenericCaster;
import io.lumine.mythic.api.skills.Skill;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.players.PlayerData;
import io.lumine.mythic.core.skills.mechanics.MetaSkillMechanic;
import io.lumine.mythic.core.utils.annotations.MythicCondition;
import org.bukkit.configuration.file.YamlConfiguration;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in skill manager. Skills are not rebuilt: a line becomes a {@link SkillMechanic} that,
 * when cast, logs {@code [skill] <line> caster=.. trigger=.. targets=..} and appends a
 * {@link SkillCastRecord} to {@link #CAST_LOG}. Named skills are read from {@code skills/**.yml}
 * (and each pack's {@code skills/}) so casting one runs (and records) its lines.
 */
public class SkillExecutor {
    /** Every recorded cast, oldest first; tests read and clear it. */
    public static final List<SkillCastRecord> CAST_LOG = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, Class<?>> CONDITIONS = new ConcurrentHashMap<>();
    private static final Map<String, Object> CONDITION_OWNERS = new ConcurrentHashMap<>();

    private final Map<String, List<String>> namedSkills = new ConcurrentHashMap<>();
    private final SkillEventBus eventBus = new SkillEventBus();

    public SkillExecutor() {
    }

    /** Re-reads the named skills from the skill files of the host and its packs. */
    public void load() {
        namedSkills.clear();
        File data = MythicBukkit.inst().getDataFolder();
        List<File> folders = new ArrayList<>();
        folders.add(new File(data, "skills"));
        File[] packs = new File(data, "packs").listFiles(File::isDirectory);
        if (packs != null) for (File p : packs) folders.add(new File(p, "skills"));
        for (File folder : folders) {
            for (File f : io.lumine.mythic.core.packs.PackExecutor.walkYaml(folder)) {
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
                for (String key : yml.getKeys(false)) {
                    // Only each skill's Skills list is read here, so a skill's Cooldown and
                    // Conditions sections never stop it. MythicMobs also applies those sections to
                    // a metaskill.
                    namedSkills.put(key.toLowerCase(), yml.getStringList(key + ".Skills"));
                }
            }
        }
    }

    public static List<SkillCastRecord> getCastLog() {
        synchronized (CAST_LOG) {
            return new ArrayList<>(CAST_LOG);
        }
    }

    public static void clearCastLog() {
        CAST_LOG.clear();
    }

    static String describe(Object o) {
        if (o == null) return "none";
        if (o instanceof AbstractEntity e) {
            return e.getBukkitEntity() == null ? String.valueOf(e) : e.getBukkitEntity().getName();
        }
        if (o instanceof SkillCaster c && !(o instanceof PlayerData) && c.getEntity() == null) {
            return c.getClass().getSimpleName() + (c.getLocation() == null ? "" : "@" + c.getLocation());
        }
        if (o instanceof SkillCaster c) return describe(c.getEntity());
        return String.valueOf(o);
    }

    static void record(String line, SkillMetadata meta, List<String> targets) {
        SkillCastRecord r = new SkillCastRecord(line,
                meta == null ? "none" : describe(meta.getCaster()),
                meta == null || meta.getCause() == null ? "none" : meta.getCause().name(),
                meta == null || meta.getTrigger() == null ? null : describe(meta.getTrigger()),
                List.copyOf(targets));
        CAST_LOG.add(r);
        MythicLogger.log(r.toString());
    }

    public SkillEventBus getEventBus() {
        return eventBus;
    }

    public SkillMechanic getMechanic(String line) {
        return getMechanic(null, line);
    }

    public SkillMechanic getMechanic(File file, String line) {
        if (line == null || line.isBlank()) return null;
        String name = line.trim().split("[\\s{]", 2)[0].toLowerCase();
        if (name.equals("skill") || name.equals("metaskill")) {
            SkillMechanic probe = new SkillMechanic(file, line);
            String skillName = probe.getConfig().getString(new String[]{"skill", "s", "meta", "m", "mechanics", "$", "()"});
            if (skillName != null) return new MetaSkillMechanic(file, line, getSkill(skillName).orElseThrow());
        }
        return new SkillMechanic(file, line);
    }

    /** Lines wrapped into one mechanic that casts them all as one skill. */
    public MetaSkillMechanic getWrappedSkill(File file, List<String> lines) {
        List<SkillMechanic> mechanics = new ArrayList<>();
        for (String l : lines) {
            SkillMechanic m = getMechanic(file, l);
            if (m != null) mechanics.add(m);
        }
        String name = "wrapped" + lines;
        return new MetaSkillMechanic(file, "skill{s=" + name + "}", new StandInSkill(name, mechanics));
    }

    /** A named skill from the skill files, or a stand-in skill for the given line. */
    public Optional<Skill> getSkill(String name) {
        if (name == null || name.isBlank()) return Optional.empty();
        List<String> lines = namedSkills.get(name.trim().toLowerCase());
        List<SkillMechanic> mechanics = new ArrayList<>();
        if (lines != null) {
            for (String l : lines) mechanics.add(new SkillMechanic(null, l));
        } else {
            mechanics.add(new SkillMechanic(null, name.trim()));
        }
        // A name missing from the skill files still gives a skill in this stub, made of one line
        // that is the name itself. MythicMobs gives an empty result for an unknown skill name.
        return Optional.of(new StandInSkill(name.trim(), mechanics));
    }

    public List<SkillCondition> getConditions(List<String> lines) {
        List<SkillCondition> out = new ArrayList<>();
        if (lines != null) for (String l : lines) if (l != null && !l.isBlank()) out.add(new SkillCondition(l));
        return out;
    }

    /** The caster for an entity: a player's profile, or a generic caster. */
    public SkillCaster getCaster(AbstractEntity entity) {
        if (entity instanceof AbstractPlayer p) {
            Optional<PlayerData> data = MythicBukkit.inst().getPlayerManager().getProfile(p);
            if (data.isPresent()) return data.get();
        }
        return new GenericCaster(entity);
    }

    /**
     * Scans a package for {@link MythicCondition} classes and registers them by name and aliases.
     * They are built when a condition line names them, with a {@code (owner, MythicConditionLoadEvent)}
     * or {@code (MythicLineConfig)} constructor.
     */
    public int registerConditions(Object owner, ClassLoader loader, String packageName) {
        int count = 0;
        try (ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo()
                .overrideClassLoaders(loader).acceptPackages(packageName).scan()) {
            for (ClassInfo info : scan.getClassesWithAnnotation(MythicCondition.class.getName())) {
                Class<?> cls = info.loadClass();
                MythicCondition ann = cls.getAnnotation(MythicCondition.class);
                List<String> names = new ArrayList<>();
                names.add(ann.name());
                for (String a : ann.aliases()) if (!a.isBlank()) names.add(a.trim());
                for (String n : names) {
                    CONDITIONS.put(n.toLowerCase(), cls);
                    if (owner != null) CONDITION_OWNERS.put(n.toLowerCase(), owner);
                }
                count++;
            }
        }
        MythicLogger.log("Registered " + count + " condition(s) from " + packageName);
        return count;
    }

    static Object createRegisteredCondition(String name, MythicLineConfig config, String line) {
        Class<?> cls = name == null ? null : CONDITIONS.get(name.toLowerCase());
        if (cls == null) return null;
        Object owner = CONDITION_OWNERS.get(name.toLowerCase());
        try {
            for (Constructor<?> c : cls.getConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 1 && p[0].isInstance(config)) return c.newInstance(config);
                if (p.length == 2 && (owner == null || p[0].isInstance(owner))) {
                    Object event = buildLoadEvent(p[1], name, config, line);
                    if (event != null) return c.newInstance(owner, event);
                }
            }
        } catch (ReflectiveOperationException e) {
            MythicLogger.error("Could not build condition " + name + ": " + e);
        }
        return null;
    }

    /** Builds the condition load event from whatever constructor it has (name, config, argument). */
    private static Object buildLoadEvent(Class<?> type, String name, MythicLineConfig config, String line) throws ReflectiveOperationException {
        for (Constructor<?> c : type.getConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            Object[] args = new Object[p.length];
            boolean ok = true;
            boolean nameUsed = false;
            for (int i = 0; i < p.length; i++) {
                if (p[i].isInstance(config)) args[i] = config;
                else if (p[i] == String.class) {
                    args[i] = nameUsed ? line : name;
                    nameUsed = true;
                } else if (!p[i].isPrimitive()) args[i] = null;
                else ok = false;
            }
            if (ok) return c.newInstance(args);
        }
        return null;
    }
}
