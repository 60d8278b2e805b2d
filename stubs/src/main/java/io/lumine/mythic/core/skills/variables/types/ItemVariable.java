// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.variables.types;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.bukkit.adapters.BukkitItemStack;
import io.lumine.mythic.core.skills.variables.Variable;

/** A variable holding an item stack. */
public class ItemVariable extends Variable {
    private final AbstractItemStack value;

    public ItemVariable(AbstractItemStack value) {
        this.value = value;
    }

    @Override
    public BukkitItemStack get() {
        return (BukkitItemStack) value;
    }
}
