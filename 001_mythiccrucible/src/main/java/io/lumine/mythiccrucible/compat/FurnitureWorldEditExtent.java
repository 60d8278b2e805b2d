package io.lumine.mythiccrucible.compat;

import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.extent.AbstractDelegateExtent;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.furniture.Furniture;
import io.lumine.mythiccrucible.items.furniture.FurnitureManager;
import io.lumine.mythiccrucible.utils.CustomBlockData;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Sits in front of an edit session's extent. Before a block that belongs to furniture (its base,
 * a barrier or a light) is overwritten, the furniture is taken down, so no entity, barrier or
 * stale block data is left behind. Nothing is dropped; the change itself is passed on unchanged.
 */
public class FurnitureWorldEditExtent extends AbstractDelegateExtent {

    private final World world;
    private final MythicCrucible plugin;

    public FurnitureWorldEditExtent(Extent extent, World world, MythicCrucible plugin) {
        super(extent);
        this.world = world;
        this.plugin = plugin;
    }

    @Override
    public <T extends BlockStateHolder<T>> boolean setBlock(BlockVector3 location, T block) throws WorldEditException {
        Block target = new Location(world, location.getX(), location.getY(), location.getZ()).getBlock();
        if (Bukkit.isPrimaryThread()) {
            removeFurniture(target);
        } else {
            // Entities and the world may only be changed on the main thread; wait for it so the
            // furniture is gone before the new block is set.
            Schedulers.sync().run(() -> removeFurniture(target)).join();
        }
        return super.setBlock(location, block);
    }

    private void removeFurniture(Block target) {
        FurnitureManager manager = plugin.getItemManager().getFurnitureManager();
        if (manager.getFurnitureData(target).isEmpty()) return;

        Optional<Furniture> furniture = manager.getFurniture(target);
        if (furniture.isPresent()) {
            Furniture piece = furniture.get();
            piece.getFurnitureData().remove(piece, null, false, false);
        }
        // Data whose furniture is already gone would make the new block look like furniture.
        CustomBlockData.of(target, plugin).clear();
    }
}
