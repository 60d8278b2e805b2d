/*
 * Starts the plug-in and wires its modules to the host. enable() stores the static instance first,
 * then builds configuration, paintings, fonts and profiles. It registers placeholders and
 * conditions with the host, then builds pack generation and the item manager, loads items,
 * registers the item listeners and marks loading complete. A host reload re-reads the modules in a
 * fixed order between markLoadIncomplete and markLoadComplete. After that subscription it builds
 * tooltips, skill listeners, optional WorldEdit support and a repeating timer for profile timer
 * skills, then fires MythicCrucibleLoadedEvent.
 */
package io.lumine.mythiccrucible;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.events.MythicReloadedEvent;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.plugin.LuminePlugin;
import io.lumine.mythiccrucible.compat.WorldEditSupport;
import io.lumine.mythiccrucible.config.Configuration;
import io.lumine.mythiccrucible.events.MythicCrucibleLoadedEvent;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.fonts.FontsManager;
import io.lumine.mythiccrucible.items.paintings.PaintingManager;
import io.lumine.mythiccrucible.items.tooltips.TooltipManager;
import io.lumine.mythiccrucible.profiles.ProfileManager;
import io.lumine.mythiccrucible.skills.SkillEventListeners;
import lombok.Getter;
import org.bukkit.Bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The plug-in's entry point: builds the modules in their load order and hands them out.
 */
@Getter
public class MythicCrucible extends LuminePlugin {

    /**
     * Null until enable() runs, so inst() returns null before then.
     */
    private static MythicCrucible plugin;

    private Configuration configuration;
    private ItemManager itemManager;
    private PackGenerationManager packGenerationManager;
    private TooltipManager tooltipManager;
    private PaintingManager paintingManager;
    private FontsManager fontsManager;
    private ProfileManager profileManager;

    public static MythicCrucible inst() {
        return plugin;
    }

    public static MythicBukkit core() {
        return MythicBukkit.inst();
    }

    @Override
    public void enable() {
        // Set before any module is built, so inst() and debug() return this plug-in to any code
        // the constructors below run.
        plugin = this;

        this.configuration = new Configuration(this);
        this.paintingManager = new PaintingManager(this);
        this.fontsManager = new FontsManager(this);
        this.profileManager = new ProfileManager(this);

        // Items and sets name the plug-in's placeholders and conditions, so these come before them.
        core().getPlaceholderManager().registerPlaceholders(getClassLoader(), "io.lumine.mythiccrucible");
        core().getSkillManager().registerConditions(this, getClassLoader(), "io.lumine.mythiccrucible");

        // The item sub-managers read pack generation settings, so pack generation comes first.
        this.packGenerationManager = new PackGenerationManager(this);
        this.itemManager = new ItemManager(this);
        // Items are loaded before their listeners are registered and before loading is marked
        // complete.
        this.itemManager.load(this);
        this.registerEvents(this.itemManager);
        this.itemManager.markLoadComplete();
        // The host's reload re-reads its items and pack files, so the modules that read them
        // read them again before the items are wrapped again.
        Events.subscribe(MythicReloadedEvent.class).handler(event -> {
            // Loading stays marked incomplete for the whole reload and is marked complete again
            // only after itemManager.reload() finishes. The handler reads tooltipManager, which is
            // assigned further down in enable(), so that assignment must stay in this method.
            this.itemManager.markLoadIncomplete();
            this.fontsManager.reload();
            this.tooltipManager.reload();
            this.paintingManager.clear();
            this.itemManager.getLoreTemplateManager().reload();
            this.itemManager.getEquipmentSetManager().reload();
            this.itemManager.getAugmentationManager().reload();
            // Custom blocks are unloaded and the update cache is invalidated before
            // itemManager.reload() runs.
            this.itemManager.getCustomBlockManager().unload();
            this.itemManager.getItemUpdateManager().invalidateCache();
            this.itemManager.reload();
            this.itemManager.markLoadComplete();
        }).bindWith(this);

        this.tooltipManager = new TooltipManager(this);
        new SkillEventListeners(this);

        if (Bukkit.getPluginManager().isPluginEnabled("WorldEdit")) {
            new WorldEditSupport(this);
        }

        // The host's main clock interval is used as both the delay and the period, so the first
        // run comes one interval after enabling. getTimesRan() passes the run count to
        // runTimerSkills, and bindWith ties the task to this plug-in.
        final int interval = core().getConfiguration().getClockIntervalMain();
        Schedulers.sync().runRepeating(task -> profileManager.runTimerSkills(task.getTimesRan()), interval, interval).bindWith(this);

        Bukkit.getPluginManager().callEvent(new MythicCrucibleLoadedEvent());
    }

    /**
     * The level only appears in the prefix and filters nothing; with debug mode on, debug(2, "x")
     * logs "[Debug 2] x".
     */
    public static void debug(int level, String message) {
        if (Configuration.debugMode) {
            inst().getLogger().info("[Debug " + level + "] " + message);
        }
    }

    /**
     * Writes a bundled resource to the given file; an existing file is kept unless replace is set.
     */
    public void saveResource(String resourcePath, File target, boolean replace) {
        // An existing target with replace false returns before the resource is opened.
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream in = getResource(resourcePath)) {
            // The IllegalArgumentException is not an IOException, so the catch below does not
            // handle it and it reaches the caller.
            if (in == null) {
                throw new IllegalArgumentException("The resource " + resourcePath + " is not bundled");
            }
            // The result of mkdirs is ignored; if the folder cannot be made, the copy fails with
            // an IOException, which is logged.
            target.getAbsoluteFile().getParentFile().mkdirs();
            // REPLACE_EXISTING is needed because replace=true reaches this line with the target
            // already present.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // I/O failures are logged and swallowed, so callers get no signal.
            getLogger().severe("Could not save " + resourcePath + " to " + target + ": " + e.getMessage());
        }
    }

    public void reloadConfiguration() {
        // Only re-reads the Bukkit config; none of the modules built in enable() are rebuilt.
        reloadConfig();
    }
}
