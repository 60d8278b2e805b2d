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

    String getAsString(boolean hideUnspecified);

    /** True when the material is the same and every property of the other data is equal here. */
    boolean matches(BlockData data);

    BlockData merge(BlockData data);

    SoundGroup getSoundGroup();

    /** A block state of this data that belongs to no block. */
    BlockState createBlockState();

    BlockData clone();
}
