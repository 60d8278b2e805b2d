/*
 * Holds a list of paletted_permutations atlas sources whose texture paths, palette key and
 * permutation targets all begin with the namespace from PackGenerationManager. defaultSource seeds
 * one source with a custom_armor permutation, addArmorTexture appends texture paths to it, and
 * toWrapper puts that single source into a new wrapper.
 */
package io.lumine.mythiccrucible.generation.armor.trims;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythiccrucible.generation.PackGenerationManager;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ArmorTrimsAtlasWrapper {

	private List<AtlasSource> sources = Lists.newArrayList();

	public static AtlasSource defaultSource() {
		var atlas = new AtlasSource();
		var permutations = atlas.getPermutations();
		// Maps the permutation name custom_armor to the namespaced custom_armor colour palette
		// path.
		permutations.put("custom_armor", PackGenerationManager.prependNamespace() + "trims/color_palettes/custom_armor");

		return atlas;
	}

	@Data
	public static class AtlasSource {

		private String type = "paletted_permutations";
		private List<String> textures = Lists.newArrayList();

		private String palette_key = PackGenerationManager.prependNamespace() + "trims/color_palettes/trim_palette_armor";
		private Map<String, String> permutations = Maps.newConcurrentMap();

		public void addArmorTexture(String key) {
			// Each call adds two paths, one for the main armor layer and one for leggings. On
			// 1.21.3 and later they go under trims/entity/humanoid and humanoid_leggings, and
			// earlier versions use trims/models/armor with a _leggings suffix. A repeated key is
			// added again, since textures is a list.
			if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
				this.textures.add(PackGenerationManager.prependNamespace() + "trims/entity/humanoid/" + key);
				this.textures.add(PackGenerationManager.prependNamespace() + "trims/entity/humanoid_leggings/" + key);
			} else {
				this.textures.add(PackGenerationManager.prependNamespace() + "trims/models/armor/" + key);
				this.textures.add(PackGenerationManager.prependNamespace() + "trims/models/armor/" + key + "_leggings");
			}
		}

		public ArmorTrimsAtlasWrapper toWrapper() {
			var wrapper = new ArmorTrimsAtlasWrapper();
			wrapper.getSources().add(this);
			return wrapper;
		}

	}

}
