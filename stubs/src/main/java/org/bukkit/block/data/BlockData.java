// Stand-in for org.bukkit.block.data.BlockData (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.SoundGroup;
import org.bukkit.block.BlockState;

/** A block's material and its properties; copies are independent. */
public interface BlockData extends Cloneable {
    Material getMaterial();

    /** "minecraft:id[key=value,...]" with every property. */
    String getAsString();

    SoundGroup getSoundGroup();

    /** A block state of this data that belongs to no block. */
    BlockState createBlockState();

    BlockData clone();
}
