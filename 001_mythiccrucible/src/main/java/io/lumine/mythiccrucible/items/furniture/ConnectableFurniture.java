/*
 * Chooses and applies a model for a furniture frame according to which same-item furniture stands
 * on its four horizontal sides and which way each faces. The constructor reads up to six model
 * keys from the ConnectionModels config section. updateState classifies the frame, writes the
 * resulting ConnectType name into the frame's persistent data, and swaps the frame item's model.
 * updateSurrounding re-runs updateState on matching neighbours two ticks later. Classification
 * reads neighbours' stored types and yaws, and rotated corners keep an extra 90° of yaw that is
 * undone before each reclassification.
 */
package io.lumine.mythiccrucible.items.furniture;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.items.ItemFactory;
import io.lumine.mythiccrucible.MythicCrucible;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class ConnectableFurniture {

    /**
     * May be null when unconfigured; getModelForType then returns null for any type without its
     * own key, and applyModel leaves the item unchanged.
     */
    private final NamespacedKey defaultModel;

    private final NamespacedKey straightModel;
    private final NamespacedKey leftModel;
    private final NamespacedKey rightModel;
    private final NamespacedKey innerModel;
    private final NamespacedKey outerModel;

    public ConnectableFurniture(MythicConfig config) {
        this.defaultModel = parseModel(config.getString("ConnectionModels.Default"));
        this.straightModel = parseModel(config.getString("ConnectionModels.Straight"));
        this.leftModel = parseModel(config.getString("ConnectionModels.Left"));
        this.rightModel = parseModel(config.getString("ConnectionModels.Right"));
        this.innerModel = parseModel(config.getString("ConnectionModels.Inner"));
        this.outerModel = parseModel(config.getString("ConnectionModels.Outer"));
    }

    /**
     * Blank input returns null, so getModelForType falls back to defaultModel. A name without a
     * namespace gets the minecraft namespace, e.g. "sofa_left" becomes "minecraft:sofa_left".
     * NamespacedKey.fromString returns null for text that is not a valid key, which is treated
     * like a missing model.
     */
    private static NamespacedKey parseModel(String model) {
        // If model is null or empty, use default model
        if (model == null || model.isEmpty()) {
            return null;
        }

        // Ensure the model is in the correct format
        if (!model.contains(":")) {
            model = "minecraft:" + model;
        }
        return NamespacedKey.fromString(model);
    }

    /**
     * Rotated and unrotated corners share one model, because the extra turn is applied through the
     * frame's yaw rather than a separate model.
     */
    public NamespacedKey getModelForType(ConnectType type) {
        return switch (type) {
            case STRAIGHT -> straightModel != null ? straightModel : defaultModel;
            case LEFT_END -> leftModel != null ? leftModel : defaultModel;
            case RIGHT_END -> rightModel != null ? rightModel : defaultModel;
            case INNER_CORNER, INNER_CORNER_ROTATED -> innerModel != null ? innerModel : defaultModel;
            case OUTER_CORNER, OUTER_CORNER_ROTATED -> outerModel != null ? outerModel : defaultModel;
            default -> defaultModel;
        };
    }

    // This is for immediate state updates after placement
    public void updateState(Entity frame, FurnitureItemContext context) {
        // First determine the type of connection
        ConnectType type = determineConnectionType(frame, context);

        // Store the type in persistent data
        frame.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_CONNECTABLE, PersistentDataType.STRING, type.name());

        // Get the appropriate model based on the connection type
        applyModel(frame, type);
    }

    // This is for updating surrounding blocks after placement
    public void updateSurrounding(Entity frame, FurnitureItemContext context) {
        // Check surrounding blocks for connectable furniture and update them
        Schedulers.sync().runLater(() -> {
            // Runs inside the delayed task, so the location is the frame's block-aligned position
            // when the task runs. This keeps the ±1 neighbour offsets on whole block coordinates.
            Location loc = frame.getLocation().getBlock().getLocation();
            World world = loc.getWorld();
            FurnitureManager manager = MythicCrucible.inst().getItemManager().getFurnitureManager();
            String internalName = context.getItem().getMythicItem().getInternalName();

            // Only the four horizontal neighbours are refreshed. Neighbour updates call
            // updateState, not updateSurrounding, so changes spread one block and no further.
            for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
                Location neighborLoc = loc.clone().add(face.getModX(), 0, face.getModZ());
                Optional<Entity> maybeFrame = manager.getFurnitureFrame(neighborLoc);
                if (maybeFrame.isEmpty()) continue;
                Entity neighborFrame = maybeFrame.get();
                String neighborType = neighborFrame.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
                // A neighbour without a stored type yields null here, and equals then skips it.
                if (!internalName.equals(neighborType)) continue;

                // Get the furniture data and update its connected state
                Optional<Furniture> maybeFurniture = manager.getFurniture(neighborFrame);
                if (maybeFurniture.isEmpty()) continue;
                FurnitureItemContext neighborData = maybeFurniture.get().getFurnitureData();
                if (neighborData.getConnectable() != null) {
                    neighborData.getConnectable().updateState(neighborFrame, neighborData);
                }
            }
        }, 2L);
    }
    
    /**
     * Each check below may overwrite the result of an earlier one, so order decides precedence:
     * side ends, then ahead corners, then behind corners, then straight, then the
     * no-side-neighbour reset.
     */
    private ConnectType determineConnectionType(Entity frame, FurnitureItemContext context) {
        Location loc = frame.getLocation().getBlock().getLocation();
        FurnitureManager manager = MythicCrucible.inst().getItemManager().getFurnitureManager();
        String internalName = context.getItem().getMythicItem().getInternalName();

        // Get the current connection type for this block
        String currentTypeStr = frame.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_CONNECTABLE, PersistentDataType.STRING);
        ConnectType currentType = currentTypeStr != null ? ConnectType.valueOf(currentTypeStr) : null;

        // If it's a rotated corner, rotate it back to its original position
        if (currentType != null && currentType.isCornerRotated()) {
            // Removes the +90 added when the frame was last marked as a rotated corner. Without
            // it, direction checks would use the turned yaw, and the turn would build up by 90° on
            // each update.
            frame.setRotation(frame.getLocation().getYaw() - 90, frame.getLocation().getPitch());
        }

        // Get cardinal directions
        BlockFace aheadFacing = getCardinalFacing(frame.getLocation().getYaw());
        BlockFace behindFacing = aheadFacing.getOppositeFace();
        // Worked example: yaw 0 gives ahead SOUTH; getLeftFace(SOUTH) is EAST, whose opposite is
        // WEST. So leftFacing is WEST, rightFacing is EAST, and behindFacing is NORTH.
        BlockFace leftFacing = getLeftFace(aheadFacing).getOppositeFace();
        BlockFace rightFacing = leftFacing.getOppositeFace();

        // Check for furniture in each direction
        Entity leftEntity = getNeighborOfSameType(loc, leftFacing, manager, internalName);
        Entity rightEntity = getNeighborOfSameType(loc, rightFacing, manager, internalName);
        Entity aheadEntity = getNeighborOfSameType(loc, aheadFacing, manager, internalName);
        Entity behindEntity = getNeighborOfSameType(loc, behindFacing, manager, internalName);

        // Start with a default type
        ConnectType result = ConnectType.DEFAULT;

        // Check for left/right end connections
        if (leftEntity != null) {
            BlockFace leftEntityFacing = getCardinalFacing(leftEntity.getLocation().getYaw());
            if (leftEntityFacing == aheadFacing) {
                result = ConnectType.RIGHT_END;
            }
        }

        if (rightEntity != null) {
            BlockFace rightEntityFacing = getCardinalFacing(rightEntity.getLocation().getYaw());
            if (rightEntityFacing == aheadFacing) {
                result = ConnectType.LEFT_END;
            }
        }

        // Check for corners in the ahead direction
        if (aheadEntity != null) {
            BlockFace aheadEntityFacing = getCardinalFacing(aheadEntity.getLocation().getYaw());
            if (aheadFacing != aheadEntityFacing) {
                ConnectType aheadConnType = getConnectType(aheadEntity);
                if (aheadConnType != null && aheadConnType.isCorner()) {
                    // Leave the result unchanged
                } else {
                    if (rightEntity != null) result = ConnectType.INNER_CORNER;
                    if (leftEntity != null) result = ConnectType.INNER_CORNER_ROTATED;
                }
            }
        }

        // Check for corners in the behind direction
        if (behindEntity != null) {
            BlockFace behindEntityFacing = getCardinalFacing(behindEntity.getLocation().getYaw());
            if (behindFacing != behindEntityFacing) {
                ConnectType behindConnType = getConnectType(behindEntity);
                if (behindConnType != null && behindConnType.isCorner()) {
                    // Leave the result unchanged
                } else {
                    if (rightEntity != null) {
                        result = ConnectType.OUTER_CORNER_ROTATED;
                    } else if (leftEntity == null && behindEntityFacing == leftFacing) {
                        result = ConnectType.OUTER_CORNER_ROTATED;
                    } else {
                        result = ConnectType.OUTER_CORNER;
                    }
                }
            }
        }

        // Check for straight connection
        if (leftEntity != null && rightEntity != null) {
            BlockFace leftEntityDirection = getCardinalFacing(leftEntity.getLocation().getYaw());
            BlockFace rightEntityDirection = getCardinalFacing(rightEntity.getLocation().getYaw());

            ConnectType leftConnType = getConnectType(leftEntity);
            ConnectType rightConnType = getConnectType(rightEntity);

            if (leftEntityDirection != rightEntityDirection &&
                    (leftConnType == null || !leftConnType.isCorner()) &&
                    (rightConnType == null || !rightConnType.isCorner())) {
            } else {
                result = ConnectType.STRAIGHT;
            }
        }

        // Default case when no connections found
        if (leftEntity == null && rightEntity == null) {
            if (behindEntity == null) {
                result = ConnectType.DEFAULT;
            } else {
                BlockFace behindEntityFacing = getCardinalFacing(behindEntity.getLocation().getYaw());
                if (behindFacing != behindEntityFacing) {
                    if (behindFacing != behindEntityFacing.getOppositeFace()) {
                    } else {
                        result = ConnectType.DEFAULT;
                    }
                } else {
                    result = ConnectType.DEFAULT;
                }
            }
        }

        // If this is a rotated corner, rotate it
        if (result.isCornerRotated()) {
            frame.setRotation(frame.getLocation().getYaw() + 90, frame.getLocation().getPitch());
        }

        return result;
    }

    /**
     * Builds a new stack from the furniture's current frame item with the chosen model key and
     * sets it back. It stops when there is no model, no furniture record or no frame item.
     */
    private void applyModel(Entity frame, ConnectType type) {
        NamespacedKey model = getModelForType(type);
        if (model == null) return;

        // Get the furniture instance to access its frame item
        Optional<Furniture> furniture = MythicCrucible.inst().getItemManager().getFurnitureManager().getFurniture(frame);
        if (furniture.isEmpty()) return;

        // Get and update the frame item's model
        ItemStack item = furniture.get().getFrameItem();
        if (item == null) return;

        // Update the item's model
        ItemStack newItem = ItemFactory.of(item)
                .itemModel(model)
                .build();

        // Update the frame's item
        furniture.get().setFrameItem(newItem);
    }
    
    /**
     * Returns null when there is no furniture frame one block away in that direction, or when the
     * frame's stored item type differs from internalName.
     */
    private Entity getNeighborOfSameType(Location baseLoc, BlockFace face, FurnitureManager manager, String internalName) {
        Location neighborLoc = baseLoc.clone().add(face.getModX(), 0, face.getModZ());
        Optional<Entity> maybeFrame = manager.getFurnitureFrame(neighborLoc);
        if (maybeFrame.isEmpty()) return null;

        Entity neighborFrame = maybeFrame.get();
        String neighborType = neighborFrame.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING);
        return internalName.equals(neighborType) ? neighborFrame : null;
    }

    // Helper method to get the connect type of an entity
    private static ConnectType getConnectType(Entity entity) {
        // A missing value or an unrecognised name both come back as null, which callers treat as
        // not a corner.
        String str = entity.getPersistentDataContainer().get(FurnitureDataKeys.FURNITURE_CONNECTABLE, PersistentDataType.STRING);
        if (str == null) return null;
        try {
            return ConnectType.valueOf(str);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Helper method to get cardinal direction from yaw
    private static BlockFace getCardinalFacing(float yaw) {
        // Java's % keeps the sign, so adding 360 and taking % again maps negatives into range: -90
        // becomes 270, which is EAST. Each 90° band is centred on a cardinal yaw, where 0 is SOUTH
        // and 90 is WEST.
        yaw = ((yaw % 360) + 360) % 360; // Normalize yaw to [0, 360)

        if (yaw >= 315 || yaw < 45) {
            return BlockFace.SOUTH;
        } else if (yaw < 135) {
            return BlockFace.WEST;
        } else if (yaw < 225) {
            return BlockFace.NORTH;
        } else {
            return BlockFace.EAST;
        }
    }

    // Helper method to get the left face based on the current facing
    private static BlockFace getLeftFace(BlockFace facing) {
        // getCardinalFacing only yields the four cardinal faces, so the default branch is not
        // reached from this class.
        return switch (facing) {
            case NORTH -> BlockFace.WEST;
            case EAST -> BlockFace.NORTH;
            case SOUTH -> BlockFace.EAST;
            case WEST -> BlockFace.SOUTH;
            default -> BlockFace.WEST;
        };
    }
}
