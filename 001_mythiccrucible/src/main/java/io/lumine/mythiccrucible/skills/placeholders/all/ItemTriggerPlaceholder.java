/*
 * Static helpers that pull the triggering item, its Crucible item, and slot or container strings
 * out of placeholder metadata for the item placeholders. getItemFromMeta tries its sources in a
 * fixed order and returns the first ItemStack it finds. The string getters prefer a skill variable
 * and fall back to a metadata entry, returning an empty string when neither is set. The instance
 * part only holds the executor passed in.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.drops.DropMetadata;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.util.Optional;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;

@Deprecated
public abstract class ItemTriggerPlaceholder {

	@Getter
	protected final PlaceholderExecutor manager;

	public ItemTriggerPlaceholder(PlaceholderExecutor manager) {
		this.manager = manager;
	}

	public ItemStack getItem(PlaceholderMeta meta) {
		return getItemFromMeta(meta);
	}

	/**
	 * The order is an item metadata entry, then for skill metadata the equip-item variable and the
	 * item metadata again, then for drop metadata its own item. Values that are not ItemStacks are
	 * passed over, and anything else gives null.
	 */
	public static ItemStack getItemFromMeta(PlaceholderMeta meta) {
		if (meta == null) return null;

		// An explicit "item" metadata entry is honored before the
		// variable-based lookups.
		Optional<Object> metadataItem = meta.getMetadata("item");
		if (metadataItem != null && metadataItem.isPresent()) {
			Object metaItem = metadataItem.get();
			if (metaItem instanceof ItemStack itemStack) {
				return itemStack;
			}
		}

		if (meta instanceof SkillMetadata skillMetadata) {
			if (skillMetadata.getVariables().has("equip-item")) {
				Object equipItem = skillMetadata.getVariables().get("equip-item").get();
				if (equipItem instanceof ItemStack itemStack) {
					return itemStack;
				}
			}

			Optional<Object> maybeItem = skillMetadata.getMetadata("item");
			if (maybeItem.isPresent()) {
				Object item = maybeItem.get();
				if (item instanceof ItemStack itemStack) {
					return itemStack;
				}
			}

			return null;
		}

		if (meta instanceof DropMetadata dropMetadata) {
			return dropMetadata.getItem().orElse(null);
		}

		return null;
	}

	/**
	 * Null and air stacks return null before the item manager is consulted.
	 */
	public static CrucibleItem getCrucibleItem(ItemStack item) {
		if (item == null || item.getType().isAir()) return null;

		return MythicCrucible.inst().getItemManager().getItem(item).orElse(null);
	}

	public static String getItemSlot(PlaceholderMeta meta) {
		return getContextValue(meta, "item.slot", "item-slot");
	}

	public static String getItemEquipSlot(PlaceholderMeta meta) {
		return getContextValue(meta, "item.equip.slot", "item-equip-slot");
	}

	public static String getContainerType(PlaceholderMeta meta) {
		return getContextValue(meta, "container.type", "container-type");
	}

	/**
	 * Variable keys use dots (item.slot) and metadata keys use dashes (item-slot); the variable is
	 * only consulted for skill metadata.
	 */
	private static String getContextValue(PlaceholderMeta meta, String variableKey, String metadataKey) {
		if (meta instanceof SkillMetadata skillMetadata && skillMetadata.getVariables().has(variableKey)) {
			return skillMetadata.getVariables().getString(variableKey);
		}
		return getMetadataValue(meta, metadataKey);
	}

	private static String getMetadataValue(PlaceholderMeta meta, String key) {
		if (meta == null) return "";
		Optional<Object> maybeValue = meta.getMetadata(key);
		if (maybeValue.isPresent() && maybeValue.get() != null) {
			return maybeValue.get().toString();
		}
		return "";
	}
}
