// Stand-in for the server's start (Bukkit/Paper server), written from the plug-in's calls.
package standin;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

/**
 * Starts the stand-in server in a working folder like a server would: world "world", the plugins
 * from every plugin.yml on the class path and every jar in {@code <folder>/plugins/}, loaded in
 * dependency order (onLoad for all, then onEnable), and optionally a 50 ms tick clock. main reads
 * console lines: "stop" (or end of input) stops, anything else is dispatched as a command.
 */
public final class Launcher {
    private static Server server;

    private Launcher() {
    }

    private record Candidate(PluginDescriptionFile description, ClassLoader loader, URL resourceBase, File file) {
    }

    public static synchronized Server start(File workingFolder, boolean runClock) {
        if (server != null) stop();
        File folder = workingFolder.getAbsoluteFile();
        folder.mkdirs();
        File pluginsFolder = new File(folder, "plugins");
        pluginsFolder.mkdirs();
        Server s = new Server(folder);
        Bukkit.setServer(null);
        Bukkit.setServer(s);
        server = s;
        s.getLogger().info("Starting minecraft server version " + s.getMinecraftVersion());
        s.runOnMain(() -> {
            // Only the overworld is created; a server with default settings also creates
            // world_nether and world_the_end.
            s.createWorld("world");
            List<Candidate> ordered = order(discover(s, pluginsFolder));
            List<Plugin> plugins = new ArrayList<>();
            for (Candidate c : ordered) {
                Plugin p = instantiate(s, pluginsFolder, c);
                if (p != null) plugins.add(p);
            }
            for (Plugin p : plugins) {
                s.getLogger().info("Loading " + p.getDescription().getFullName());
                try {
                    p.onLoad();
                } catch (Throwable t) {
                    s.getLogger().log(Level.SEVERE, "Error initializing " + p.getDescription().getFullName(), t);
                }
            }
            for (Plugin p : plugins) s.getPluginManager().enablePlugin(p);
            s.getLogger().info("Done");
        });
        if (runClock) s.startClock();
        return s;
    }

    /** Disables the plugins in reverse order, stops the clock and clears the server. */
    public static synchronized void stop() {
        if (server == null) return;
        server.getLogger().info("Stopping server");
        server.shutdown();
        Bukkit.setServer(null);
        server = null;
    }

    public static synchronized Server getServer() {
        return server;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        Server s = start(folder, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            try {
                s.dispatchCommand(s.getConsoleSender(), line);
            } catch (Throwable t) {
                s.getLogger().log(Level.SEVERE, "Error running command " + line, t);
            }
        }
        stop();
        System.exit(0);
    }

    // ---- discovery

    private static List<Candidate> discover(Server s, File pluginsFolder) {
        Map<String, Candidate> found = new LinkedHashMap<>();
        ClassLoader launcherLoader = Launcher.class.getClassLoader();
        try {
            // Plugins whose plugin.yml is on the launcher's class path are loaded with the
            // launcher's own class loader; the server itself loads plugins only from jar files.
            Enumeration<URL> urls = launcherLoader.getResources("plugin.yml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream()) {
                    PluginDescriptionFile d = new PluginDescriptionFile(in);
                    add(s, found, new Candidate(d, launcherLoader, new URL(url, "."), sourceOf(url)));
                } catch (Exception e) {
                    s.getLogger().log(Level.SEVERE, "Could not read " + url, e);
                }
            }
        } catch (IOException e) {
            s.getLogger().log(Level.SEVERE, "Could not list plugin.yml resources", e);
        }
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile jf = new JarFile(jar)) {
                    ZipEntry entry = jf.getEntry("plugin.yml");
                    if (entry == null) {
                        s.getLogger().warning("Could not load '" + jar + "': it has no plugin.yml");
                        continue;
                    }
                    PluginDescriptionFile d;
                    try (InputStream in = jf.getInputStream(entry)) {
                        d = new PluginDescriptionFile(in);
                    }
                    URL jarUrl = jar.toURI().toURL();
                    URLClassLoader loader = new URLClassLoader(new URL[]{jarUrl}, launcherLoader);
                    URL base = new URL("jar:" + jarUrl + "!/");
                    add(s, found, new Candidate(d, loader, base, jar));
                } catch (Exception e) {
                    s.getLogger().log(Level.SEVERE, "Could not load '" + jar + "'", e);
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    private static void add(Server s, Map<String, Candidate> found, Candidate c) {
        String key = c.description().getName().toLowerCase();
        if (found.containsKey(key)) {
            s.getLogger().warning("Ambiguous plugin name '" + c.description().getName() + "': keeping the first one, "
                    + found.get(key).file() + ", and skipping " + c.file());
            return;
        }
        found.put(key, c);
    }

    private static File sourceOf(URL pluginYml) {
        try {
            String u = pluginYml.toString();
            if (u.startsWith("jar:")) return new File(URI.create(u.substring(4, u.indexOf("!/"))));
            if (u.startsWith("file:")) return new File(pluginYml.toURI()).getParentFile();
        } catch (Exception ignored) {
            // an unusual class path entry: the plugin simply has no file
        }
        return null;
    }

    // ---- dependency order

    /** depend and softdepend (and loadbefore) first; a plugin whose hard dependency is missing is skipped. */
    private static List<Candidate> order(List<Candidate> candidates) {
        Map<String, Candidate> byName = new LinkedHashMap<>();
        for (Candidate c : candidates) byName.put(c.description().getName().toLowerCase(), c);
        boolean removed = true;
        while (removed) {
            removed = false;
            for (Candidate c : new ArrayList<>(byName.values())) {
                for (String dep : c.description().getDepend()) {
                    if (!byName.containsKey(dep.toLowerCase())) {
                        Bukkit.getServer().getLogger().severe("Could not load '" + c.description().getName()
                                + "': Unknown/missing dependency plugins: [" + dep + "]");
                        byName.remove(c.description().getName().toLowerCase());
                        removed = true;
                        break;
                    }
                }
            }
        }
        Map<String, Set<String>> before = new LinkedHashMap<>();
        for (Candidate c : byName.values()) {
            Set<String> needs = new HashSet<>();
            for (String d : c.description().getDepend()) needs.add(d.toLowerCase());
            for (String d : c.description().getSoftDepend()) if (byName.containsKey(d.toLowerCase())) needs.add(d.toLowerCase());
            before.put(c.description().getName().toLowerCase(), needs);
        }
        for (Candidate c : byName.values()) {
            for (String later : c.description().getLoadBefore()) {
                Set<String> needs = before.get(later.toLowerCase());
                if (needs != null) needs.add(c.description().getName().toLowerCase());
            }
        }
        List<Candidate> out = new ArrayList<>();
        Set<String> done = new HashSet<>();
        while (out.size() < byName.size()) {
            boolean progress = false;
            for (Map.Entry<String, Candidate> e : byName.entrySet()) {
                if (done.contains(e.getKey())) continue;
                if (done.containsAll(before.get(e.getKey()))) {
                    out.add(e.getValue());
                    done.add(e.getKey());
                    progress = true;
                }
            }
            // On a cycle this stub still loads the waiting plugins one at a time; the server
            // refuses to load plugins caught in a circular dependency.
            if (!progress) {
                // a cycle: take the first waiting plugin as it is
                for (Map.Entry<String, Candidate> e : byName.entrySet()) {
                    if (!done.contains(e.getKey())) {
                        Bukkit.getServer().getLogger().warning("Circular dependency involving " + e.getValue().description().getName());
                        out.add(e.getValue());
                        done.add(e.getKey());
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static Plugin instantiate(Server s, File pluginsFolder, Candidate c) {
        PluginDescriptionFile d = c.description();
        try {
            File dataFolder = new File(pluginsFolder, d.getName());
            // The data folder is created for every plugin here; the server leaves creating it to
            // the plugin.
            dataFolder.mkdirs();
            Class<? extends JavaPlugin> main = Class.forName(d.getMain(), true, c.loader()).asSubclass(JavaPlugin.class);
            JavaPlugin.prepareNext(s, d, dataFolder, c.file(), c.loader(), c.resourceBase());
            JavaPlugin plugin = main.getDeclaredConstructor().newInstance();
            if (plugin.getDescription() == null) plugin.init(s, d, dataFolder, c.file(), c.loader(), c.resourceBase());
            s.getPluginManager().addPlugin(plugin);
            s.registerCommands(plugin);
            return plugin;
        } catch (Throwable t) {
            s.getLogger().log(Level.SEVERE, "Could not load plugin " + d.getFullName() + " (main class " + d.getMain() + ")", t);
            return null;
        }
    }
}
