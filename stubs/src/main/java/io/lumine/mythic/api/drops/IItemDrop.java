// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.drops;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.core.drops.DropMetadataImpl;

/** A drop that produces an item stack. */
public interface IItemDrop {
    AbstractItemStack getDrop(DropMetadataImpl meta, double amount);
}
