// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;
import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.placeholders.segments.PlaceholderSegmentsManager;
import io.lumine.mythic.core.skills.placeholders.types.EntityScopedPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GeneralPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.ItemPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.MetaPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's placeholder registry. Placeholder classes are found by scanning a package for
 * {@link MythicPlaceholder} ({@link #registerPlaceholders}); a text's {@code <name>} is matched
 * against the registered names ({@code *} = one segment, later segments are extra arguments,
 * {@code {k=v}} options after the name, {@code caster./target./trigger.} before entity-scoped ones)
 * and the placeholder is built for that use with its constructor:
 * {@code (GenericPlaceholderArguments)}, {@code (EntityScopedPlaceholderArguments)},
 * {@code (PlaceholderExecutor, MythicLineConfig, String[])}, {@code (PlaceholderExecutor)} or {@code ()}.
 */
public class PlaceholderExecutor {
    private static final Map<String, Registration> REGISTRY = new ConcurrentHashMap<>();
    private static final AtomicInteger VERSION = new AtomicInteger();
    private static volatile PlaceholderExecutor current;

    private final Object plugin;

    private record Registration(String pattern, Class<?> type, int usedArguments) {
    }

    /** One placeholder built for one place in a text. */
    public interface ResolvedPlaceholder {
        String apply(PlaceholderContext context);
    }

    public PlaceholderExecutor() {
        this(null);
    }

    public PlaceholderExecutor(Object plugin) {
        this.plugin = plugin;
        current = this;
    }

    public Object getPlugin() {
        return plugin;
    }

    /** Nothing to read from files; parsed texts are re-parsed after a load (registrations stay). */
    public void load() {
        current = this;
        VERSION.incrementAndGet();
    }

    public static PlaceholderExecutor get() {
        if (current == null) current = new PlaceholderExecutor();
        return current;
    }

    public static int getRegistryVersion() {
        return VERSION.get();
    }

    /** Registers one placeholder class under its annotation's name and aliases. */
    public void register(Class<?> type) {
        MythicPlaceholder ann = type.getAnnotation(MythicPlaceholder.class);
        if (ann == null) throw new IllegalArgumentException(type + " has no @MythicPlaceholder");
        List<String> names = new ArrayList<>();
        names.add(ann.placeholder());
        names.addAll(Arrays.asList(ann.aliases()));
        for (String n : names) REGISTRY.put(n.toLowerCase(), new Registration(n.toLowerCase(), type, ann.usedPlaceholderArguments()));
        VERSION.incrementAndGet();
    }

    /** Scans the package (with the given class loader) and registers every {@link MythicPlaceholder} class. */
    public int registerPlaceholders(ClassLoader loader, String packageName) {
        int count = 0;
        try (ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo()
                .overrideClassLoaders(loader).acceptPackages(packageName).scan()) {
            for (ClassInfo info : scan.getClassesWithAnnotation(MythicPlaceholder.class.getName())) {
                if (info.isAbstract()) continue;
                register(info.loadClass());
                count++;
            }
        }
        MythicLogger.log("Registered " + count + " placeholder(s) from " + packageName);
        return count;
    }

    /** Splits a text into literal strings and {@link ResolvedPlaceholder}s. */
    public static List<Object> parse(String text) {
        List<Object> parts = new ArrayList<>();
        StringBuilder lit = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '<') {
                int end = closing(text, i);
                if (end > i) {
                    ResolvedPlaceholder p = get().resolve(text.substring(i + 1, end));
                    if (p != null) {
                        if (lit.length() > 0) parts.add(lit.toString());
                        lit.setLength(0);
                        parts.add(p);
                        i = end + 1;
                        continue;
                    }
                }
            }
            lit.append(c);
            i++;
        }
        if (lit.length() > 0) parts.add(lit.toString());
        return parts;
    }

    private static int closing(String text, int open) {
        int depth = 0;
        for (int i = open + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') depth--;
            else if (c == '<' && depth == 0) return -1;
            else if (c == '>' && depth == 0) return i;
        }
        return -1;
    }

    /** The placeholder for the inside of a {@code <...>}, or null when no registered one matches. */
    public ResolvedPlaceholder resolve(String inner) {
        String name = inner.trim();
        MythicLineConfig config = MythicLineConfigImpl.of("");
        int brace = name.indexOf('{');
        if (brace > 0 && name.endsWith("}")) {
            config = MythicLineConfigImpl.of("p" + name.substring(brace));
            name = name.substring(0, brace);
        }
        if (name.isEmpty() || name.contains(" ")) return null;
        EntityScopedPlaceholder.Scope scope = null;
        String lower = name.toLowerCase();
        for (EntityScopedPlaceholder.Scope s : EntityScopedPlaceholder.Scope.values()) {
            String prefix = s.name().toLowerCase() + ".";
            if (lower.startsWith(prefix)) {
                scope = s;
                lower = lower.substring(prefix.length());
                name = name.substring(prefix.length());
            }
        }
        String[] segs = name.split("\\.");
        Registration best = null;
        int bestScore = -1;
        List<String> bestWild = null;
        for (Registration r : REGISTRY.values()) {
            String[] pat = r.pattern().split("\\.");
            if (pat.length > segs.length) continue;
            if (pat.length < segs.length && r.usedArguments() == 0 && !r.pattern().endsWith("*")
                    && !GeneralPlaceholder.class.isAssignableFrom(r.type()) && !MetaPlaceholder.class.isAssignableFrom(r.type())) continue;
            List<String> wild = new ArrayList<>();
            int score = 0;
            boolean ok = true;
            for (int k = 0; k < pat.length; k++) {
                if (pat[k].equals("*")) wild.add(segs[k]);
                else if (pat[k].equalsIgnoreCase(segs[k])) score += 2;
                else {
                    ok = false;
                    break;
                }
            }
            if (!ok) continue;
            if (scope != null && !EntityScopedPlaceholder.class.isAssignableFrom(r.type())) continue;
            score = score * 10 + pat.length;
            if (score > bestScore) {
                best = r;
                bestScore = score;
                bestWild = wild;
            }
        }
        if (best == null) return null;
        int patLen = best.pattern().split("\\.").length;
        List<String> extra = new ArrayList<>(Arrays.asList(segs).subList(patLen, segs.length));
        if (best.pattern().endsWith("*") && best.usedArguments() == 0 && !extra.isEmpty()) {
            String last = bestWild.remove(bestWild.size() - 1) + "." + String.join(".", extra);
            bestWild.add(last);
            extra.clear();
        }
        try {
            return build(best, name, config, new PlaceholderSegmentsManager(bestWild, extra),
                    scope == null ? EntityScopedPlaceholder.Scope.CASTER : scope);
        } catch (ReflectiveOperationException | RuntimeException e) {
            MythicLogger.error("Could not build placeholder <{0}>: {1}", inner, e);
            return null;
        }
    }

    private ResolvedPlaceholder build(Registration r, String name, MythicLineConfig config, PlaceholderSegmentsManager segments,
                                      EntityScopedPlaceholder.Scope scope) throws ReflectiveOperationException {
        List<String> all = new ArrayList<>();
        segments.getWildcardArgs().forEach(s -> all.add(s.key()));
        segments.getExtraArgs().forEach(s -> all.add(s.key()));
        String[] args = all.toArray(String[]::new);
        String argument = String.join(".", all);
        Object instance = null;
        for (Constructor<?> c : r.type().getConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            if (p.length == 1 && p[0] == EntityScopedPlaceholder.EntityScopedPlaceholderArguments.class) {
                instance = c.newInstance(new EntityScopedPlaceholder.EntityScopedPlaceholderArguments(this, name, config, segments, scope));
            } else if (p.length == 1 && p[0] == GenericPlaceholder.GenericPlaceholderArguments.class) {
                instance = c.newInstance(new GenericPlaceholder.GenericPlaceholderArguments(this, name, config, segments));
            } else if (p.length == 3 && p[0] == PlaceholderExecutor.class && p[2] == String[].class) {
                instance = c.newInstance(this, config, args);
            } else if (p.length == 1 && p[0] == PlaceholderExecutor.class) {
                instance = c.newInstance(this);
            } else if (p.length == 0) {
                instance = c.newInstance();
            }
            if (instance != null) break;
        }
        if (instance == null) throw new NoSuchMethodException("no usable constructor in " + r.type().getName());
        final Object placeholder = instance;
        if (placeholder instanceof GenericPlaceholder<?> g) return g::apply;
        if (placeholder instanceof MetaPlaceholder m) return ctx -> {
            if (ctx.meta() == null && placeholder instanceof ItemPlaceholder ip) {
                AbstractItemStack item = ctx.getItemStack().map(s -> (AbstractItemStack) BukkitAdapter.adapt(s)).orElse(null);
                return item == null ? "" : nonNull(ip.apply(item, argument));
            }
            return nonNull(m.apply(ctx.meta(), argument));
        };
        if (placeholder instanceof ItemPlaceholder ip) return ctx -> {
            AbstractItemStack item = ctx.getItemStack().map(s -> (AbstractItemStack) BukkitAdapter.adapt(s)).orElse(null);
            return item == null ? "" : nonNull(ip.apply(item, argument));
        };
        if (placeholder instanceof GeneralPlaceholder gp) return ctx -> nonNull(gp.apply(argument));
        throw new IllegalStateException(r.type().getName() + " is no known placeholder kind");
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
