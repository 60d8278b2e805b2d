/*
 * Loads equipment sets from each equipment-set config file that the pack manager reports, and
 * registers and initializes each top-level node under its key. It also serves lookups of those
 * sets by key. Loading runs once from the constructor, and unload empties the registry.
 */
package io.lumine.mythiccrucible.items.sets;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.config.properties.types.NodeListProp;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.constants.ConfigFileType;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.packs.PackExecutor;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;

import java.io.File;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

@Getter
public class EquipmentSetManager extends ReloadableModule<MythicCrucible> {
    private final ItemManager itemManager;
    private final Map<String, EquipmentSet> equipmentSets = Maps.newConcurrentMap();

    public EquipmentSetManager(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);
        this.itemManager = itemManager;

        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        for (PackExecutor.ConfigFile configFile : MythicBukkit.inst().getPackManager().getConfigFiles(ConfigFileType.EQUIPMENT_SET)) {
            for (String node : NodeListProp.getNodes(configFile.file())) {
                this.registerEquipmentSet(configFile.pack(), configFile.file(), node);
            }
        }
    }

    public void unload() {
        this.equipmentSets.clear();
    }

    /**
     * The first file to define a key wins, and later nodes with the same key are ignored until
     * unload. The set is stored before initialize, so a set that is disabled, or whose
     * initialization throws, stays registered; the exception is logged with the file path.
     */
    private void registerEquipmentSet(Pack pack, File file, String key) {
        if (this.equipmentSets.containsKey(key)) return;

        try {
            EquipmentSet equipmentSet = new EquipmentSet(pack, file, key);
            if (equipmentSet == null) return;

            this.equipmentSets.put(key, equipmentSet);
            equipmentSet.initialize(this);
        } catch (Throwable ex) {
            MythicLogger.error("Failed to register equipment set {0} in {1}", key, file.getAbsolutePath());
            ex.printStackTrace();
        }
    }

    /**
     * Empty when no set was registered under that key.
     */
    public Optional<EquipmentSet> getEquipmentSet(String key) {
        return Optional.ofNullable(this.equipmentSets.get(key));
    }

}
