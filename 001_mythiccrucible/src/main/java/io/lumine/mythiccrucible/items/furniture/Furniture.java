/*
 * Wraps one placed furniture entity (an item frame, item display, armor stand or model-engine
 * entity) and keeps its data in that entity's persistent data container, under the keys from
 * FurnitureDataKeys. State changes flow through setState. It updates the shown item or model and
 * records the previous state id. It then diffs the old and new states' barrier and light offsets,
 * rotates them by the stored yaw around the base block, and fires the state-change skill trigger.
 * The constructor and setFrame keep the frame and entity fields on the same entity, and hashing
 * and equality derive from it. Replacing that entity therefore goes through setFrame, so the
 * furniture manager's registration stays consistent.
 */
package io.lumine.mythiccrucible.items.furniture;

import com.google.common.collect.Sets;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.items.ItemFactory;
import io.lumine.mythic.bukkit.utils.serialize.BlockLocus;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythic.bukkit.utils.serialize.InventorySerialization;
import io.lumine.mythic.core.drops.Drop;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythic.core.drops.DropTable;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.variables.VariableHolder;
import io.lumine.mythic.core.skills.variables.VariableRegistry;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.furniture.types.ItemFrameFurniture;
import io.lumine.mythiccrucible.items.furniture.types.ModelEngineFurniture;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;
import io.lumine.mythiccrucible.utils.CustomBlockData;

import java.util.Collection;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Light;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Lombok generates accessors for every field; setFrame is written by hand so that replacing the
 * entity also re-registers the furniture with the manager.
 */
@Getter
@Setter
@ToString
public class Furniture implements SkillCaster, VariableHolder {

    /**
     * Configured definition shared by every placed copy of this item: its states, default state,
     * entity type, inventory drop table and manager.
     */
    private final FurnitureItemContext furnitureData;
    /**
     * Adapted view of the same entity as frame; every persistent read and write goes through its
     * data container.
     */
    private AbstractEntity entity;
    /**
     * Raw entity that shows the furniture; its concrete type decides how the displayed item is
     * read and written.
     */
    private Entity frame;
    /**
     * Per-instance skill variables, kept in memory on this object.
     */
    private final VariableRegistry variables = new VariableRegistry();
    private boolean usingDamageSkill;

    /**
     * Does not register with the furniture manager; only setFrame does that.
     */
    public Furniture(FurnitureItemContext furnitureData, Entity frame) {
        this.furnitureData = furnitureData;
        this.entity = BukkitAdapter.adapt(frame);
        this.frame = frame;
    }

    /**
     * Converts the adapted entity back, so it returns the same entity as frame as long as both
     * were set together; equals relies on it.
     */
    public Entity getItemFrame() {
        return BukkitAdapter.adapt(entity);
    }

    @Override
    public AbstractEntity getEntity() {
        return this.entity;
    }

    /**
     * The manager is keyed by this object's hash, which comes from the entity, so the old
     * registration must be removed before the fields change and re-added afterwards; unloading
     * after the swap would look up the new entity's hash.
     */
    public void setFrame(Entity entity) {
        if (getFurnitureData().shouldBeTracked()) {
            if (frame != null) {
                this.furnitureData.getManager().getFurnitureManager().unloadFurniture(this);
            }
        }
        this.frame = entity;
        this.entity = BukkitAdapter.adapt(entity);
        if (getFurnitureData().shouldBeTracked()) {
            this.furnitureData.getManager().getFurnitureManager().registerFurniture(this);
        }
    }

    /**
     * Stored color is applied first, so callers can pass an uncolored item; the false flag to
     * setItem stops the item frame from playing its placement sound, and entity types other than
     * the three checked are left unchanged.
     */
    public void setFrameItem(ItemStack item) {
        if (hasColor()) {
            item = ItemFactory.of(item).color(getColor()).build();
        }

        if (this.frame instanceof ItemFrame itemFrame) {
            itemFrame.setItem(item, false);
            return;
        }

        if (this.frame instanceof ItemDisplay itemDisplay) {
            itemDisplay.setItemStack(item);
            return;
        }

        if (this.frame instanceof ArmorStand armorStand) {
            armorStand.getEquipment().setHelmet(item);
        }
    }

    /**
     * Returns null for any other entity type, such as a model-engine entity.
     */
    public ItemStack getFrameItem() {
        if (this.frame instanceof ItemFrame itemFrame) {
            return itemFrame.getItem();
        }

        if (this.frame instanceof ItemDisplay itemDisplay) {
            return itemDisplay.getItemStack();
        }

        if (this.frame instanceof ArmorStand armorStand) {
            return armorStand.getEquipment().getHelmet();
        }

        return null;
    }

    public boolean hasState() {
        return this.entity.getDataContainer().has(FurnitureDataKeys.FURNITURE_STATE, PersistentDataType.STRING);
    }

    /**
     * Missing key returns the default without writing anything; an id that no longer matches a
     * configured state falls back to the default and persists it through setState, which also
     * rebuilds blocks and fires the state-change skills.
     */
    public FurnitureState getState() {
        PersistentDataContainer container = entity.getDataContainer();
        String stateKey = container.getOrDefault(FurnitureDataKeys.FURNITURE_STATE, PersistentDataType.STRING, null);
        if (stateKey == null) {
            return furnitureData.getDefaultState();
        }
        FurnitureState state = furnitureData.getStates().getOrDefault(stateKey, null);
        if (state == null) {
            state = furnitureData.getDefaultState();
            setState(state);
            return state;
        }
        return state;
    }

    /**
     * A null state is logged and ignored; off the main thread the whole call is rescheduled on the
     * main thread and this call returns before any change is made.
     */
    public void setState(FurnitureState state) {
        if (state == null) {
            MythicLogger.debug(MythicLogger.DebugLevel.MECHANIC, "Furniture Failed to Set State: State is null");
            return;
        }
        if (!Bukkit.isPrimaryThread()) {
            Schedulers.sync().run(() -> setState(state));
            return;
        }
        if (furnitureData.getFurnitureEntityType() == FurnitureEntityType.MODEL_ENGINE) {
            if (state.getMobModel() != null) {
                ModelEngineFurniture.applyModel(this.frame, state.getMobModel());
            }
        } else {
            if (this.frame instanceof ItemFrame itemFrame) {
                // Assumes an item-frame entity is always paired with an ItemFrameFurniture
                // definition in the state.
                boolean glow = ((ItemFrameFurniture) state.getFrame()).isGlowingFrame();
                // Runs only when the current entity's glow type differs from what the state wants;
                // the toggle replaces the entity, so frame and entity point at the new one
                // afterwards.
                if ((glow && !(this.frame instanceof GlowItemFrame)) || (!glow && this.frame instanceof GlowItemFrame)) {
                    toggleGlowingFrame(state);
                }
            }
            // Starts from the current item so its other properties survive; a custom model data of
            // zero or less leaves the existing value untouched.
            ItemFactory newItem = ItemFactory.of(this.getFrameItem());
            if (state.getItemModel() != null) {
                newItem.itemModel(state.getItemModel());
            }
            if (state.getCustomModelData() > 0) {
                newItem.customModelData(state.getCustomModelData());
            }
            this.setFrameItem(newItem.build());
        }
        //Update persistent state data
        PersistentDataContainer entityData = this.entity.getDataContainer();
        // The outgoing id is moved to the last-state key before being overwritten, which is what
        // getLastState later reads.
        String lastState = entityData.get(FurnitureDataKeys.FURNITURE_STATE, PersistentDataType.STRING);
        if (lastState != null) {
            entityData.set(FurnitureDataKeys.FURNITURE_STATE_LAST, PersistentDataType.STRING, lastState);
        }
        entityData.set(FurnitureDataKeys.FURNITURE_STATE, PersistentDataType.STRING, state.getId());
        this.frame.setGlowing(state.isGlowingItem());
        state.getFrame().applyOptions(this.frame);

        //Handle barrier blocks
        BlockLocus baseLocus = BlockLocus.of(this.frame.getLocation());
        PersistentDataContainer dataContainer = this.entity.getDataContainer();
        float dataYaw = dataContainer.get(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT);
        // No recorded state or an unknown id both count as the default state; previousState is
        // null only when the definition has no default.
        FurnitureState previousState = lastState == null ? furnitureData.getDefaultState() : furnitureData.getStates().getOrDefault(lastState, furnitureData.getDefaultState());
        // Only the difference is applied: with previous barriers {A,B} and new ones {B,C}, C is
        // placed, A is removed and B is left alone, so re-applying the same state touches no
        // blocks.
        Collection<BlockLocus> addBarriers = Sets.newHashSet(state.getBarrierOffsets());
        Collection<BlockLocus> removeBarriers = previousState == null ? Sets.newHashSet() : Sets.newHashSet(previousState.getBarrierOffsets());
        if (previousState != null) {
            addBarriers.removeAll(previousState.getBarrierOffsets());
            removeBarriers.removeAll(state.getBarrierOffsets());
        }

        for (BlockLocus locus : addBarriers) {
            // Each offset is moved to the base block and then rotated around the base X and Z by
            // the stored yaw, so the layout turns with the placed furniture.
            BlockLocus point = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ());
            point = point.transform2D(dataYaw, baseLocus.getX(), baseLocus.getZ(), 0, 0);
            Location newPoint = point.toLocation(this.frame.getLocation().getWorld());
            Block barrierBlock = newPoint.getBlock();
            // Water is checked before the block is overwritten so the barrier can be marked
            // waterlogged when its block data supports it.
            boolean isWaterlogged = barrierBlock.getType() == Material.WATER;
            barrierBlock.setType(Material.BARRIER);
            if (isWaterlogged && barrierBlock.getBlockData() instanceof Waterlogged waterlogged) {
                waterlogged.setWaterlogged(true);
                barrierBlock.setBlockData(waterlogged);
            }
            // The barrier records its furniture's base position and item name in block data, so a
            // hit on the block can be traced back to this furniture.
            CustomBlockData data = CustomBlockData.of(barrierBlock, MythicCrucible.inst());
            data.set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, baseLocus.serializeShortForm());
            data.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, this.furnitureData.getItem().getMythicItem().getInternalName());
        }

        for (BlockLocus locus : removeBarriers) {
            BlockLocus point = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ());
            point = point.transform2D(dataYaw, baseLocus.getX(), baseLocus.getZ(), 0, 0);
            Location newPoint = point.toLocation(this.frame.getLocation().getWorld());
            Block barrierBlock = newPoint.getBlock();
            // A waterlogged block reverts to water and anything else to air; the block's custom
            // data is then cleared so no stale link to the furniture remains.
            if (barrierBlock.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged()) {
                barrierBlock.setType(Material.WATER);
            } else {
                barrierBlock.setType(Material.AIR);
            }
            CustomBlockData data = CustomBlockData.of(barrierBlock, MythicCrucible.inst());
            data.clear();
        }

        //Handle light blocks
        Collection<BlockLocus> addLights = Sets.newHashSet(state.getLightOffsets().keySet());
        Collection<BlockLocus> removeLights = previousState == null ? Sets.newHashSet() : Sets.newHashSet(previousState.getLightOffsets().keySet());
        if (previousState != null) {
            addLights.removeAll(previousState.getLightOffsets().keySet());
            removeLights.removeAll(state.getLightOffsets().keySet());
        }

        for (BlockLocus locus : addLights) {
            BlockLocus point = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ());
            point = point.transform2D(dataYaw, baseLocus.getX(), baseLocus.getZ(), 0, 0);
            Location newPoint = point.toLocation(this.frame.getLocation().getWorld());
            Block lightBlock = newPoint.getBlock();
            boolean isWaterlogged = lightBlock.getType() == Material.WATER;
            lightBlock.setType(Material.LIGHT);
            // The cast holds because the block was set to LIGHT just before; the false flag writes
            // the data without applying physics.
            Light lightData = (Light) lightBlock.getBlockData();
            Integer lightLevel = state.getLightOffsets().get(locus);
            lightData.setLevel(lightLevel);
            lightData.setWaterlogged(isWaterlogged);
            lightBlock.setBlockData(lightData, false);

            CustomBlockData data = CustomBlockData.of(lightBlock, MythicCrucible.inst());
            data.set(FurnitureDataKeys.FURNITURE_BASE, PersistentDataType.STRING, baseLocus.serializeShortForm());
            data.set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, this.furnitureData.getItem().getMythicItem().getInternalName());
        }

        // Same removal as for barriers: waterlogged blocks go back to water and other blocks to
        // air, and their custom data is cleared.
        for (BlockLocus locus : removeLights) {
            BlockLocus point = locus.add(baseLocus.getX(), baseLocus.getY(), baseLocus.getZ());
            point = point.transform2D(dataYaw, baseLocus.getX(), baseLocus.getZ(), 0, 0);
            Location newPoint = point.toLocation(this.frame.getLocation().getWorld());
            Block barrierBlock = newPoint.getBlock();
            if (barrierBlock.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged()) {
                barrierBlock.setType(Material.WATER);
            } else {
                barrierBlock.setType(Material.AIR);
            }
            CustomBlockData data = CustomBlockData.of(barrierBlock, MythicCrucible.inst());
            data.clear();
        }
        // Fired only after the item, data and blocks are updated, with this furniture as caster.
        furnitureData.runSkills(this, ItemSkillTriggers.FURNITURE_STATE_CHANGE, this.entity.getLocation(), this.entity);
    }

    /**
     * Writes only the state id and glow flag; it does not change the item, blocks or last-state
     * key, fires no skills and does no thread check.
     */
    public void reapplyState(FurnitureState state) {
        PersistentDataContainer entityData = this.entity.getDataContainer();
        entityData.set(FurnitureDataKeys.FURNITURE_STATE, PersistentDataType.STRING, state.getId());
        this.frame.setGlowing(state.isGlowingItem());
    }

    /**
     * Unlike getState there is no fallback: both an absent key and an unknown id give null.
     */
    public FurnitureState getLastState() {
        PersistentDataContainer container = entity.getDataContainer();
        String stateKey = container.getOrDefault(FurnitureDataKeys.FURNITURE_STATE_LAST, PersistentDataType.STRING, null);
        if (stateKey == null) {
            return null;
        }
        FurnitureState state = furnitureData.getStates().getOrDefault(stateKey, null);
        if (state == null) {
            return null;
        }
        return state;
    }

    public boolean hasColor() {
        return entity.getDataContainer().has(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING);
    }

    /**
     * Defaults to white (255, 255, 255) when no color is stored.
     */
    public Chroma getColor() {
        String key = entity.getDataContainer().getOrDefault(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING, null);
        if (key == null) {
            return Chroma.of(255, 255, 255);
        }
        return Chroma.of(key);
    }

    /**
     * Stores the color as a hex string first, so later calls to setFrameItem and
     * toggleGlowingFrame keep re-applying it to the current item.
     */
    public void setColor(Chroma color) {
        this.entity.getDataContainer().set(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING, color.toHexString());
        ItemFactory item = ItemFactory.of(this.getFrameItem()).color(color);
        if (this.frame instanceof ItemFrame itemFrame) {
            itemFrame.setItem(item.build());
        } else if (this.frame instanceof ItemDisplay itemDisplay) {
            itemDisplay.setItemStack(item.build());
        } else if (this.frame instanceof ArmorStand armorStand) {
            armorStand.setItem(EquipmentSlot.HEAD, item.build());
        }
    }

    public float getYaw() {
        PersistentDataContainer dataContainer = this.entity.getDataContainer();
        return dataContainer.get(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT);
    }

    public boolean hasInventory() {
        return entity.getDataContainer().has(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING);
    }

    /**
     * A furniture that someone already has open returns that live inventory, so all viewers share
     * one instance instead of each decoding their own copy.
     */
    public Inventory getInventory(String title, int size) {
        // If that piece of furniture is already open by someone, pass it
        Optional<Inventory> maybeFurnitureInventory = MythicCrucible.inst().getItemManager().getFurnitureManager().getOpenFurnitureInventory(this);
        if (maybeFurnitureInventory.isPresent()) {
            return maybeFurnitureInventory.get();
        } else {
            PersistentDataContainer dataContainer = entity.getDataContainer();
            if (dataContainer.has(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING)) {
                String inventoryData = dataContainer.get(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING);
                // Blank data or a failed decode (logged) falls through to a fresh empty inventory;
                // a decoded inventory takes the given title but keeps its stored size.
                if (inventoryData != null && !inventoryData.isBlank()) {
                  try {
                    return InventorySerialization.decodeInventory(inventoryData, title);
                  } catch (RuntimeException e) {
                    MythicLogger.error("Failed to decode furniture inventory at " + entity.getLocation() + " (length=" + inventoryData.length() + "): " + e.getMessage());
                  }
                }
                // Valid sizes are multiples of 9 from 9 to 54; for example 27 gives three rows
                // while 30 or 63 make the method return null.
                if (size % 9 == 0 && size <= 54 && size >= 9) {
                    return Bukkit.createInventory(null, size, title);
                }
            } else {
                /* No stored inventory yet. Creating a new Inventory */
                if (size % 9 == 0 && size <= 54 && size >= 9) {
                    Inventory inv = Bukkit.createInventory(null, size, title);
                    // Nothing here persists the generated contents, so until saveInventory runs,
                    // each call on a furniture with no stored inventory rolls the drop table
                    // again.
                    if (furnitureData.getInventory().isPresent()) {
                        DropTable inventory = furnitureData.getInventory().get();
                        DropMetadataImpl meta = new DropMetadataImpl(this, null);
                        for (Drop drop : inventory.generate().getDrops()) {
                            // Only item drops are added, so other drop types in the table are
                            // skipped; items that do not fit are discarded, since addItem's
                            // leftovers are ignored.
                            if (drop instanceof IItemDrop) {
                                IItemDrop itemDrop = (IItemDrop) drop;
                                AbstractItemStack item = itemDrop.getDrop(meta, drop.getAmount());
                                inv.addItem(BukkitAdapter.adapt(item));
                            }
                        }
                    }
                    return inv;
                }
            }
        }
        return null;
    }

    /**
     * Once saved, hasInventory returns true and getInventory decodes this data instead of rolling
     * the drop table.
     */
    public void saveInventory(Inventory inventory) {
        String savedInventory = InventorySerialization.encodeInventoryToString(inventory);
        entity.getDataContainer().set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, savedInventory);
    }

    /**
     * A glowing and a plain item frame are different entity types, so switching means removing the
     * entity and spawning another; the persistent keys read here are captured first because they
     * live on the entity being removed.
     */
    private void toggleGlowingFrame(FurnitureState state) {
        if (this.frame instanceof ItemFrame itemFrame) {
            boolean glow = ((ItemFrameFurniture) state.getFrame()).isGlowingFrame();
            if ((glow && !(this.frame instanceof GlowItemFrame)) || (!glow && this.frame instanceof GlowItemFrame)) {
                Block block = itemFrame.getLocation().getBlock();
                BlockFace face = itemFrame.getAttachedFace();
                Rotation rotation = itemFrame.getRotation();
                PersistentDataContainer dataContainer = this.entity.getDataContainer();
                float dataYaw = dataContainer.get(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT);
                String dataSeats = null;
                if (dataContainer.has(FurnitureDataKeys.FURNITURE_SEATS, PersistentDataType.STRING)) {
                    dataSeats = dataContainer.get(FurnitureDataKeys.FURNITURE_SEATS, PersistentDataType.STRING);
                }
                // Minus one marks an absent health or last-hit value, so a stored value of minus
                // one or less is not carried over.
                int dataHealth = -1;
                if (dataContainer.has(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER)) {
                    dataHealth = dataContainer.get(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER);
                }
                long dataLastHit = -1;
                if (dataContainer.has(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG)) {
                    dataLastHit = dataContainer.get(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG);
                }
                String dataInventory = null;
                if (dataContainer.has(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING)) {
                    dataInventory = dataContainer.get(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING);
                }
                String dataState = null;
                if (dataContainer.has(FurnitureDataKeys.FURNITURE_STATE, PersistentDataType.STRING)) {
                    dataState = dataContainer.get(FurnitureDataKeys.FURNITURE_STATE, PersistentDataType.STRING);
                }
                String dataColor = null;
                Chroma itemColor = null;
                if (dataContainer.has(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING)) {
                    dataColor = dataContainer.get(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING);
                    itemColor = this.getColor();
                }
                // Removal comes before setFrame; setFrame still unloads this furniture under the
                // old entity's hash before switching the fields to the new entity.
                this.frame.remove();
                setFrame(state.getFrame().spawnFrame(block, face, dataYaw, rotation, itemColor));
                // The container is fetched again because the old reference belongs to the removed
                // entity; only the keys captured above are copied onto the new one.
                dataContainer = this.entity.getDataContainer();
                if (dataSeats != null) {
                    dataContainer.set(FurnitureDataKeys.FURNITURE_SEATS, PersistentDataType.STRING, dataSeats);
                }
                if (dataHealth > -1) {
                    dataContainer.set(FurnitureDataKeys.FURNITURE_HEALTH, PersistentDataType.INTEGER, dataHealth);
                }
                if (dataLastHit > -1) {
                    dataContainer.set(FurnitureDataKeys.FURNITURE_LAST_HIT, PersistentDataType.LONG, dataLastHit);
                }
                if (dataInventory != null) {
                    dataContainer.set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, dataInventory);
                }
                if (dataState != null) {
                    dataContainer.set(FurnitureDataKeys.FURNITURE_STATE, PersistentDataType.STRING, dataState);
                }
                // The stored hex color is written back and also applied to the new frame's item,
                // so the visible color matches the data.
                if (dataColor != null) {
                    dataContainer.set(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING, dataColor);
                    if (this.frame instanceof ItemFrame newFrame) {
                        ItemFactory item = ItemFactory.of(newFrame.getItem()).color(dataColor);
                        newFrame.setItem(item.build());
                    }
                }
            }
        }
    }

    /**
     * Hash and equality both come from the wrapped entity, so two wrappers around the same entity
     * are equal; changing the entity changes the hash, which is why setFrame re-registers.
     */
    @Override
    public int hashCode() {
        return this.entity.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Furniture furniture) {
            return furniture.getItemFrame().equals(this.getItemFrame());
        }
        return false;
    }

    @Override
    public VariableRegistry getVariables() {
        return variables;
    }
}
