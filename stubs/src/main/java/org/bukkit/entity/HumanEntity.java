// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import standin.items.StandInCraftingInventory;
import standin.items.StandInInventory;
import standin.items.StandInPlayerInventory;

/** A human: a named entity with a player inventory, an open view, a cursor and permissions. */
public class HumanEntity extends LivingEntity implements InventoryHolder {

    private final String name;
    private final StandInPlayerInventory inventory;
    private final StandInCraftingInventory craftingGrid;
    private final Set<String> permissions = new HashSet<>();
    private InventoryView openView;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;

    public HumanEntity(String name, Location location) {
        super(location);
        this.name = name;
        this.inventory = new StandInPlayerInventory(this);
        this.craftingGrid = new StandInCraftingInventory(this, false);
    }

    @Override
    public String getName() { return name; }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public EntityEquipment getEquipment() { return inventory; }

    /** The view the human looks at: an opened inventory, or the own inventory with its crafting grid. */
    public InventoryView getOpenInventory() {
        if (openView == null) openView = new InventoryView(craftingGrid, inventory, this, "Crafting");
        return openView;
    }

    /** Opens the inventory unless an {@link InventoryOpenEvent} listener cancels it; returns the view or null. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        String title = inventory instanceof StandInInventory si ? si.getTitle() : inventory.getType().getDefaultTitle();
        InventoryView view = new InventoryView(inventory, this.inventory, this, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        if (inventory instanceof StandInInventory si) si.addViewer(this);
        return view;
    }

    /** Closes the open view (firing {@link InventoryCloseEvent}) and falls back to the own inventory. */
    public void closeInventory() {
        if (openView == null || openView.getTopInventory() == craftingGrid) return;
        InventoryView view = openView;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (view.getTopInventory() instanceof StandInInventory si) si.removeViewer(this);
        openView = null;
    }

    /** The cursor stack itself, as the server's mirror: changing its amount changes the cursor. */
    public ItemStack getItemOnCursor() {
        if (cursor == null || cursor.isEmpty()) cursor = new ItemStack(Material.AIR);
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) { this.cursor = item == null ? null : item.clone(); }

    public ItemStack getItemInHand() { return inventory.getItemInMainHand(); }

    public GameMode getGameMode() { return gameMode; }

    /** Grants a permission (tests fill the set). */
    public void addPermission(String permission) { permissions.add(permission.toLowerCase(java.util.Locale.ROOT)); }

    /** Operators hold every permission; others what was granted (a granted {@code a.*} covers {@code a.b}). */
    public boolean hasPermission(String permission) {
        if (op) return true;
        String p = permission.toLowerCase(java.util.Locale.ROOT);
        if (permissions.contains(p) || permissions.contains("*")) return true;
        for (int i = p.lastIndexOf('.'); i > 0; i = p.lastIndexOf('.', i - 1)) {
            if (permissions.contains(p.substring(0, i) + ".*")) return true;
        }
        return false;
    }
}
