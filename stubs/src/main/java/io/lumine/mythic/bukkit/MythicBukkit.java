// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.api.volatilecode.VolatileCodeHandler;
import io.lumine.mythic.bukkit.compatibility.CompatibilityManager;
import io.lumine.mythic.bukkit.events.MythicPreReloadEvent;
import io.lumine.mythic.bukkit.events.MythicReloadedEvent;
import io.lumine.mythic.bukkit.utils.events.extra.ArmorListener;
import io.lumine.mythic.bukkit.utils.menu.MenuManager;
import io.lumine.mythic.bukkit.utils.plugin.LuminePlugin;
import io.lumine.mythic.core.clock.MythicClock;
import io.lumine.mythic.core.config.ConfigExecutor;
import io.lumine.mythic.core.drops.DropExecutor;
import io.lumine.mythic.core.items.ItemExecutor;
import io.lumine.mythic.core.packs.PackManager;
import io.lumine.mythic.core.players.PlayerManager;
import io.lumine.mythic.core.skills.SkillExecutor;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.stats.StatExecutor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * The host plug-in stand-in. On enable it builds the host's managers and loads them
 * (configuration, packs, stats, players, skills, drops, placeholders, then items). The console
 * command "reload" runs {@link #reload()}. It also watches armour changes (ArmorEquipEvent) and runs
 * the players' combat triggers (MythicTriggerEvent).
 */
public class MythicBukkit extends LuminePlugin implements CommandExecutor {
    private static MythicBukkit plugin;

    private ConfigExecutor configuration;
    private PackManager packManager;
    private StatExecutor statManager;
    private PlayerManager playerManager;
    private SkillExecutor skillManager;
    private DropExecutor dropManager;
    private PlaceholderExecutor placeholderManager;
    private ItemExecutor itemManager;
    private VolatileCodeHandler volatileCodeHandler;
    private MythicClock clock;
    private CompatibilityManager compatibility;
    private BukkitAPIHelper apiHelper;
    private MythicBukkitBootstrap bootstrap;
    private MenuManager menuManager;

    public static MythicBukkit inst() {
        return plugin;
    }

    @Override
    public void load() {
        plugin = this;
    }

    @Override
    public void enable() {
        plugin = this;
        getDataFolder().mkdirs();
        // The host's triggers and their aliases are known before any skill line names one.
        SkillTriggers.DEFAULT.name();
        this.configuration = new ConfigExecutor();
        this.packManager = new PackManager();
        this.statManager = new StatExecutor();
        this.playerManager = new PlayerManager();
        this.skillManager = new SkillExecutor();
        this.dropManager = new DropExecutor();
        this.placeholderManager = new PlaceholderExecutor();
        this.itemManager = new ItemExecutor();
        this.volatileCodeHandler = new VolatileCodeHandler();
        this.clock = new MythicClock();
        this.compatibility = new CompatibilityManager();
        this.apiHelper = new BukkitAPIHelper();
        this.bootstrap = new MythicBukkitBootstrap();
        this.menuManager = new MenuManager();
        loadManagers();
        registerEvents(new ArmorListener());
        registerEvents(new io.lumine.mythic.core.players.PlayerTriggerListener());
        getLogger().info("Loaded " + itemManager.getItems().size() + " items.");
    }

    @Override
    public void disable() {
        if (plugin == this) plugin = null;
    }

    private void loadManagers() {
        configuration.load();
        packManager.load();
        statManager.load();
        playerManager.load();
        skillManager.load();
        dropManager.load();
        placeholderManager.load();
        itemManager.load();
    }

    /** Reads the host's configuration files again. */
    public void reloadConfiguration() {
        configuration.load();
    }

    /**
     * The host's reload: MythicPreReloadEvent, the configuration and every manager read again,
     * then MythicReloadedEvent.
     */
    public void reload() {
        getServer().getPluginManager().callEvent(new MythicPreReloadEvent());
        reloadConfiguration();
        loadManagers();
        getServer().getPluginManager().callEvent(new MythicReloadedEvent());
        getLogger().info("Reloaded: " + itemManager.getItems().size() + " items.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This stub reacts to a command whose own name is reload, while the host itself takes
        // reload as a subcommand of its main command.
        if (!command.getName().equalsIgnoreCase("reload")) return false;
        reload();
        sender.sendMessage("Mythic reloaded.");
        return true;
    }

    public ConfigExecutor getConfiguration() {
        return configuration;
    }

    public PackManager getPackManager() {
        return packManager;
    }

    public StatExecutor getStatManager() {
        return statManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public SkillExecutor getSkillManager() {
        return skillManager;
    }

    public DropExecutor getDropManager() {
        return dropManager;
    }

    public PlaceholderExecutor getPlaceholderManager() {
        return placeholderManager;
    }

    public ItemExecutor getItemManager() {
        return itemManager;
    }

    public VolatileCodeHandler getVolatileCodeHandler() {
        return volatileCodeHandler;
    }

    public MythicClock getClock() {
        return clock;
    }

    public CompatibilityManager getCompatibility() {
        return compatibility;
    }

    public BukkitAPIHelper getAPIHelper() {
        return apiHelper;
    }

    public MythicBukkitBootstrap getBootstrap() {
        return bootstrap;
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }
}
