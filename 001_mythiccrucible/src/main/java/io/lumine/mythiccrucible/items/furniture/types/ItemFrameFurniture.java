/*
 * Backs a furniture frame with an invisible item frame, or a glowing one if the config says so.
 * `spawnFrame` spawns the frame at the block, sets its facing, hides and fixes it as needed, tags
 * it with type, orientation and colour data, and inserts the furniture item. `rotate` follows the
 * same remove-then-place flow as the display type, but only for frames on a floor or ceiling, and
 * it keeps the original attached face. `applyOptions` does nothing, so a state frame of this type
 * adds no settings.
 */
package io.lumine.mythiccrucible.items.furniture.types;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.utils.particles.Particle;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythiccrucible.items.furniture.Furniture;
import io.lumine.mythiccrucible.items.furniture.FurnitureDataKeys;
import io.lumine.mythiccrucible.items.furniture.FurnitureFrame;
import io.lumine.mythiccrucible.items.furniture.FurnitureItemContext;
import io.lumine.mythiccrucible.items.furniture.FurnitureOrientation;
import io.lumine.mythiccrucible.items.furniture.FurnitureState;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;

import lombok.Getter;

import org.bukkit.Rotation;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public class ItemFrameFurniture extends FurnitureFrame {

    @Getter
    private boolean glowingFrame;

    public ItemFrameFurniture(FurnitureItemContext furnitureItemContext, MythicConfig config) {
        super(furnitureItemContext, config);
        // The top-level key wins; otherwise `Furniture.GlowingFrame` is used, and otherwise the
        // frame doesn't glow.
        glowingFrame = config.getBoolean("GlowingFrame", config.getBoolean("Furniture.GlowingFrame", false));
    }

    @Override
    public Entity spawnFrame(Block block, BlockFace face, float yaw, Rotation rotation, FurnitureState state,
            Chroma color) {
        var frameClass = glowingFrame ? GlowItemFrame.class : ItemFrame.class;
        // STATIC orientation always faces UP whatever face was clicked; any other orientation
        // faces opposite the clicked face.
        var dir = furnitureContext.getOrientation() == FurnitureOrientation.STATIC ? BlockFace.UP : face.getOppositeFace();
        return block.getWorld().spawn(block.getLocation(),
                frameClass,
                newFrame -> {
                    var entity = newFrame;
                    // Passing `true` forces the facing even where the frame could not normally
                    // hang.
                    entity.setFacingDirection(dir, true);
                    entity.setVisible(false);
                    entity.setSilent(true);
                    entity.setPersistent(true);
                    // A zero drop chance means breaking the frame never drops the furniture item.
                    entity.setItemDropChance(0.0f);
                    entity.setGlowing(furnitureContext.isGlowingItem());
                    // The frame is fixed only when the default state defines barrier offsets;
                    // otherwise it stays adjustable.
                    if (!furnitureContext.getDefaultState().getBarrierOffsets().isEmpty()) {
                        entity.setFixed(true);
                    }
                    // The item's rotation inside the frame comes straight from `rotation`, while
                    // `yaw` is only stored as data below.
                    entity.setRotation(rotation);

                    entity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, furnitureContext.getItem().getMythicItem().getInternalName());
                    entity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT, yaw);

                    if (color != null) {
                        entity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING, color.toHexString());
                    }

                    if (state != null) {
                        // The `false` argument stops the item frame's placement sound from
                        // playing.
                        entity.setItem(furnitureContext.getFurnitureItem(state,color), false);
                    } else {
                        entity.setItem(furnitureContext.getFurnitureItem(color), false);
                    }
                });
    }

    @Override
    public boolean rotate(Player player, Furniture furniture) {
        var furnitureEntity = furniture.getItemFrame();
        if (furnitureEntity instanceof ItemFrame) {
            var itemFrame = (ItemFrame) furnitureEntity;
            // Frames on walls can't rotate; the method returns false before any skills run.
            if (itemFrame.getAttachedFace() != BlockFace.DOWN && itemFrame.getAttachedFace() != BlockFace.UP) {
                return false;
            }

            var block = itemFrame.getLocation().getBlock();
            var data = itemFrame.getPersistentDataContainer();

            //Run skills
            var b = furnitureContext.runSkills(furniture, ItemSkillTriggers.BLOCK_ROTATE, BukkitAdapter.adapt(itemFrame.getLocation()), BukkitAdapter.adapt(player), null);
            if (b) return false;

            var currentYaw = data.get(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT);
            // Uses the same step and wrap as the display type: -180 + 90 = -90, and 90 + 90 = 180
            // becomes -180.
            var yaw = currentYaw + (furnitureContext.isDiagonalable() ? 45.0f : 90.0f);
            if (yaw >= 180) yaw = yaw - 360;

            FurnitureState furnitureState = null;
            if (furniture.hasState()) {
                furnitureState = furniture.getState();
            }

            String inventoryData = null;
            if (data.has(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING)) {
                inventoryData = data.get(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING);
            }

            Chroma colorData = null;
            if (furniture.hasColor()) {
                colorData = furniture.getColor();
            }

            // Inventory data, state and colour were read before this removal so they can be copied
            // onto the replacement frame.
            furnitureContext.remove(furniture, player, false, false);
            boolean success = false;

            if (furnitureContext.fits(player, block, yaw)) {
                // The attached face read from the old frame is passed on, so the new frame hangs
                // the same way.
                itemFrame = (ItemFrame) furnitureContext.placeFrame(block, itemFrame.getAttachedFace(), yaw, furnitureState, colorData);
                if (inventoryData != null) {
                    itemFrame.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, inventoryData);
                }
                success = true;
            } else {
                itemFrame =  (ItemFrame) furnitureContext.placeFrame(block, itemFrame.getAttachedFace(), currentYaw, furnitureState, colorData);
                if (inventoryData != null) {
                    itemFrame.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, inventoryData);
                }

                player.playSound(block.getLocation(), "entity.villager.no", 1, 1);
                Particle.VILLAGER_ANGRY.create().at(itemFrame.getLocation()).send(player);
            }

            furniture.setFrame(itemFrame);
            if (furnitureState != null) {
                furniture.reapplyState(furnitureState);
            }

            return success;
        }

        return false;
    }

    /**
     * Has no body, so a state's frame of this type applies no extra settings to the entity.
     */
    @Override
    public void applyOptions(Entity entity) {
        
    }
}
