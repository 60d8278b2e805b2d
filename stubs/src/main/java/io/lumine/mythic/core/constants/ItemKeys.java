// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.constants;

import org.bukkit.NamespacedKey;

/** The host's data keys on item stacks. */
public final class ItemKeys {
    private ItemKeys() {
    }

    public static final String NAMESPACE = "mythicmobs";
    /** The internal name of the host item a stack was generated from. */
    public static final NamespacedKey TYPE = new NamespacedKey(NAMESPACE, "type");
    public static final NamespacedKey VERSION = new NamespacedKey(NAMESPACE, "version");
    public static final NamespacedKey PREVENT_CRAFTING_WITH = new NamespacedKey(NAMESPACE, "prevent_crafting_with");
    public static final NamespacedKey PREVENT_ENCHANTING = new NamespacedKey(NAMESPACE, "prevent_enchanting");
    public static final NamespacedKey PREVENT_REPAIRING_WITH = new NamespacedKey(NAMESPACE, "prevent_repairing_with");
    public static final NamespacedKey PREVENT_SMITHING_WITH = new NamespacedKey(NAMESPACE, "prevent_smithing_with");
    public static final NamespacedKey TRIM = new NamespacedKey(NAMESPACE, "trim");
}
