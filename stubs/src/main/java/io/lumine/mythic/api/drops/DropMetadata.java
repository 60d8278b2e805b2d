// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.drops;

import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import org.bukkit.inventory.ItemStack;

import java.util.Optional;

/** The context of a drop roll: who dropped, who gets it, and the item being generated. */
public interface DropMetadata extends PlaceholderMeta {
    Optional<ItemStack> getItem();
}
