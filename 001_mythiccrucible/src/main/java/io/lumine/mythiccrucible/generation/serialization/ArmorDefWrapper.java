package io.lumine.mythiccrucible.generation.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An equipment asset (assets/&lt;ns&gt;/equipment/&lt;id&gt;.json): the texture layers drawn for each
 * layer type when an item with that equippable asset is worn.
 */
public class ArmorDefWrapper {
    private final Map<String, List<Layer>> layers = new LinkedHashMap<>();

    /**
     * Body armor: the texture "ns:name" is read from
     * textures/entity/equipment/humanoid/name.png and, for leggings,
     * textures/entity/equipment/humanoid_leggings/name.png.
     */
    public static ArmorDefWrapper ofHumanoidArmor(String texture) {
        ArmorDefWrapper def = new ArmorDefWrapper();
        def.layers.put("humanoid", List.of(new Layer(texture)));
        def.layers.put("humanoid_leggings", List.of(new Layer(texture)));
        return def;
    }

    public static class Layer {
        private final String texture;

        public Layer(String texture) {
            this.texture = texture;
        }
    }
}
