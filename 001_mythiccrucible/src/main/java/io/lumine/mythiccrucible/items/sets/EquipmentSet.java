/*
 * Holds one configured equipment set. It is built with its pack, source file and node key, and
 * then initialize reads the Enabled, Display, Lore and Bonuses properties from that file. Each
 * Bonuses entry becomes an EquipmentSetBonus, and getBonuses picks out the bonuses that a given
 * piece count has reached.
 */
package io.lumine.mythiccrucible.items.sets;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.MapListProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringListProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.logging.MythicLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

public class EquipmentSet implements PropertyHolder {
    private static final BooleanProp ENABLED = Property.Boolean(Scope.STATS, "Enabled", true);
    private static final StringProp DISPLAY = Property.String(Scope.STATS, "Display", "");
    private static final StringListProp LORE = Property.StringList(Scope.STATS, "Lore");
    private static final MapListProp BONUSES = Property.MapList(Scope.STATS, "Bonuses");

    private EquipmentSetManager manager;
    @Getter private boolean enabled;

    @Getter private Pack pack;
    @Getter private File scope;
    @Getter private String propertyNode;
    @Getter private String display;
    @Getter private List<PlaceholderString> lore = new ArrayList<>();
    private List<EquipmentSetBonus> bonuses = new ArrayList<>();
    @Getter private boolean initialized = false;

    public EquipmentSet(Pack pack, File scope, String key) {
        this.pack = pack;
        this.scope = scope;
        this.propertyNode = key;
    }

    /**
     * Enabled is read again on every call, but the rest runs once and only for an enabled set. A
     * disabled set keeps a null display and empty lore and bonus lists, and it stays
     * uninitialized, so a later call reads Enabled again.
     */
    public void initialize(EquipmentSetManager manager) {
        this.enabled = ENABLED.fget(this.scope, this);
        if (this.initialized || !this.enabled) return;

        this.manager = manager;
        this.display = DISPLAY.fget(this.scope, this);

        for (String line : LORE.fget(this.scope, this)) {
            this.lore.add(PlaceholderString.of(line));
        }

        // A bonus map that makes the constructor throw, such as one whose Pieces is missing or not
        // an Integer, is logged and skipped, so the other bonuses still load.
        for (Map<?, ?> map : BONUSES.fget(this.scope, this)) {
            try {
                EquipmentSetBonus bonus = new EquipmentSetBonus(manager, this, map);
                this.bonuses.add(bonus);
            } catch (Throwable ex) {
                MythicLogger.error("Invalid set bonus configuration in {0}", this.getPropertyNode());
                ex.printStackTrace();
            }
        }

        this.initialized = true;
    }

    /**
     * Returns, in configured order, each bonus whose Pieces threshold is at most the given count.
     * With bonuses at 2 and 4 pieces, a count of 3 yields only the 2-piece bonus, and a count of 4
     * yields both.
     */
    public List<EquipmentSetBonus> getBonuses(int pieces) {
        List<EquipmentSetBonus> bonuses = new ArrayList<>();
        for (EquipmentSetBonus bonus : this.bonuses) {
            if (pieces < bonus.pieces) continue;
            bonuses.add(bonus);
        }
        return bonuses;
    }

}
