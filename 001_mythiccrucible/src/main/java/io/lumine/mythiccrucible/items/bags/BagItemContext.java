package io.lumine.mythiccrucible.items.bags;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;

/**
 * Bag settings of a BAG item, read from its "Bag" section: Size (slots, rounded up to whole rows
 * of 9 and kept within 9..54, default 27), Title (the inventory title, default the item's display
 * name) and SaveOnItemUpdate (whether the contents move over when the stack is updated to a newer
 * item version, default true).
 */
public class BagItemContext {
    private final int size;
    private final String title;
    private final boolean saveOnItemUpdate;

    public BagItemContext(ItemManager manager, CrucibleItem crucibleItem) {
        MythicConfig config = crucibleItem.getConfig();
        int rawSize = config.getInt("Bag.Size", 27);
        int rows = (Math.max(1, rawSize) + 8) / 9;
        this.size = Math.min(6, rows) * 9;

        String configuredTitle = config.getString("Bag.Title", null);
        if (configuredTitle == null) {
            configuredTitle = crucibleItem.getDisplayName();
        }
        this.title = configuredTitle == null ? crucibleItem.getInternalName() : configuredTitle;
        this.saveOnItemUpdate = config.getBoolean("Bag.SaveOnItemUpdate", true);
    }

    public int inventorySize() {
        return size;
    }

    public String inventoryTitle() {
        return title;
    }

    public boolean saveOnItemUpdate() {
        return saveOnItemUpdate;
    }
}
