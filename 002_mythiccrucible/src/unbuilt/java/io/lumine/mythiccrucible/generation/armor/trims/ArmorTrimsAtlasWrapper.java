/*
 * Builds the atlas structure that TrimGenerator turns into armor_trims.json with Gson: one
 * paletted_permutations source that lists trim textures, the palette key and the named colour
 * permutations. defaultSource seeds the custom_armor permutation, addArmorTexture appends texture
 * paths, and toWrapper nests the source in a top-level sources list.
 */
package io.lumine.mythiccrucible.generation.armor.trims;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythiccrucible.generation.PackGenerationManager;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ArmorTrimsAtlasWrapper {

    public static AtlasSource defaultSource() {

        AtlasSource atlas = new AtlasSource();
        Map<String, String> permutations = atlas.permutations;

        permutations.put("custom_armor", PackGenerationManager.getFullNamespace() + "trims/color_palettes/custom_armor");

        return atlas;
    }

    private List<AtlasSource> sources = Lists.newArrayList();

    @Data
    public static class AtlasSource {

        private String type = "paletted_permutations";
        private List<String> textures = Lists.newArrayList();
        private String palette_key = PackGenerationManager.getFullNamespace() + "trims/color_palettes/trim_palette_armor";
        private Map<String, String> permutations = Maps.newConcurrentMap();

        /**
         * Each key adds two paths. For key "ruby" it adds namespace + "trims/models/armor/ruby"
         * and the same path ending in "ruby_leggings", which match the ruby.png and
         * ruby_leggings.png files that generateTrimFiles copies.
         */
        public void addArmorTexture(String key) {
            this.textures.add(PackGenerationManager.getFullNamespace() + "trims/models/armor/" + key);
            this.textures.add(PackGenerationManager.getFullNamespace() + "trims/models/armor/" + key + "_leggings");
        }

        /**
         * Each call creates a new wrapper whose sources list holds only this one source.
         */
        public ArmorTrimsAtlasWrapper toWrapper() {

            ArmorTrimsAtlasWrapper wrapper = new ArmorTrimsAtlasWrapper();
            wrapper.sources.add(this);
            return wrapper;
        }
    }

}
