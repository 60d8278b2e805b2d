package io.lumine.mythiccrucible.compat;

import com.nexomc.nexo.api.NexoItems;
import com.nexomc.nexo.items.ItemBuilder;
import com.nexomc.nexo.utils.AdventureUtils;

import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.logging.MythicLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Bridge to the Nexo plugin. Its classes are only touched while that plugin is enabled; without
 * it text is read as plain MiniMessage and no Nexo item exists.
 */
public final class NexoSupport {

    private static final String PLUGIN_NAME = "Nexo";

    private NexoSupport() {
    }

    private static boolean isEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled(PLUGIN_NAME);
    }

    /**
     * Reads a MiniMessage line with Nexo's own tags (glyphs, shifts) available.
     */
    public static Component parse(String line) {
        if (!isEnabled()) return MiniMessage.miniMessage().deserialize(line);
        return AdventureUtils.INSTANCE.getMINI_MESSAGE().deserialize(line);
    }

    /**
     * A new stack of the Nexo item with the id, or null when Nexo is off or has no such item; the
     * missing item is logged against the item that asked for it.
     */
    public static ItemStack getNexoItem(String nexoId, MythicItem item) {
        if (!isEnabled()) return null;
        ItemBuilder builder = NexoItems.itemFromId(nexoId);
        if (builder == null) {
            MythicLogger.error("Item " + item.getInternalName() + " uses NexoId " + nexoId + ", but Nexo has no item with that id");
            return null;
        }
        return builder.build();
    }
}
