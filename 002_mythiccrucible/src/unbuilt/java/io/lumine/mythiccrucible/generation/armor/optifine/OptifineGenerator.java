/*
 * Collects armor registrations into sets keyed by armor key and, when the generation property is
 * on, writes OptiFine CIT resources for them under assets/minecraft/optifine in the pack output.
 * addArmorTexture has to run for every item before generateOptifineFiles, which copies two bundled
 * property files. It then gives each set a lowercase folder, copies each piece's layer and icon
 * textures into it and has the piece write its own property files. The concurrent armorSets map is
 * the shared state. The enabled flag is read once at construction, so later property changes do
 * not affect an existing instance.
 */
package io.lumine.mythiccrucible.generation.armor.optifine;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.files.Files;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.generation.ItemGenerationData;
import io.lumine.mythiccrucible.generation.ItemTextureConfig;
import io.lumine.mythiccrucible.generation.PackGenerationManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.bukkit.Material;

public class OptifineGenerator {

	/**
	 * Off by default; read once in the constructor with the generation manager as the property
	 * holder.
	 */
	private static final BooleanProp ENABLED = Property.Boolean(Scope.GENERATION, "CustomArmor.GenerateOptifineFiles", false);
	
	private final PackGenerationManager generator;
	
	private final boolean enabled;
	private final File optifineFolder;
	private final File optifineArmorFolder;
	
	/**
	 * Maps armor key to the pieces registered under it, in registration order; the outer map is
	 * concurrent but each list is a plain ArrayList.
	 */
	private Map<String, Collection<OptifineArmor>> armorSets = Maps.newConcurrentMap();
	
	public OptifineGenerator(PackGenerationManager generator) {
		this.generator = generator;
		
		enabled = ENABLED.get(generator);
		
		// The folders are requested here whatever the enabled flag says.
		this.optifineFolder = Files.createDirectory(generator.getOutputFolder(), "assets", "minecraft", "optifine");
		this.optifineArmorFolder = Files.createDirectory(optifineFolder, "cit", "armor");
	}
	
	public boolean isEnabled() {
		return (this.enabled);
	}
	
	/**
	 * Does nothing when disabled or when no armor was registered, so the bundled cit and emissive
	 * files are written only if at least one piece exists.
	 */
	public void generateOptifineFiles(File assetsFolder) {
		if (!this.enabled) return;
		if (this.armorSets.isEmpty()) return;
		
		// mkdirs leaves an existing folder alone and makes sure the armor folder exists before
		// anything is copied into it.
		this.optifineArmorFolder.mkdirs();
		
		File citFile = new File(optifineFolder, "cit.properties");
		File emissiveFile = new File(optifineFolder, "emissive.properties");
		
		((MythicCrucible) generator.getPlugin()).saveResource("optifine/cit.properties", citFile, true);
		((MythicCrucible) generator.getPlugin()).saveResource("optifine/emissive.properties", emissiveFile, true);
		
		for (var armorSet : this.armorSets.entrySet()) {
			// Folder and texture names use the lowercased key: key IronKnight gives folder
			// ironknight holding ironknight_layer_1.png, and the property files refer to the
			// textures by that lowercased key.
			String armorName = armorSet.getKey().toLowerCase();
			File armorFolder = new File(this.optifineArmorFolder, armorName);
			armorFolder.mkdirs();
			
			for (var armorPiece : armorSet.getValue()) {
				// Each piece has its own try, so one failed copy is printed and the other pieces
				// still run. Pieces in the same set copy to the same layer file names, so a later
				// piece replaces an earlier piece's layer files.
				try {
					// A missing or unset source texture is skipped without an error.
					if (armorPiece.getArmorLayer1() != null && armorPiece.getArmorLayer1().exists()) {
						File armorLayer1File = new File(armorFolder, armorName + "_layer_1.png");
						com.google.common.io.Files.copy(armorPiece.getArmorLayer1(), armorLayer1File);
					}
					
					if (armorPiece.getArmorLayer2() != null && armorPiece.getArmorLayer2().exists()) {
						File armorLayer2File = new File(armorFolder, armorName + "_layer_2.png");
						com.google.common.io.Files.copy(armorPiece.getArmorLayer2(), armorLayer2File);
					}
					
					if (armorPiece.getIconTexture() != null && armorPiece.getIconTexture().exists()) {
						// The icon is named per slot, e.g. ironknight_chestplate.png, which is the
						// name the icon property file points to.
						File armorIconFile = new File(armorFolder, armorName + "_" + armorPiece.getArmorSlot() + ".png");
						com.google.common.io.Files.copy(armorPiece.getIconTexture(), armorIconFile);
					}
					
					armorPiece.generateConfigFiles(armorFolder);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Only records the piece; nothing is written until generateOptifineFiles. Items with the same
	 * armor key join one set.
	 */
	public void addArmorTexture(ItemGenerationData itemData, Material material, int model) {
		if (!enabled) return;

		itemData.getArmorTexture();
	    final File texturesFolder = new File(itemData.getItem().getMythicItem().getPack().getPackFolder("Assets"), "textures");

	    final Collection<OptifineArmor> list = armorSets.computeIfAbsent(itemData.getArmorKey(), k -> Lists.newArrayList());
	    list.add(new OptifineArmor(texturesFolder, itemData, material, model));
	}
	
	public Map<String, Collection<OptifineArmor>> getArmorSets() {
		return this.armorSets;
	}
	
	/**
	 * Works out one armor item's type, slot and source texture files at construction. The files
	 * are checked for existence only when they are copied.
	 */
	@Data
	@EqualsAndHashCode
	public class OptifineArmor {
		
		private final String path;
		private final String key;
		private final Material material;
		private final int model;
		
		private final String armorType;
		private final String armorSlot;
		
		private File armorLayer1 = null;
		private File armorLayer2 = null;
		private File iconTexture = null;
		
		public OptifineArmor(File texturesDirectory, ItemGenerationData itemData, Material material, int model) {
			this.path = itemData.getArmorTexture();
			this.key = itemData.getArmorKey();
			this.material = material;
			this.model = model;
			
			// DIAMOND_CHESTPLATE splits into type diamond and slot chestplate. Any other shape,
			// such as PLAYER_HEAD, keeps the first part as type and falls back to slot helmet.
			String[] parts = material.name().toLowerCase().split("_");
		    if (parts.length == 2 && (parts[1].equals("helmet") || parts[1].equals("chestplate") || parts[1].equals("leggings") || parts[1].equals("boots"))) {
		        this.armorType = parts[0];
			        this.armorSlot = parts[1];
			    } else {
			        this.armorType = parts[0];
			        this.armorSlot = "helmet";
			    }
			   
			    // Only the parent folder of the configured texture path is used: path armor/knight
			    // with key K resolves to textures/armor/K_layer_1.png.
			    File baseDir = new File(texturesDirectory, this.path);
			    this.armorLayer1 = new File(baseDir.getParentFile(), key + "_layer_1.png");
			    this.armorLayer2 = new File(baseDir.getParentFile(), key + "_layer_2.png");
			    
			    // Without model textures, fall back to a slot-specific icon next to the armor texture path
			    if (itemData.getItemModelData().getTextures().isEmpty()) {
			    	this.iconTexture = new File(texturesDirectory, this.path + "_" + this.armorSlot + ".png");
			    } else {
				    // Uses the file of the first texture the map yields; the cast expects every
				    // value to be an ItemTextureConfig.
				    for (var texture : itemData.getItemModelData().getTextures().values()) {
				    	ItemTextureConfig config = (ItemTextureConfig) texture;
				    	this.iconTexture = config.getFile();
				    	break;
				    }
			    }
		}
		
		/**
		 * Writes a layer file and an icon file, both named with the key as given plus the slot.
		 * Each write has its own try, so if the first fails the second still runs. FileWriter
		 * replaces any existing file.
		 */
		public void generateConfigFiles(File armorFolder) {
			try {
				File outputFile = new File(armorFolder, this.key + "_"+ this.armorSlot +"_layer.properties");
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
					writer.write("type=armor\n");
					// items is rebuilt from type and slot, so a material that took the helmet
					// fallback, such as PLAYER_HEAD, yields player_helmet.
					writer.write("items=" + this.armorType + "_" + this.armorSlot + "\n");
					writer.write("texture." + armorType + "_layer_1=" + this.key.toLowerCase() + "_layer_1\n");
					writer.write("texture." + armorType + "_layer_2=" + this.key.toLowerCase() + "_layer_2\n");
					// Only items whose CustomModelData equals the model number given at
					// registration are matched.
					writer.write("nbt.CustomModelData=" + this.model + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				File outputFile = new File(armorFolder, this.key + "_"+ this.armorSlot +"_icon.properties");
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
					writer.write("type=item\n");
					writer.write("items=" + this.armorType + "_" + this.armorSlot + "\n");
					writer.write("texture=" + this.key.toLowerCase() + "_"+ this.armorSlot + "\n");
					writer.write("nbt.CustomModelData=" + this.model + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
