/*
 * Shows furniture with an invisible, inert armor stand that wears the furniture item as its
 * helmet. spawnFrame dresses the stand from either a state or the item itself, and records the
 * item's internal name, the placement yaw and any colour in the stand's persistent data. rotate
 * reads that yaw back, removes the stand and asks the item context for a new one at the next step,
 * carrying over inventory data, state and colour. applyOptions only sets the small flag.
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
import io.lumine.mythiccrucible.items.furniture.FurnitureState;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;

import org.bukkit.Rotation;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Furniture frame backed by an invisible armor stand that wears the furniture item on its head.
 */
public class ArmorStandFurniture extends FurnitureFrame {

    /**
     * Read once from the Small key; applyOptions puts it on each stand this frame dresses.
     */
    private final boolean small;
    /**
     * Pitch from PitchOffset, given to each spawned stand together with the yaw taken from the
     * rotation.
     */
    private final float pitchOffset;

    public ArmorStandFurniture(FurnitureItemContext furnitureItemContext, MythicConfig config) {
        super(furnitureItemContext, config);
        this.small = config.getBoolean("Small", false);
        this.pitchOffset = config.getFloat("PitchOffset", 0f);
    }

    @Override
    public Entity spawnFrame(Block block, BlockFace face, float yaw, Rotation rotation, FurnitureState state, Chroma color) {
        // Centred on the block at floor height, so the stand stays inside the base block.
        return block.getWorld().spawn(block.getLocation().add(0.5, 0, 0.5), ArmorStand.class, entity -> {
            // The stand is hidden, silent, unhittable, without gravity or collision and does not
            // tick, so only the helmet shows; persistent keeps it saved with its chunk.
            entity.setVisible(false);
            entity.setSilent(true);
            entity.setPersistent(true);
            entity.setGravity(false);
            entity.setInvulnerable(true);
            entity.setCollidable(false);
            entity.setCanTick(false);

            // With a state, the options come from the state's frame, which is this one unless the
            // state set frame keys, so a state's own Small value wins over the item's.
            if (state != null) {
                entity.getEquipment().setHelmet(furnitureContext.getFurnitureItem(state, color));
                state.getFrame().applyOptions(entity);
            } else {
                entity.getEquipment().setHelmet(furnitureContext.getFurnitureItem(color));
                applyOptions(entity);
            }
            entity.setGlowing(state != null ? state.isGlowingItem() : furnitureContext.isGlowingItem());

            // The stand turns by the rotation; the placement yaw is what rotate() reads back.
            entity.setRotation(rotationToYaw(rotation), pitchOffset);
            PersistentDataContainer data = entity.getPersistentDataContainer();
            data.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, furnitureContext.getItem().getMythicItem().getInternalName());
            // The stored yaw, not the visible rotation, is what rotate() steps from; the colour is
            // kept as a hex string only when one is given.
            data.set(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT, yaw);
            if (color != null) {
                data.set(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING, color.toHexString());
            }
        });
    }

    @Override
    public boolean rotate(Player player, Furniture furniture) {
        // Any other entity means this frame does not hold the piece, so nothing turns.
        if (!(furniture.getItemFrame() instanceof ArmorStand armorStand)) return false;

        Block block = armorStand.getLocation().getBlock();
        PersistentDataContainer data = armorStand.getPersistentDataContainer();

        // A rotate skill that cancels stops the turn.
        if (furnitureContext.runSkills(furniture, ItemSkillTriggers.BLOCK_ROTATE, BukkitAdapter.adapt(armorStand.getLocation()), BukkitAdapter.adapt(player), null)) {
            return false;
        }

        // A stand with no stored yaw falls back to its current facing.
        float currentYaw = data.getOrDefault(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT, armorStand.getLocation().getYaw());
        // Step is 45 degrees for diagonal items, else 90, then wrapped into -180 up to below 180:
        // 135 + 90 = 225 becomes -135.
        float yaw = currentYaw + (furnitureContext.isDiagonalable() ? 45f : 90f);
        if (yaw >= 180) yaw -= 360;

        FurnitureState state = furniture.hasState() ? furniture.getState() : null;
        // Inventory data, state and colour are read before the old stand is removed, so they can
        // be put on the new one.
        String inventoryData = data.get(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING);
        Chroma color = furniture.hasColor() ? furniture.getColor() : null;

        // The old stand goes first so the fit check does not see it; a new one is placed either
        // at the new yaw or, if that does not fit, back at the old one.
        furnitureContext.remove(furniture, player, false, false);

        boolean success = furnitureContext.fits(player, block, yaw);
        // The cast needs placeFrame to return an armor stand for this frame; any other entity
        // throws ClassCastException.
        ArmorStand newStand = (ArmorStand) furnitureContext.placeFrame(block, BlockFace.DOWN, success ? yaw : currentYaw, state, color);
        if (inventoryData != null) {
            newStand.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, inventoryData);
        }
        // On failure the piece still stands at its old yaw, and only the player hears and sees the
        // refusal.
        if (!success) {
            player.playSound(block.getLocation(), "entity.villager.no", 1, 1);
            Particle.VILLAGER_ANGRY.create().at(newStand.getLocation()).send(player);
        }

        // The furniture now points at the new stand, and the state is applied again on it.
        furniture.setFrame(newStand);
        if (state != null) {
            furniture.reapplyState(state);
        }
        return success;
    }

    @Override
    public void applyOptions(Entity entity) {
        if (entity instanceof ArmorStand armorStand) {
            armorStand.setSmall(small);
        }
    }

    /**
     * Rotation steps are 45 degrees clockwise; NONE gives 0.
     */
    private static float rotationToYaw(Rotation rotation) {
        // Each Bukkit Rotation maps to its clockwise turn in degrees; NONE and any constant not
        // listed give 0.
        return switch (rotation) {
            case CLOCKWISE_45 -> 45f;
            case CLOCKWISE -> 90f;
            case CLOCKWISE_135 -> 135f;
            case FLIPPED -> 180f;
            case FLIPPED_45 -> 225f;
            case COUNTER_CLOCKWISE -> 270f;
            case COUNTER_CLOCKWISE_45 -> 315f;
            default -> 0f;
        };
    }
}
