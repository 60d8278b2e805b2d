/*
 * Turns a furniture item into an invisible, static armor stand that wears the item and carries a
 * model built from the item's config. spawnFrame places the stand, records the item name, yaw and
 * optional color in its persistent data, and attaches either the active state's model or this
 * type's own model. rotate reads that stored yaw back, removes the furniture, then places it again
 * one step further round, or at the old yaw if the new one does not fit. Inventory data, state and
 * color are read before removal and restored onto the new stand.
 */
package io.lumine.mythiccrucible.items.furniture.types;

import com.ticxo.modelengine.api.ModelEngineAPI;
import com.ticxo.modelengine.api.model.ModeledEntity;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.compatibility.AbstractModelEngineSupport;
import io.lumine.mythic.bukkit.utils.particles.Particle;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.mobs.model.MobModel;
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

public class ModelEngineFurniture extends FurnitureFrame {

	/**
	 * Built once from this type's config, and only when the config sets "Model"; otherwise it
	 * stays null and applyModel(ArmorStand) logs an error instead of attaching anything.
	 */
	private MobModel model;
	/**
	 * Used as the stand's pitch for every frame this type spawns.
	 */
	private float pitchOffset = 0;
	private float yawOffset = 0;

	public ModelEngineFurniture(FurnitureItemContext furnitureItemContext, MythicConfig config) {
		super(furnitureItemContext, config);

		// Load model controller
		if (config.isSet("Model")) {
			this.model = ((AbstractModelEngineSupport) MythicBukkit.inst().getCompatibility().getModelEngine().get()).createMobModel(null, config);
		}

	}

	@Override
	public Entity spawnFrame(Block block, BlockFace face, float yaw, Rotation rotation, FurnitureState state, Chroma color) {
		// Adding 0.5 on x and z centres the stand on the block; the stand is set up inside the
		// consumer, before it joins the world.
		return block.getWorld().spawn(block.getLocation().add(0.5, 0, 0.5), ArmorStand.class, (entity) -> {
			entity.setVisible(false);
			entity.setSilent(true);
			entity.setPersistent(true);
			entity.setGravity(false);
			entity.setCanTick(false);

			// A state supplies both the worn item and the frame options; without a state the base
			// item and this type's options are used.
			if (state != null) {
				entity.getEquipment().setHelmet(furnitureContext.getFurnitureItem(state, color));
				state.getFrame().applyOptions(entity);
			} else {
				entity.getEquipment().setHelmet(furnitureContext.getFurnitureItem(color));
				this.applyOptions(entity);
			}

			// The stand faces by the Rotation argument, for example CLOCKWISE gives 90, while the
			// yaw argument is only stored below.
			float rotationYaw = rotationToYaw(rotation);
			entity.setRotation(rotationYaw, this.pitchOffset);
			entity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_TYPE, PersistentDataType.STRING, furnitureContext.getItem().getMythicItem().getInternalName());
			// rotate reads this value back as the starting yaw for the next turn.
			entity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT, yaw);
			if (color != null) {
				entity.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_COLOR, PersistentDataType.STRING, color.toHexString());
			}

			// Initialize model
			if (state != null && state.getMobModel() != null) {
				applyModel(entity, state.getMobModel());
			} else {
				this.applyModel(entity);
			}
		});
	}

	public void applyModel(ArmorStand entity) {
		if (this.model == null) {
			MythicLogger.error("Furniture model not found");
			return;
		}

		// This path does not destroy an existing modeled entity first, unlike the static
		// applyModel.
		this.model.apply(BukkitAdapter.adapt(entity));
		ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(entity);
		if (modeledEntity == null) {
			MythicLogger.error("Furniture model not found");
			return;
		}

		// Marks the model to be saved, so it stays with the persistent stand.
		modeledEntity.setSaved(true);
	}

	@Override
	public boolean rotate(Player player, Furniture furniture) {
		Entity furnitureEntity = furniture.getItemFrame();
		if (furnitureEntity instanceof ArmorStand armorStand) {
			Block block = armorStand.getLocation().getBlock();
			PersistentDataContainer data = armorStand.getPersistentDataContainer();

			// A skill on the rotate trigger can cancel, which leaves the furniture untouched.
			boolean cancelled = furnitureContext.runSkills(furniture, ItemSkillTriggers.BLOCK_ROTATE, BukkitAdapter.adapt(armorStand.getLocation()), BukkitAdapter.adapt(player), null);
			if (cancelled) {
				return false;
			}

			// Expects the orientation written by spawnFrame; the value is unboxed on the next
			// line.
			Float currentYaw = data.get(FurnitureDataKeys.FURNITURE_ORIENTATION, PersistentDataType.FLOAT);
			// Steps by 45 or 90 and wraps into the range -180 up to but not including 180, for
			// example 135 + 45 = 180, which becomes -180.
			float yaw = currentYaw + (furnitureContext.isDiagonalable() ? 45 : 90);
			if (yaw >= 180) {
				yaw -= 360;
			}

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

			// Removing first means the furniture's own space does not block the fits check.
			furnitureContext.remove(furniture, player, false, false);

			boolean success = false;
			if (furnitureContext.fits(player, block, yaw)) {
				armorStand = (ArmorStand) furnitureContext.placeFrame(block, BlockFace.DOWN, yaw, furnitureState, colorData);
				if (inventoryData != null) {
					armorStand.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, inventoryData);
				}
				success = true;
			} else {
				// When it does not fit, the furniture is placed again at its old yaw and the
				// player gets sound and particle feedback.
				armorStand = (ArmorStand) furnitureContext.placeFrame(block, BlockFace.DOWN, currentYaw, furnitureState, colorData);
				if (inventoryData != null) {
					armorStand.getPersistentDataContainer().set(FurnitureDataKeys.FURNITURE_INVENTORY, PersistentDataType.STRING, inventoryData);
				}
				player.playSound(block.getLocation(), "entity.villager.no", 1, 1);
				Particle.VILLAGER_ANGRY.create().at(armorStand.getLocation()).send(player);
			}
			// The new stand replaces the removed one as this furniture's frame.
			furniture.setFrame(armorStand);

			if (furnitureState != null) {
				furniture.reapplyState(furnitureState);
			}

			return success;
		}
		return false;
	}

	@Override
	public void applyOptions(Entity entity) {

	}

	private static float rotationToYaw(Rotation rotation) {
		return switch (rotation) {
			case CLOCKWISE_45 -> 45f;
			case CLOCKWISE -> 90f;
			case CLOCKWISE_135 -> 135f;
			case FLIPPED -> 180f;
			case FLIPPED_45 -> 225f;
			case COUNTER_CLOCKWISE -> 270f;
			case COUNTER_CLOCKWISE_45 -> 315f;
			default -> 0f; // NONE
		};
	}

	/**
	 * Destroys any model already on the entity before applying the new one, so switching state
	 * models replaces it rather than stacking.
	 */
	public static void applyModel(Entity entity, MobModel model) {
		if (model == null) {
			MythicLogger.error("Furniture model not found");
			return;
		}

		ModeledEntity modeledEntity = ModelEngineAPI.getOrCreateModeledEntity(entity);
		modeledEntity.destroy();
		model.apply(BukkitAdapter.adapt(entity));
		modeledEntity = ModelEngineAPI.getModeledEntity(entity);
		if (modeledEntity == null) {
			MythicLogger.error("Furniture model not found");
			return;
		}
		modeledEntity.setSaved(true);
	}

	/**
	 * Gets or creates the modeled entity, then destroys it, which strips any model from the
	 * entity.
	 */
	public static void removeModel(AbstractEntity entity) {
		ModeledEntity modeledEntity = ModelEngineAPI.getOrCreateModeledEntity(BukkitAdapter.adapt(entity));
		modeledEntity.destroy();
	}
}
