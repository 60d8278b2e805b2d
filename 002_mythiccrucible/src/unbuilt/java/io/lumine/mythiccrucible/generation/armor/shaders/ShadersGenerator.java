/*
 * Builds shader-based armor for leather items. Each registration resolves two layer textures and
 * stores them under the item's shader index. generateShaderFiles then copies the bundled shader
 * folder and overlay images and stacks the layer textures into two tall sprite sheets that take
 * the place of the leather layer textures. The enabled flag is looked up through the property node
 * on every call, and within each index the first registration is kept.
 */
package io.lumine.mythiccrucible.generation.armor.shaders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.files.Files;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.ItemGenerationData;
import io.lumine.mythiccrucible.generation.PackGenerationManager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.bukkit.Material;

public class ShadersGenerator implements PropertyHolder {
	/**
	 * Resolved under getPropertyNode, so the full key ends in CustomArmor.Shaders.Enabled; off by
	 * default.
	 */
	private static final BooleanProp ENABLED = Property.Boolean(Scope.GENERATION, "Enabled", false);
	
	private final PackGenerationManager generator;
	
	private final File shadersFolder;
	
	/**
	 * Maps shader index to armor. The maxIndex field grows with registrations, but
	 * generateShaderFiles works out its own maximum from the keys.
	 */
	private Map<Integer, ShaderArmor> armorSets = Maps.newConcurrentMap();
	private int maxIndex = 0;
	
	public ShadersGenerator(PackGenerationManager generator) {
		this.generator = generator;
		
		this.shadersFolder = Files.createDirectory(generator.getOutputFolder(), "assets", "minecraft", "shaders");
	}
	
	public boolean isEnabled() {
		return ENABLED.get(this);
	}
	
	/**
	 * Only records the armor. A non-leather material or a missing layer texture is logged as a
	 * config error and the item is skipped, with no exception.
	 */
	public void addArmorTexture(ItemGenerationData itemData, Material material, int model) {
		if (!ENABLED.get(this)) return;
		
		// Compares the prefix of the enum name, so LEATHER_BOOTS passes and IRON_BOOTS is
		// rejected.
		if (!material.toString().startsWith("LEATHER_")) {
			MythicItem item = itemData.getItem().getMythicItem();
			MythicLogger.errorItemConfig(item, item.getConfig(), "Material must be leather for shader-based custom armor");
			return;
		}
		
		itemData.getArmorTexture();
		final int index = itemData.getShaderIndex();
	    final File texturesFolder = new File(itemData.getItem().getMythicItem().getPack().getPackFolder("Assets"), "textures");
	    
	    final ShaderArmor shaderArmor = new ShaderArmor(texturesFolder, itemData, material, model);
	    
	    if (!shaderArmor.getArmorLayer1().exists() || !shaderArmor.getArmorLayer2().exists()) {
			MythicLogger.errorItemConfig(itemData.getItem().getMythicItem(), itemData.getItem().getConfig(), "Armor texture files not found for " + itemData.getItem().getMythicItem().getInternalName());
	    	return;
	    }
	    
	    // A repeated index keeps the first armor and drops this one without any message.
	    if (this.armorSets.containsKey(index)) {
	    	return;
	    }
	    
	    if (index > maxIndex) {
	    	this.maxIndex = index;
	    }
	    
	    this.armorSets.put(index, shaderArmor);
	}
	
	public void generateShaderFiles() {
		if (!ENABLED.get(this)) return;
		// Having at least one entry also keeps Collections.min and max below from throwing on an
		// empty key set.
		if (this.armorSets.isEmpty()) return;
		
		((MythicCrucible) generator.getPlugin()).saveDirectoryResource("armor/lessfancypants", this.shadersFolder, true);
		
		// The built sheets are written as leather_layer_1 and leather_layer_2 here, beside the
		// overlay images copied from bundled resources.
		File outputFolder = Files.createDirectory(generator.getOutputFolder(), "assets", "minecraft", "textures", "models", "armor");
		File outputFile1 = new File(outputFolder, "leather_layer_1.png");
		File outputFile2 = new File(outputFolder, "leather_layer_2.png");
		File outputFile3 = new File(outputFolder, "leather_layer_1_overlay.png");
		File outputFile4 = new File(outputFolder, "leather_layer_2_overlay.png");
		
		((MythicCrucible) generator.getPlugin()).saveResource("armor/leather_layer_1_overlay.png", outputFile3, true);
		((MythicCrucible) generator.getPlugin()).saveResource("armor/leather_layer_2_overlay.png", outputFile4, true);
		
		List<File> inputLayer1 = Lists.newArrayList();
		List<File> inputLayer2 = Lists.newArrayList();
		
		// Gaps in the index range reuse the previous armor so sprite positions stay aligned
		// Indices before the first present key reuse the armor with the lowest registered index.
		ShaderArmor prevShaderArmor = this.armorSets.get(Collections.min(this.armorSets.keySet()));
		int maxIndex = Collections.max(this.armorSets.keySet());
		// Row i-1 holds index i. With keys {1, 3}, the rows are armor 1, armor 1, armor 3. Indices
		// before the first present key repeat the lowest armor, so with keys {2, 3} armor 2 fills
		// rows 0 and 1. Indices below 1 get no row of their own.
		for (int i = 1; i <= maxIndex; i++) {
			ShaderArmor currentArmor = this.armorSets.get(i);
			if (currentArmor == null) {
				currentArmor = prevShaderArmor;
			} else {
				prevShaderArmor = currentArmor;
			}
			
			// Never null while the map has entries, because prevShaderArmor starts as the lowest
			// entry.
			if (currentArmor != null) {
				inputLayer1.add(currentArmor.getArmorLayer1());
				inputLayer2.add(currentArmor.getArmorLayer2());
			}
		}
		
		// A failure such as mismatched sizes is printed and not rethrown; the first sheet may
		// already be on disk when the second one fails.
		try {
			createSpriteSheet(inputLayer1, outputFile1);
			createSpriteSheet(inputLayer2, outputFile2);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stacks the images top to bottom in list order at the size of the first image. Three 64x32
	 * layers give a 64x96 sheet with index i at y = 32*(i-1). Empty input or any size mismatch
	 * throws, and a file ImageIO cannot decode comes back null and throws at getWidth.
	 */
	private static void createSpriteSheet(List<File> inputFiles, File outputFile) throws IOException {
		if (inputFiles == null || inputFiles.isEmpty()) {
			throw new IllegalArgumentException("Input file list cannot be null or empty");
		}

		BufferedImage firstImage = ImageIO.read(inputFiles.get(0));
		int spriteWidth = firstImage.getWidth();
		int spriteHeight = firstImage.getHeight();

		// ARGB keeps the layers' transparency.
		BufferedImage spriteSheet = new BufferedImage(spriteWidth, spriteHeight * inputFiles.size(),
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = spriteSheet.createGraphics();

		int y = 0;
		for (File inputFile : inputFiles) {
			BufferedImage sprite = ImageIO.read(inputFile);
			if (sprite.getWidth() != spriteWidth || sprite.getHeight() != spriteHeight) {
				throw new IllegalArgumentException("All sprites should have the same dimensions");
			}
			g.drawImage(sprite, 0, y, null);
			y += spriteHeight;
		}

		g.dispose();

		ImageIO.write(spriteSheet, "PNG", outputFile);
	}

	@Override
	public String getPropertyNode() {
		// Nests the property under the manager's node, so ENABLED resolves per manager.
		return generator.getPropertyNode() + ".CustomArmor.Shaders";
	}
	
	public Map<Integer, ShaderArmor> getArmorSets() {
		return this.armorSets;
	}
	
	/**
	 * Holds one item's layer files. index is read from Generation.ColorIndex with a default of 1,
	 * but addArmorTexture keys the map by getShaderIndex.
	 */
	@Data
	@EqualsAndHashCode
	public class ShaderArmor {
		private final String path;
		private final String key;
		private final Material material;
		private final int model;
		private final int index;
		
		private File armorLayer1 = null;
		private File armorLayer2 = null;
		
		public ShaderArmor(File texturesDirectory, ItemGenerationData itemData, Material material, int model) {
			this.path = itemData.getArmorTexture();
			this.key = itemData.getArmorKey();
			this.material = material;
			this.model = model;
			this.index = itemData.getItem().getConfig().getInteger("Generation.ColorIndex", 1);
			
		    // As in the OptiFine version, only the parent folder of the texture path is used, and
		    // the layer files are named by key.
		    File baseDir = new File(texturesDirectory, this.path);
		    this.armorLayer1 = new File(baseDir.getParentFile(), key + "_layer_1.png");
		    this.armorLayer2 = new File(baseDir.getParentFile(), key + "_layer_2.png");
		}
	}
}
