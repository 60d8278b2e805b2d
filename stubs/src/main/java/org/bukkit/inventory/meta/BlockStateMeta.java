// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** The stored block state of an item whose block keeps data (shulker boxes, chests...). */
public interface BlockStateMeta extends ItemMeta {

    BlockState getBlockState();

    @Override
    BlockStateMeta clone();
}
