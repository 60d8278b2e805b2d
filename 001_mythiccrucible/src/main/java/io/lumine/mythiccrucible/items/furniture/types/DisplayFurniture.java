/*
 * Backs a furniture frame with an item display entity. The constructor reads the config once into
 * fields: size, optional display properties, transform mode, pitch offset and scale, which it
 * folds into one `Transformation`. `spawnFrame` spawns the display centred on the block, sets its
 * item and options, derives its yaw from a `Rotation`, and tags it with type, orientation and
 * colour data. `rotate` reads the stored orientation back, removes the furniture and places a new
 * frame at either the stepped yaw or the old one.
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

import java.util.Optional;

import org.bukkit.Rotation;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Display;
import org.bukkit.entity.Display.Billboard;
import org.bukkit.entity.Display.Brightness;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.ItemDisplay.ItemDisplayTransform;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4d;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class DisplayFurniture extends FurnitureFrame {

    private float height = 1.0f;
    private float width = 1.0f;
    /**
     * An empty Optional means `applyOptions` never calls the matching setter, so the entity keeps
     * its own default for that property.
     */
    private Optional<Display.Billboard> billboarding = Optional.empty();
    private Optional<Brightness> brightness = Optional.empty();
    private Optional<Integer> interpolationDelay = Optional.empty();
    private Optional<Integer> interpolationDuration = Optional.empty();
    private Optional<Float> shadowRadius = Optional.empty();
    private Optional<Float> shadowStrength = Optional.empty();
    private Optional<Float> viewRange = Optional.empty();

    /**
     * Besides the entity's transform mode, FIXED also switches on the -90 default pitch, the
     * half-size scale and the extra 180 degrees of yaw at spawn.
     */
    private ItemDisplayTransform itemDisplayType = ItemDisplayTransform.FIXED;
    /**
     * Built once in the constructor and then set on every entity this frame configures.
     */
    private Transformation transformation;
    private float pitchOffset = 0;
    private float yawOffset = 0;

    public DisplayFurniture(FurnitureItemContext furnitureItemContext, MythicConfig config) {
        super(furnitureItemContext, config);

        height = (float) config.getDouble("Height", 1.0);
        width = (float) config.getDouble("Width", 1.0);

        if (config.isSet("Billboard")) {
            try {
                var strBillboard = config.getString("Billboard", "FIXED");
                // The name is upper-cased, so "center" matches `CENTER`; any unknown name throws
                // in `valueOf` and falls back to FIXED.
                billboarding = Optional.of(Billboard.valueOf(strBillboard.toUpperCase()));
            } catch (Throwable ex) {
                billboarding = Optional.of(Billboard.FIXED);
            }
        }

        if (config.isSet("Brightness")) {
            // Accepts "block,sky" or a single value for both: "12" gives (12,12), "10,15" gives
            // (10,15), and three or more parts give (15,15). A part that isn't an integer makes
            // `parseInt` throw, and nothing here catches it, so the exception leaves the
            // constructor.
            var strBrightness = config.getString("Brightness", "15");
            var split = strBrightness.split(",");

            int blockLight;
            int skyLight;

            if (split.length == 1) {
                blockLight = Integer.parseInt(split[0]);
                skyLight = blockLight;
            } else if (split.length == 2) {
                blockLight = Integer.parseInt(split[0]);
                skyLight = Integer.parseInt(split[1]);
            } else {
                blockLight = 15;
                skyLight = 15;
            }

            // "-1" or "-1,-1" turns the key off, leaving `brightness` empty, so the entity's own
            // brightness is kept.
            if (blockLight == -1 && skyLight == -1) {
                brightness = Optional.empty();
            } else {
                brightness = Optional.of(new Brightness(blockLight, skyLight));
            }
        }

        if (config.isSet("InterpolationDelay")) {
            // The integer and float keys become present only when set in the config, so the
            // fallback default of 0 isn't applied to an absent key.
            interpolationDelay = Optional.of(config.getInt("InterpolationDelay", 0));
        }
        if (config.isSet("InterpolationDuration")) {
            interpolationDuration = Optional.of(config.getInt("InterpolationDuration", 0));
        }
        if (config.isSet("ShadowRadius")) {
            shadowRadius = Optional.of((float) config.getDouble("ShadowRadius", 0));
        }
        if (config.isSet("ShadowStrength")) {
            shadowStrength = Optional.of((float) config.getDouble("ShadowStrength", 0));
        }
        if (config.isSet("ViewRange")) {
            viewRange = Optional.of((float) config.getDouble("ViewRange", 0));
        }

        // Unlike Billboard, this name isn't upper-cased, so it must match the enum constant's case
        // exactly; anything else falls back to FIXED.
        var strTransform = config.getString("Transform", "FIXED");
        try {
            itemDisplayType = ItemDisplayTransform.valueOf(strTransform);
        } catch (Throwable ex) {
            itemDisplayType = ItemDisplayTransform.FIXED;
        }

        var transformTranslation = new Vector3f(0, 0, 0);
        var transformLRotation = new Quaternionf(new AxisAngle4d(Math.toRadians(180), 0, 0, 1));// rotate on Z 180 degrees to correct entity flipping on itself
        var transformScale = new Vector3f(1, 1, 1);
        // A zero angle gives the identity quaternion, so the right rotation adds nothing.
        var transformRRotation = new Quaternionf(new AxisAngle4d(0, 0, 0, 0));

        // Only FIXED gets a pitch, which defaults to -90, and a 0.5 scale; for other transforms
        // the pitch stays 0 and the scale stays 1.
        if (this.itemDisplayType == ItemDisplayTransform.FIXED) {
            if (config.isSet("PitchOffset")) {
                pitchOffset = config.getInt("PitchOffset", -90);
            } else {
                pitchOffset = -90;
            }
            transformScale = new Vector3f(0.5f, 0.5f, 0.5f);
        }

        // Runs after the FIXED branch, so a valid "x,y,z" replaces the half scale too. Fewer than
        // three parts or a non-number throws inside the try and keeps the earlier scale; under
        // FIXED, "2,2" still leaves 0.5,0.5,0.5.
        if (config.isSet("Scale")) {
            var strScale = config.getString("Scale", "1,1,1");
            try {
                var splitScale = strScale.split(",");
                var x = Float.parseFloat(splitScale[0]);
                var y = Float.parseFloat(splitScale[1]);
                var z = Float.parseFloat(splitScale[2]);
                transformScale = new Vector3f(x, y, z);
            } catch (Throwable ex) {
            }
        }

        transformation = new Transformation(transformTranslation, transformLRotation, transformScale, transformRRotation);
    }

    @Override
    public Entity spawnFrame(Block block, BlockFace face, float yaw, Rotation rotation, FurnitureState state,
            Chroma color) {
        var frameClass = ItemDisplay.class;
        // Adding 0.5 on x and z centres the entity horizontally on the block while keeping it at
        // the block's base height.
        return spawnFrameEntity(block.getLocation().add(0.5, 0, 0.5),
                EntityType.ITEM_DISPLAY,
                newFrame -> {
                    var entity = (ItemDisplay) newFrame;

                    // When a state is given, the state's own frame applies the options, so that
                    // frame's settings are used instead of this one's.
                    if (state != null) {
                        entity.setItemStack(furnitureContext.getFurnitureItem(state, color));
                        state.getFrame().applyOptions(entity);
                    } else {
                        entity.setItemStack(furnitureContext.getFurnitureItem(color));
                        applyOptions(entity);
                    }

                    // The wrap keeps the result under 360; for example, COUNTER_CLOCKWISE maps to
                    // 270, and 270 + 180 = 450 becomes 90.
                    var rotationYaw = rotationToYaw(rotation);
                    if (itemDisplayType == ItemDisplayTransform.FIXED) {// correct the model's rotation, it's rotated 180 degrees by default for some reason
                        rotationYaw = rotationYaw + 180;
                        if (rotationYaw >= 360) {
                            rotationYaw = rotationYaw - 360;
                        }
                    }
                    entity.setRotation(rotationYaw, pitchOffset);
                    entity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, furnitureContext.getItem().getMythicItem().getInternalName());
                    // Stores the caller's `yaw`, not the entity's `rotationYaw`; `rotate` later
                    // reads this stored value as the current orientation.
                    entity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT, yaw);

                    if (color != null) {
                        entity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING, color.toHexString());
                    }
                });
    }

    @Override
    public boolean rotate(Player player, Furniture furniture) {
        var furnitureEntity = furniture.getItemFrame();
        if (furnitureEntity instanceof ItemDisplay itemDisplay) {
            var block = itemDisplay.getLocation().getBlock();
            var data = itemDisplay.getPersistentDataContainer();

            //Run skills
            var b = furnitureContext.runSkills(furniture, ItemSkillTriggers.BLOCK_ROTATE, BukkitAdapter.adapt(itemDisplay.getLocation()), BukkitAdapter.adapt(player), null);
            // If the skills return true, the rotation is cancelled here, before anything has been
            // removed.
            if (b) return false;

            // Expects the orientation key that `spawnFrame` wrote; the value comes back as a
            // `Float` and is unboxed in the addition below.
            var currentYaw = data.get(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT);
            // Steps by 45 or 90 degrees and keeps the result in [-180, 180): 135 + 90 = 225
            // becomes -135, and 90 + 90 = 180 becomes -180.
            var yaw = currentYaw + (furnitureContext.isDiagonalable() ? 45.0f : 90.0f);
            if (yaw >= 180) yaw = yaw - 360;

            // State, inventory data and colour are read before `remove`, so they can be put back
            // onto the replacement entity.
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

            furnitureContext.remove(furniture, player, false, false);
            boolean success = false;

            // The fit test uses the new yaw. If it fails, the frame is placed again at
            // `currentYaw`, so the furniture ends up as it was and only this player gets the sound
            // and particle.
            if (furnitureContext.fits(player, block, yaw)) {
                itemDisplay = (ItemDisplay) furnitureContext.placeFrame(block, BlockFace.DOWN, yaw, furnitureState, colorData);
                if (inventoryData != null) {
                    itemDisplay.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, inventoryData);
                }
                success = true;
            } else {
                itemDisplay = (ItemDisplay) furnitureContext.placeFrame(block, BlockFace.DOWN, currentYaw, furnitureState, colorData);
                if (inventoryData != null) {
                    itemDisplay.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, inventoryData);
                }

                player.playSound(block.getLocation(), "entity.villager.no", 1, 1);
                Particle.VILLAGER_ANGRY.create().at(itemDisplay.getLocation()).send(player);
            }

            // The `Furniture` object is pointed at the new entity before its state is reapplied.
            furniture.setFrame(itemDisplay);
            if (furnitureState != null) {
                furniture.reapplyState(furnitureState);
            }

            return success;
        }

        return false;
    }

    @Override
    public void applyOptions(Entity entity) {
        // Entities that aren't item displays are left untouched. Height, width, transform mode and
        // transformation are always set, while the optional properties are set only when
        // configured.
        if (entity instanceof ItemDisplay itemDisplay) {
            itemDisplay.setSilent(true);
            itemDisplay.setPersistent(true);

            itemDisplay.setDisplayHeight(height);
            itemDisplay.setDisplayWidth(width);

            billboarding.ifPresent(opt -> itemDisplay.setBillboard(opt));
            brightness.ifPresent(opt -> itemDisplay.setBrightness(opt));

            interpolationDelay.ifPresent(opt -> itemDisplay.setInterpolationDelay(opt));
            interpolationDuration.ifPresent(opt -> itemDisplay.setInterpolationDuration(opt));

            shadowRadius.ifPresent(opt -> itemDisplay.setShadowRadius(opt));
            shadowStrength.ifPresent(opt -> itemDisplay.setShadowStrength(opt));
            viewRange.ifPresent(opt -> itemDisplay.setViewRange(opt));

            itemDisplay.setItemDisplayTransform(itemDisplayType);

            itemDisplay.setTransformation(transformation);
        }
    }

    /**
     * Maps each `Rotation` to degrees in 45-degree steps; `NONE` and any other constant fall to
     * the default, 0.
     */
    private static float rotationToYaw(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_45 -> 45;
            case CLOCKWISE -> 90;
            case CLOCKWISE_135 -> 135;
            case FLIPPED -> 180;
            case FLIPPED_45 -> 225;
            case COUNTER_CLOCKWISE -> 270;
            case COUNTER_CLOCKWISE_45 -> 315;
            default -> 0;
        };
    }
}
