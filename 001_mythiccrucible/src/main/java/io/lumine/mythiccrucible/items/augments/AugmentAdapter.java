package io.lumine.mythiccrucible.items.augments;

import org.bukkit.inventory.ItemStack;

/**
 * What the augment manager's listener offers others, whichever server flavour picked it.
 */
public interface AugmentAdapter {
    /**
     * Puts the named augment item on the stack without checking conditions or slot limits.
     * False when it cannot be applied at all.
     */
    boolean forceApplyAugment(ItemStack item, String augmentItemName);
}
