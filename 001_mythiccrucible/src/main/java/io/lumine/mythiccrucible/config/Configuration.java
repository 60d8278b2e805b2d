/*
 * Prepares and exposes crucible settings kept in Mythic's config folder. Construction runs load,
 * which migrates old files, writes missing ones and merges bundled defaults. It then reloads both
 * the plugin and Mythic configurations and caches a few values. Settings are static properties
 * split across general, generation and items scopes, and this object is the holder, with the node
 * 'Configuration'. Two event subscriptions bound to this module re-cache settings after each
 * Mythic reload and reload the pack generation manager just before one.
 */
package io.lumine.mythiccrucible.config;

import com.google.common.io.Files;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.events.MythicPreReloadEvent;
import io.lumine.mythic.bukkit.events.MythicReloadedEvent;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.config.ConfigMerger;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.DoubleProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.IntProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.LongProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringListProp;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythiccrucible.MythicCrucible;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lombok.Getter;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class Configuration extends ReloadableModule<MythicCrucible> implements PropertyHolder {

    /**
     * Each property pairs a scope, a key path and a default. For example, STATS_ROUNDING is
     * declared with key ItemStats.Rounding and default 2.
     */
    private static final BooleanProp ERROR_LOGGING = Property.Boolean(Scope.CONFIG_GENERAL, "General.ErrorLogging", true);
    private static final BooleanProp COMPAT_PROTOCOLLIB = Property.Boolean(Scope.CONFIG_GENERAL, "Compatibility.ProtocolLib.Enabled", true);
    private static final BooleanProp LEGACY_NAME_MATCHING = Property.Boolean(Scope.CONFIG_GENERAL, "Compatibility.LegacyNameMatching", true);

    private static final BooleanProp LEGACY_NOTEBLOCKS = Property.Boolean(Scope.GENERATION, "LegacyNoteblocksSupport", true);
    private static final BooleanProp IMPLICIT_GENERATION = Property.Boolean(Scope.GENERATION, "Generation.ImplicitGeneration.Enabled", false);
    private static final BooleanProp PREPEND_ITEM_FOLDER = Property.Boolean(Scope.GENERATION, "Generation.ImplicitGeneration.PrependItemFolder", true);

    private static final IntProp JOIN_DELAY = Property.Int(Scope.CONFIG_ITEMS, "ItemSkills.JoinDelay", 20);

    private static final IntProp STATS_ROUNDING =  Property.Int(Scope.CONFIG_ITEMS, "ItemStats.Rounding", 2);
    private static final BooleanProp STATS_SAVE_RATIOS = Property.Boolean(Scope.CONFIG_ITEMS, "ItemStats.SaveRatios", false);

    private static final BooleanProp SWAP_IS_PICKBLOCK = Property.Boolean(Scope.CONFIG_ITEMS, "CustomBlocks.SwapIsPickBlock", true);

    private static final DoubleProp BAG_AUTOPICKUP_DEFAULT_RADIUS = Property.Double(Scope.CONFIG_ITEMS, "Bags.AutoPickup.DefaultRadius", 5d);
    private static final BooleanProp BAG_AUTOPICKUP_DEFAULT_ENABLED = Property.Boolean(Scope.CONFIG_ITEMS, "Bags.AutoPickup.EnabledByDefault", true);
    private static final BooleanProp BAG_AUTOPICKUP_USE_TIMER = Property.Boolean(Scope.CONFIG_ITEMS, "Bags.AutoPickup.UseTimer", false);
    private static final LongProp BAG_AUTOPICKUP_CHECK_INTERVAL = Property.Long(Scope.CONFIG_ITEMS, "Bags.AutoPickup.CheckInterval", 20L);

    private static final StringListProp ITEM_UPGRADE_EQUATIONS = Property.StringList(Scope.CONFIG_ITEMS, "ItemUpgrades.Stats.Equations", List.of());

    /**
     * This holds 1 until loadSettings copies Mythic's main clock interval into it.
     */
    @Getter private int clockInterval = 1;
    public static int debugLevel = -1;
    public static boolean debugMode = false;
    public static boolean errorLogging = true;

    public static boolean AllowMetrics = true;
    public static boolean AllowUpdateChecking = true;

    /**
     * These are cached copies filled by loadSettings. Because load calls loadSettings during
     * construction, they hold file values once the constructor returns.
     */
    @Getter
    private int statsRounding;
    @Getter
    private boolean statsSaveRatios;

    public Configuration(MythicCrucible plugin) {
        super(plugin, false);
        // Loading from the constructor means the files exist, the subscriptions are active and the
        // settings are cached as soon as the object is built.
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        // Files are generated before settings are read, so the cached values come from the
        // migrated and merged files.
        this.generateConfigFiles();
        this.loadSettings();

        // Reload the settings whenever Mythic reloads
        Events.subscribe(MythicReloadedEvent.class).handler(event -> this.loadSettings()).bindWith(this);
        // This runs before Mythic reloads, so generation data is refreshed ahead of it. It is
        // skipped while the pack generation manager is still null.
        Events.subscribe(MythicPreReloadEvent.class).handler(event -> {
            if (this.getPlugin().getPackGenerationManager() != null) {
                this.getPlugin().getPackGenerationManager().load(this.plugin);
            }
        }).bindWith(this);
    }

    @Override
    public void unload() {
    }

    public void loadSettings() {
        MythicCrucible.debug(1, "* Checking for Settings...");
        MythicCrucible.debug(1, "** Loading Settings...");

        // Only these values are cached, and they are refreshed on each Mythic reload. The
        // accessors below read their property on every call.
        statsRounding = STATS_ROUNDING.getset(this);
        statsSaveRatios = STATS_SAVE_RATIOS.getset(this);
        clockInterval = MythicBukkit.inst().getConfiguration().getClockIntervalMain();
    }

    /**
     * Every step reads or writes files in the plugin data folder or Mythic's config folder. The
     * two reloads at the end run only after all the migrations, so both plugins read the final
     * files.
     */
    private void generateConfigFiles() {
        File configFile;
        File mythicFolder = this.getPlugin().getDataFolder();
            File mythicConfigFolder = MythicBukkit.inst().getConfiguration().getConfigFolder();

        File menusFolder = new File(mythicConfigFolder, "menus");

        File newConfigFile = new File(mythicConfigFolder, "config-items.yml");
        configFile = newConfigFile;

        File configGenerationFile = new File(mythicConfigFolder, "config-generation.yml");

        // A missing or zero-length config-generation.yml is replaced. It is first moved from a
        // non-empty copy in the plugin's own data folder, and otherwise the bundled resource is
        // written. A failed move also falls back to the bundled resource, so the file is written
        // on either path.
        if (!configGenerationFile.exists() || (configGenerationFile.length() == 0)) {
            File check = new File(mythicFolder, "config-generation.yml");
            if (check.exists() && (check.length() > 0)) {
                try {
                    Files.move(check, configGenerationFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.getPlugin().saveResource("config-generation.yml", configGenerationFile, true);
                }
            } else {
                this.getPlugin().saveResource("config-generation.yml", configGenerationFile, true);
            }
        }

        // Merging runs on every load, not only when a file was just written, so keys in the
        // bundled resources are merged into the existing files.
        mergeDefaults("config-generation.yml", configGenerationFile);
        mergeDefaults("config-items.yml", configFile);

        // A leftover config.yml in the plugin data folder has two keys copied into
        // config-items.yml. The old file is then deleted, so this copy happens at most once.
        File oldConfigFile = new File(this.getPlugin().getDataFolder(), "config.yml");
        if (oldConfigFile.exists()) {
            FileConfiguration oldConfig = YamlConfiguration.loadConfiguration(oldConfigFile);
            FileConfiguration newConfig = YamlConfiguration.loadConfiguration(newConfigFile);

            // Each key is copied only when the old file contains it, so an absent old value leaves
            // the new file's merged value in place.
            if (oldConfig.contains("Configuration.Furniture.DefaultType")) {
                newConfig.set("Configuration.Furniture.DefaultType", oldConfig.get("Configuration.Furniture.DefaultType"));
            }

            if (oldConfig.contains("Configuration.CustomBlocks.SwapIsPickBlock")) {
                newConfig.set("Configuration.CustomBlocks.SwapIsPickBlock", oldConfig.get("Configuration.CustomBlocks.SwapIsPickBlock"));
            }

            try {
                newConfig.save(newConfigFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            oldConfigFile.delete();
        }


        File oldGen = new File(mythicFolder, "Generation");
        File newGen = new File(mythicFolder, "generation");
        // The capitalised Generation folder is renamed only when it is a directory and the
        // lowercase folder does not exist yet, so an existing generation folder is not replaced. A
        // failed move is only logged.
        if (oldGen.exists() && oldGen.isDirectory() && !newGen.exists()) {
            try {
                Files.move(oldGen, newGen);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Both configurations are reloaded last, so the files written and merged above are read
        // back.
        this.getPlugin().reloadConfiguration();

        MythicBukkit.inst().reloadConfiguration();
    }

    // Accessors
    public int getJoinEventDelay() {
        return JOIN_DELAY.get(this);
    }

    public boolean getUseProtocolLib() {
        return COMPAT_PROTOCOLLIB.get(this);
    }

    public boolean getUseLegacyNameMatching() {
        return LEGACY_NAME_MATCHING.get(this);
    }

    public boolean doPickBlockWithSwap() {
        return SWAP_IS_PICKBLOCK.get(this);
    }

    public boolean doImplicitGeneration() {
        // Unlike the other accessors, the generation flags are read with no holder argument, and
        // the legacy noteblocks flag is read with the key 'Generation'.
        return IMPLICIT_GENERATION.get();
    }

    public boolean prependItemFolderForGeneration() {
        return PREPEND_ITEM_FOLDER.get();
    }

    public boolean getUseLegacyNoteblocks() { return LEGACY_NOTEBLOCKS.get("Generation"); }

    public double getBagAutoPickupDefaultRadius() {
        return BAG_AUTOPICKUP_DEFAULT_RADIUS.get(this);
    }

    public boolean isBagAutoPickupDefaultEnabled() {
        return BAG_AUTOPICKUP_DEFAULT_ENABLED.get(this);
    }

    public boolean useBagAutoPickupTimer() {
        return BAG_AUTOPICKUP_USE_TIMER.get(this);
    }

    public long getBagAutoPickupCheckInterval() {
        return BAG_AUTOPICKUP_CHECK_INTERVAL.get(this);
    }

    public List<String> getItemUpgradesStatEquations() {
        return ITEM_UPGRADE_EQUATIONS.get(this);
    }

    @Override
    public String getPropertyNode() {
        // Holder-based lookups such as JOIN_DELAY.get(this) go through this object, and this is
        // the node it reports.
        return "Configuration";
    }

    private void mergeDefaults(String resourcePath, File configFile) {
        // The plugin and the resource path go to ConfigMerger, which merges that bundled resource
        // into configFile.
        ConfigMerger.mergeDefaults(this.getPlugin(), resourcePath, configFile);
    }
}
