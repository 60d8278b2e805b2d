/*
 * Builds the model description for one item from a slash-separated model path. It resolves that
 * path to a .json file, or else a .bbmodel file, under the pack's Assets/models folder. From a
 * JSON model it reads the texture map, then merges in texture entries from the config and collects
 * the bone names to hide or show. All of this runs in the constructor, and loadTextures must come
 * after foundTextures is filled, because one of its config branches checks whether any textures
 * were found.
 */
package io.lumine.mythiccrucible.generation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.core.utils.MythicGson;
import io.lumine.mythiccrucible.generation.serialization.ItemModelWrapper;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Map;

import lombok.Data;

import org.bukkit.Material;

@Data
public class ItemModelConfig {

  /**
   * For these materials texturesAssigned is bumped before any unnamed texture gets a name, so the
   * first unnamed texture becomes layer1 instead of layer0.
   */
  private static final Collection<Material> MULTI_LAYER_ITEMS = Sets.newHashSet(
      Material.POTION,
      Material.SPLASH_POTION,
      Material.LINGERING_POTION
  );
  private MythicConfig config;
  private File fileIn, fileOut;
  private String key, directory, path;
  private String filePathIn, filePathOut;
  private Map<String, Object> predicate = Maps.newHashMap();
  private ItemModelWrapper itemModelWrapper = null;
  private Map<String, ItemTextureConfig> textures = Maps.newHashMap();
  private Map<String, String> foundTextures = Maps.newHashMap();
  private Collection<String> hiddenElements = Lists.newArrayList(), shownElements = Lists.newArrayList();
  /**
   * Counter behind the generated layerN keys; getTextureInfo increments it once for each unnamed
   * texture line.
   */
  private int texturesAssigned = 0;

  public ItemModelConfig(CrucibleItem item, MythicConfig config, String input) {
    this(item.getMythicItem().getPack(), item.getMythicItem().getMaterial(), item.getMythicItem().getCustomModelData(), config, input);
  }

  public ItemModelConfig(Pack pack, Material material, int customModelData, MythicConfig config, String input) {

    // With null input every path and file field stays null and no textures are loaded.
    if (input == null) {
      return;
    }
    // Example: "weapons/big sword" gives the relative file "weapons/big_sword.json" using the
    // system separator, the key "weapons.big_sword", and a path that keeps the raw input with its
    // space.
    String normalizedInput = input.replace(' ', '_').replace('/', File.separatorChar);
    key = normalizedInput.replace(File.separatorChar, '.');
    path = input;
    filePathIn = normalizedInput + ".json";
    filePathOut = normalizedInput + ".json";

    // The directory is taken from the raw path, so "weapons/big sword" gives "weapons" and "sword"
    // gives "".
    int lastIndex = path.lastIndexOf('/');
    if (lastIndex >= 0) {
      directory = path.substring(0, lastIndex);
    } else {
      directory = "";
    }

    File modelsFolder = new File(pack.getPackFolder("Assets"), "models");
    fileIn = new File(modelsFolder, filePathIn);
    fileOut = new File(modelsFolder, filePathOut);


    // The .bbmodel fallback is tried only when no JSON exists; fileOut keeps pointing at the .json
    // name either way.
    if (!fileIn.exists()) {
      filePathIn = normalizedInput + ".bbmodel";
      fileIn = new File(modelsFolder, filePathIn);
    }

    // Null here tells loadTextures that there is no model file on disk.
    if (!fileIn.exists()) {
      filePathIn = null;
      fileIn = null;
    }

    // Bbmodel good, json redo
    if (filePathIn != null && !filePathIn.endsWith(".bbmodel")) {
      Gson gson = MythicGson.get();
      // A read failure is printed and then ignored, so loading continues with whatever textures
      // were found, possibly none.
      try (Reader reader = new FileReader(this.fileIn)) {
        itemModelWrapper = gson.fromJson(reader, ItemModelWrapper.class);
        if (itemModelWrapper != null && itemModelWrapper.getTextures() != null) {
          foundTextures.putAll(itemModelWrapper.getTextures());
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      loadTextures(material, pack, config);
    } else {
      loadTextures(material, pack, config);
    }
  }

  /**
   * Found textures go in first, then config entries; a config entry with the same key replaces the
   * found one.
   */
  private void loadTextures(Material material, Pack pack, MythicConfig config) {

    if (MULTI_LAYER_ITEMS.contains(material)) {
      texturesAssigned++;
    }
    for (var entry : getFoundTextures().entrySet()) {
      var key = entry.getKey();
      var texture = entry.getValue();
      addTextureSection(pack, key, texture);
    }

    // With no config, or with no model file and isConfigurationSection("") false, the model path
    // itself becomes the single texture.
    if (config == null || (getFileIn() == null && config != null && !config.isConfigurationSection(""))) {
      var texture = getTextureInfo(path);
      addTextureSection(pack, texture[0], texture[1]);
    } else if (config != null) {
      // A Textures list takes precedence over a single Texture; the model path is used only when
      // neither is set and the JSON gave no textures.
      if (config.isList("Textures")) {
        for (var path : config.getStringList("Textures")) {
          var texture = getTextureInfo(path);
          addTextureSection(pack, texture[0], texture[1]);
        }
      } else if (config.isSet("Texture")) {
        var path = config.getString("Texture");
        var texture = getTextureInfo(path);
        addTextureSection(pack, texture[0], texture[1]);
      } else if (getFoundTextures().isEmpty()) {
        var texture = getTextureInfo(path);
        addTextureSection(pack, texture[0], texture[1]);
      }
    }

    if (config != null && config.isSet("HideBones")) {
      hiddenElements.addAll(config.getStringList("HideBones"));
    }

    if (config != null && config.isSet("ShowBones")) {
      shownElements.addAll(config.getStringList("ShowBones"));
    }

  }

  /**
   * "overlay items/glow" gives key "overlay" and texture "items/glow". "items/glow" gives
   * "layer0", or "layer1" for a potion. Tokens after the second are dropped.
   */
  private String[] getTextureInfo(String line) {
    var split = line.split(" ");
    String key, texture;
    if (split.length == 1) {
      key = "layer" + texturesAssigned++;
      texture = line;
    } else {
      key = split[0];
      texture = split[1];
    }
    return new String[]{key, texture};
  }

  private void addTextureSection(Pack pack, String key, String texture) {
    ItemTextureConfig textureSection = new ItemTextureConfig(pack, texture);
    textures.put(key, textureSection);
  }
}
