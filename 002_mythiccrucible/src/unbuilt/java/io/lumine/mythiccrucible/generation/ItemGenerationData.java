/*
 * Gathers the resource-pack generation settings for one custom item, furniture, furniture state,
 * or pack-supplied material and model pair, and registers itself with the pack generation manager
 * at the end of every constructor. Each constructor fixes the material and custom model data. All
 * but the string-config constructor then call loadGeneralData to read model, parent, armor and
 * transform values from the "Generation" section. Each then builds the main ItemModelConfig keyed
 * by a custom_model_data predicate. Only the item constructor adds predicate-keyed extra models
 * for crossbows, bows, fishing rods and shields, using parseBowPulling for bow draw stages.
 * TransformationData turns Generation.Transform options into settings on an ImageProcessor.
 */
package io.lumine.mythiccrucible.generation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.furniture.FurnitureItemContext;
import io.lumine.mythiccrucible.items.furniture.FurnitureState;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.Getter;

import org.bukkit.Material;

public class ItemGenerationData {
	private final ItemManager manager;
	private final CrucibleItem item;
	private final Material material;
	private final int customModelData;
	private String parent, model;
	private ItemModelConfig itemModelData;
	private TransformationData transformationData;
	private String armorTexture;
	/**
	 * Stays null unless an armor texture is configured; it is then the last path segment of that
	 * texture.
	 */
	private String armorKey = null;
	/**
	 * Stays -1 when no armor texture is set or when Generation.Armor.Index is absent.
	 */
	private int shaderIndex = -1;
	private CustomArmorType method;
	/**
	 * Filled only by the CrucibleItem constructor; every other constructor leaves it empty.
	 */
	private Collection<ItemModelConfig> extraModels = Lists.newArrayList();

	public ItemGenerationData(ItemManager manager, CrucibleItem item) {
		this.manager = manager;
		this.item = item;
		// The material comes from the type of the item's cached base item, so it follows the base
		// item rather than any Generation key.
		this.material = item.getMythicItem().getCachedBaseItem().getType();
		this.customModelData = item.getMythicItem().getCustomModelData();

		var config = item.getConfig();
		// Must run before the ItemModelConfig is built, because this.model is read from config
		// here and passed to that constructor.
		this.loadGeneralData(config);

		this.itemModelData = new ItemModelConfig(item, config.getNestedConfig("Generation"), this.model);
		this.itemModelData.getPredicate().put("custom_model_data", this.customModelData);

		switch (this.material) {
			// CROSSBOW has no break and falls through into BOW, so a crossbow gets charged,
			// firework and pulling models. For model "xbow" with no overrides this yields
			// xbow_arrow, xbow_firework and xbow_pulling_0 to _2.
			case CROSSBOW:
				// Charged Properties
				var extraModel = config.getString(
					new String[]{"Generation.Charged", "Generation.Charged.Model"}, 
						this.model + "_arrow");
				var chargedArrowData = new ItemModelConfig(item, config.getNestedConfig("Generation.Charged"), extraModel);
				chargedArrowData.getPredicate().put("charged", 1L);
				this.extraModels.add(chargedArrowData);

				var extraModelF = config.getString(
					new String[]{"Generation.Firework", "Generation.Firework.Model"}, 
						this.model + "_firework");
				var chargedFireworkData = new ItemModelConfig(item, config.getNestedConfig("Generation.Firework"), extraModelF);
				chargedFireworkData.getPredicate().put("firework", 1L);
				this.extraModels.add(chargedFireworkData);
			case BOW:
				List<String> extra;
				if (config.isSet("Generation.Pulling")) {
					extra = config.getStringList("Generation.Pulling");
				} else {
					// With no Generation.Pulling list, three stage names are derived from the
					// model; parseBowPulling gives them strengths 0.0, 0.65 and 0.9.
					extra = List.of(this.model + "_pulling_0", this.model + "_pulling_1", this.model + "_pulling_2");
				}

				Map<String, Double> pull = parseBowPulling(extra);

				for (Map.Entry<String, Double> entry : pull.entrySet()) {
					// Pulling stages are built with a null config section, so only the name and
					// the predicates set below describe them.
					var extraModelData = new ItemModelConfig(item, null, entry.getKey());
			        extraModelData.getPredicate().put("pulling", 1L);
					if (entry.getValue() != null) {
			        	extraModelData.getPredicate().put("pull", entry.getValue());
					}
					this.extraModels.add(extraModelData);
				}

				break;
			case FISHING_ROD:
				var extraModelC = config.getString(
					new String[]{"Generation.Casting", "Generation.Casting.Model"}, 
						this.model + "_cast");
				var fishingCastModelData = new ItemModelConfig(item, config.getNestedConfig("Generation.Casting"), extraModelC);
				fishingCastModelData.getPredicate().put("cast", 1L);
				this.extraModels.add(fishingCastModelData);
		
				break;
			case SHIELD:
				var extraModelS = config.getString(
					new String[]{"Generation.Blocking", "Generation.Blocking.Model"}, 
						this.model + "_blocking");
				var shieldBlockModelData = new ItemModelConfig(item, config.getNestedConfig("Generation.Blocking"), extraModelS);
				shieldBlockModelData.getPredicate().put("blocking", 1L);
				this.extraModels.add(shieldBlockModelData);
		
				break;
			default:
				break;
		}

		((MythicCrucible) manager.getPlugin()).getPackGenerationManager().registerItemGenerationData(this);

	}

	// Furniture
	public ItemGenerationData(ItemManager manager, FurnitureItemContext furniture) {
		this.manager = manager;
		this.item = furniture.getItem();
		this.material = furniture.getFurnitureMaterial();
		this.customModelData = furniture.getFurnitureModel();

		var config = furniture.getConfig();
		this.loadGeneralData(config);

		// Uses the furniture's own material and furniture model number instead of the item's base
		// item.
		this.itemModelData = new ItemModelConfig(furniture.getItem(), config.getNestedConfig("Generation"), this.model);
		this.itemModelData.getPredicate().put("custom_model_data", this.customModelData);
		
		((MythicCrucible) manager.getPlugin()).getPackGenerationManager().registerItemGenerationData(this);
	}

	// Furniture States
	public ItemGenerationData(ItemManager manager, FurnitureState furnitureState) {
		this.manager = manager;
		this.item = furnitureState.getContext().getItem();
		this.material = furnitureState.getContext().getFurnitureMaterial();
		this.customModelData = furnitureState.getModel();

		var config = furnitureState.getConfig();
		this.loadGeneralData(config);

		this.itemModelData = new ItemModelConfig(furnitureState.getContext().getItem(), config.getNestedConfig("Generation"), this.model);
		this.itemModelData.getPredicate().put("custom_model_data", this.customModelData);
		((MythicCrucible) manager.getPlugin()).getPackGenerationManager().registerItemGenerationData(this);
		// HideBones alone is enough to build a TransformationData here, replacing any built by
		// loadGeneralData; it still reads the Generation.Transform section.
		if (config.isSet("Generation.HideBones")) {
			this.transformationData = new TransformationData(config);
		}
	}

	/**
	 * Pack-supplied entry with no CrucibleItem, so getItem returns null for data built this way.
	 */
	public ItemGenerationData(ItemManager manager, Pack pack, Material material, int customModelData, MythicConfig config) {
		this.manager = manager;
		this.item = null;
		this.material = material;
		this.customModelData = customModelData;

		this.loadGeneralData(config);

		this.itemModelData = new ItemModelConfig(pack, material, customModelData, config.getNestedConfig("Generation"), this.model);
		this.itemModelData.getPredicate().put("custom_model_data", this.customModelData);

		Log.info("RPG set {0} {1} to {2}", material, customModelData, this.model);

		((MythicCrucible) manager.getPlugin()).getPackGenerationManager().registerItemGenerationData(this);
	}

	/**
	 * Takes the model name directly and skips loadGeneralData, so parent, armor texture, method
	 * and transform stay unset.
	 */
	public ItemGenerationData(ItemManager manager, Pack pack, Material material, int customModelData, String config) {
		this.manager = manager;
		this.item = null;
		this.material = material;
		this.customModelData = customModelData;

		this.model = config;

		this.itemModelData = new ItemModelConfig(pack, material, customModelData, null, this.model);
		this.itemModelData.getPredicate().put("custom_model_data", this.customModelData);

		((MythicCrucible) manager.getPlugin()).getPackGenerationManager().registerItemGenerationData(this);
	}

	private void loadGeneralData(MythicConfig config) {
		// The model name can be given either directly on Generation or under Generation.Model.
		this.model = config.getString(
			new String[]{"Generation", "Generation.Model"}, 
				null);
		this.parent = config.getString("Generation.Parent", null);

		this.armorTexture = config.getString(
			new String[]{"Generation.Armor", "Generation.Armor.Texture"}, 
				null);
		if (this.armorTexture != null) {
			// Example: texture "armor/ruby_layer" gives armorKey "ruby_layer"; a texture with no
			// slash is used whole.
			String[] parts = this.armorTexture.split("/");
			this.armorKey = parts[parts.length - 1];
			// valueOf throws on any Type that is not a CustomArmorType constant name, case aside.
			this.method = CustomArmorType.valueOf(
					config.getString("Generation.Armor.Type", ((MythicCrucible) manager.getPlugin()).getPackGenerationManager().getDefaultArmorMethod().toString()).toUpperCase(java.util.Locale.ROOT));
			// An explicit Index is kept as given; without one the -1 default from the field
			// remains.
			this.shaderIndex = config.getInteger("Generation.Armor.Index", -1);

		}

		// Texture is used as the model name only when neither Generation nor Generation.Model
		// supplied one.
		if (this.model == null && config.isSet("Generation.Texture")) {
			this.model = config.getString("Generation.Texture", null);
		}

		if (config.isSet("Generation.Transform")) {
			this.transformationData = new TransformationData(config);

		}
	}

	/**
	 * Maps each "name [strength]" entry to a pull value, keeping list order. An explicit second
	 * token wins. Otherwise the value depends on the entry's position and on the size of the whole
	 * list, including entries that carry explicit values. An empty list gives an empty map, so a
	 * bow then gets no pulling models.
	 */
	public static Map<String, Double> parseBowPulling(List<String> extraModels) {
        Map<String, Double> pullMap = Maps.newLinkedHashMap();
        
        // Default values for interpolation
        double defaultFirst = 0.0;
        double defaultSecond = 0.65;
        double defaultThird = 0.9;
        // For 2 entries - use 80% pull strength
        double defaultTwoEntry = 0.8;
        // For more than 3 entries, distribute evenly with minimum at 0.2 and max at 0.9
        double defaultMin = 0.2;
        double defaultMax = 0.9;
        
        int modelCount = extraModels.size();
        
        for (int i = 0; i < modelCount; i++) {
            String model = extraModels.get(i);
            // Splits on single spaces. "bow_2 0.7" gives name bow_2 and strength 0.7; any tokens
            // after the second are ignored.
            String[] parts = model.split(" ");
            String modelName = parts[0];
            
            double strength = 0.0; // Default fallback
            
            if (parts.length > 1) {
                try {
                    // Explicit pull strength is always used when provided
                    strength = Double.parseDouble(parts[1]);
                } catch (NumberFormatException e) {
                    // On a bad number the strength stays 0.0, so the entry is still added.
                    System.err.println("Error parsing pull strength: " + parts[1]);
                }
            } else {
                // Interpolate based on position
                if (modelCount == 1) {
                    // Only one model - set to 0 (minimum pull)
                    strength = 0.0;
                } else if (modelCount == 2) {
                    // Two models - second one at 80%
                    if (i == 1) {
                        strength = defaultTwoEntry;
                    }
                    // First one remains 0
                } else if (modelCount == 3) {
                    // Three models - use default values
                    if (i == 1) {
                        strength = defaultSecond;
                    } else if (i == 2) {
                        strength = defaultThird;
                    }
                    // First one remains 0
                } else {
                    // More than 3 models - distribute evenly between min and max
                    double interpolationIncrement = (defaultMax - defaultMin) / (modelCount - 2);
                    if (i == 0) {
                        // First model always gets 0
                        strength = 0.0;
                    } else {
                        // Distribute the rest between min and max
                        strength = defaultMin + (interpolationIncrement * (i - 1));
                    }
                }
            }
            
            // A repeated model name overwrites the earlier strength but keeps the earlier position
            // in the LinkedHashMap.
            pullMap.put(modelName, strength);
        }
        
        return pullMap;
    }
	public ItemManager getManager() {
		return this.manager;
	}

	/**
	 * Null for the two Pack-based constructors.
	 */
	public CrucibleItem getItem() {
		return this.item;
	}

	public Material getMaterial() {
		return this.material;
	}

	public int getCustomModelData() {
		return this.customModelData;
	}

	public String getParent() {
		return this.parent;
	}

	public String getModel() {
		return this.model;
	}

	public ItemModelConfig getItemModelData() {
		return this.itemModelData;
	}

	public TransformationData getTransformationData() {
		return this.transformationData;
	}

	public String getArmorTexture() {
		return this.armorTexture;
	}

	public String getArmorKey() {
		return this.armorKey;
	}

	public int getShaderIndex() {
		return this.shaderIndex;
	}

	/**
	 * Null unless an armor texture is configured. Otherwise it comes from Generation.Armor.Type or
	 * the manager's default method.
	 */
	public CustomArmorType getMethod() {
		return this.method;
	}

	/**
	 * Returns the internal list itself, so changes made by a caller show up in this object.
	 */
	public Collection<ItemModelConfig> getExtraModels() {
		return this.extraModels;
	}

	@Data
	@Getter
	public static class TransformationData {
		private final UUID uniqueId;

		private Boolean flipHorizontal;
		private Boolean flipVertical;
		private Integer rotationDegree;
		private Chroma colorize = null;
		private Double hueShift = null;
		private Double saturation = null;
		private Double brightness = null;

		public TransformationData(MythicConfig config) {
			config = config.getNestedConfig("Generation.Transform");
			this.uniqueId = UUID.randomUUID();
			this.flipHorizontal = config.getBoolean("FlipHorizontal", false);
			this.flipVertical = config.getBoolean("FlipVertical", false);
			this.rotationDegree = config.getInteger("Rotate", 0);
			// Neutral or absent values are stored as null so that only configured adjustments
			// reach the ImageProcessor. Rotate 0 and HueShift 0.0 count as unset.
			if (this.rotationDegree == 0) this.rotationDegree = null;
			this.colorize = config.getColor("Color", null);
			this.hueShift = config.getDouble("HueShift", 0.0);
			if (this.hueShift == 0.0) this.hueShift = null;
			this.saturation = config.getDouble("Saturation", -1.0);
			// -1 marks an absent value, so an explicit 0 saturation or brightness is kept, while
			// any negative value is dropped.
			if (this.saturation < 0) this.saturation = null;
			this.brightness = config.getDouble("Brightness", -1.0);
			if (this.brightness < 0) this.brightness = null;
		}

		/**
		 * Builds a new processor for the given file on each call and copies every setting, nulls
		 * included. The IOException comes from the ImageProcessor constructor.
		 */
		public ImageProcessor getImageProcessor(File in) throws IOException {
			ImageProcessor imageProcessor = new ImageProcessor(in);
			imageProcessor.setFlipHorizontal(flipHorizontal);
			imageProcessor.setFlipVertical(flipVertical);
			imageProcessor.setRotationDegree(rotationDegree);
			imageProcessor.setColorize(colorize);
			imageProcessor.setHueShift(hueShift);
			imageProcessor.setSaturation(saturation);
			imageProcessor.setBrightness(brightness);
			return imageProcessor;
		}
	}
}
