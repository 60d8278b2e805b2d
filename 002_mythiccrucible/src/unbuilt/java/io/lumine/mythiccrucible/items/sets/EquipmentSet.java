/*
 * Represents one configured equipment set and the bonuses granted for wearing enough of its
 * pieces. The constructor only records the pack, source file and node key. initialize() later
 * reads Enabled, Display, Lore and Bonuses from that file through shared static property
 * descriptors. Each Bonuses entry becomes an EquipmentSetBonus; an entry that throws is logged and
 * skipped, so it does not abort the rest of the set. getBonuses(pieces) then picks the bonuses a
 * given piece count unlocks.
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

public class EquipmentSet implements PropertyHolder {
	/**
	 * These descriptors are shared by every set; each value is read per instance with fget(scope,
	 * this).
	 */
	private static final BooleanProp ENABLED = Property.Boolean(Scope.STATS, "Enabled", true);
	private static final StringProp DISPLAY = Property.String(Scope.STATS, "Display", "");
	private static final StringListProp LORE = Property.StringList(Scope.STATS, "Lore");
	private static final MapListProp BONUSES = Property.MapList(Scope.STATS, "Bonuses");


	private EquipmentSetManager manager;
	private boolean enabled;
	private Pack pack;
	private File scope;
	private String propertyNode;
	private String display;
	private List<PlaceholderString> lore = new ArrayList<>();
	private List<EquipmentSetBonus> bonuses = new ArrayList<>();

	/**
	 * Guards against a second initialize(), which would append the lore lines and bonuses a second
	 * time.
	 */
	private boolean initialized = false;

	public EquipmentSet(Pack pack, File scope, String key) {
		this.pack = pack;
		this.scope = scope;
		this.propertyNode = key;
	}

	
	/**
	 * Enabled is re-read on every call, even after initialization. A disabled set returns before
	 * manager and display are assigned, so getDisplay() stays null and the lists stay empty.
	 */
	public void initialize(EquipmentSetManager manager) {
		this.enabled = ENABLED.fget(scope, this);
		if (initialized || !enabled) {
			return;
		}

		this.manager = manager;
		this.display = DISPLAY.fget(scope, this);
		for (String line : LORE.fget(scope, this)) {
			lore.add(PlaceholderString.of(line));
		}

		for (Map<?, ?> map : BONUSES.fget(scope, this)) {
			try {
				// The constructor can throw on a malformed map, for example when Pieces is
				// missing; the Throwable catch keeps the other bonuses loading.
				EquipmentSetBonus bonus = new EquipmentSetBonus(manager, this, map);	
				this.bonuses.add(bonus);
			} catch (Throwable ex) {
				MythicLogger.error("Invalid set bonus configuration in {0}", getPropertyNode());
				ex.printStackTrace();
			}
		}

		this.initialized = true;
	}
	
	/**
	 * Returns a new list of every bonus whose piece requirement is at most the given count, in
	 * config order. For example, with bonuses needing 2 and 4 pieces, pieces=3 yields only the
	 * 2-piece bonus, and pieces=4 yields both.
	 */
	public List<EquipmentSetBonus> getBonuses(int pieces) {
		List<EquipmentSetBonus> bonuses = new ArrayList<>();
		for (EquipmentSetBonus bonus : this.bonuses) {
			if (pieces < bonus.getPieces()) continue;
			bonuses.add(bonus);
		}
		return bonuses;
	}


	public boolean isEnabled() {
		return enabled;
	}

	public Pack getPack() {
		return pack;
	}


	public File getScope() {
		return scope;
	}


	public String getPropertyNode() {
		return propertyNode;
	}


	public String getDisplay() {
		return display;
	}


	/**
	 * Returns the live list, so callers' changes affect this set.
	 */
	public List<PlaceholderString> getLore() {
		return lore;
	}


	public boolean isInitialized() {
		return initialized;
	}
	
}
