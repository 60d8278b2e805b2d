package io.lumine.mythiccrucible.items.ammo;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.profiles.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Tracks the rounds left in the ammo-using item a player holds. The count lives on the stack
 * (a fresh stack is full); a lore line "Ammunition X / Y" is kept in step when the item has one.
 */
public class ItemAmmo {
    private final Profile profile;
    @Getter private final CrucibleItem item;
    @Getter private final AmmoData itemAmmoData;
    private final ItemStack stack;
    private int ammo;
    private boolean dirty = false;

    public ItemAmmo(Profile profile, CrucibleItem item) {
        this.profile = profile;
        this.item = item;
        this.itemAmmoData = item.getAmmo();
        this.stack = profile.getPlayer().getEquipment().getItemInMainHand();

        int stored = itemAmmoData.getCapacity();
        if (stack != null && stack.hasItemMeta()) {
            Integer value = stack.getItemMeta().getPersistentDataContainer().get(ItemDataKeys.AMMO, PersistentDataType.INTEGER);
            if (value != null) {
                stored = value;
            }
        }
        this.ammo = Math.max(0, Math.min(stored, itemAmmoData.getCapacity()));
    }

    /**
     * Spends the rounds, reloading from the player's inventory first when too few are left.
     * False (and nothing spent) when there are still not enough.
     */
    public boolean useAmmo(int amount) {
        if (amount <= 0) {
            return true;
        }
        if (ammo < amount) {
            reload();
        }
        if (ammo < amount) {
            return false;
        }
        ammo -= amount;
        dirty = true;
        saveAmmo();
        return true;
    }

    /**
     * Takes reload items out of the player's inventory, one round each, until the item is full.
     */
    public int reload() {
        if (itemAmmoData.getAmmoItem().isEmpty()) {
            return 0;
        }
        String ammoName = itemAmmoData.getAmmoItem().get();
        Material material = Material.matchMaterial(ammoName);
        Player player = profile.getPlayer();
        int needed = itemAmmoData.getCapacity() - ammo;
        int loaded = 0;
        for (ItemStack content : player.getInventory().getContents()) {
            if (needed <= 0) {
                break;
            }
            if (content == null || content.getType().isAir() || content == stack || !isAmmoItem(content, ammoName, material)) {
                continue;
            }
            int take = Math.min(needed, content.getAmount());
            content.setAmount(content.getAmount() - take);
            needed -= take;
            loaded += take;
        }
        if (loaded > 0) {
            ammo += loaded;
            dirty = true;
            saveAmmo();
        }
        return loaded;
    }

    private static boolean isAmmoItem(ItemStack content, String ammoName, Material material) {
        String type = MythicBukkit.inst().getItemManager().getMythicTypeFromItem(content);
        if (type != null) {
            return type.equals(ammoName);
        }
        return material != null && content.getType() == material;
    }

    /**
     * Writes the count back to the stack, if it changed since the last save.
     */
    public void saveAmmo() {
        if (!dirty || stack == null || stack.getType().isAir()) {
            return;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(ItemDataKeys.AMMO, PersistentDataType.INTEGER, ammo);
        if (meta.hasLore()) {
            List<String> lore = new ArrayList<>(meta.getLore());
            for (int i = 0; i < lore.size(); i++) {
                Matcher matcher = ItemManager.AmmunitionRegex.matcher(lore.get(i));
                if (matcher.find()) {
                    lore.set(i, matcher.replaceFirst("Ammunition " + ammo + " / " + itemAmmoData.getCapacity()));
                }
            }
            meta.setLore(new ArrayList<>(lore));
        }
        stack.setItemMeta(meta);
        dirty = false;
    }
}
