/*
 * Reads an item's armor generation settings from its config: the armor texture path, an optional
 * wings texture, a lookup key taken from the last path segment, and the armor method. The method
 * comes from Generation.Armor.Type, else the pack generation manager's default, or is COMPONENT
 * when only wings are given.
 */
package io.lumine.mythiccrucible.generation;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythiccrucible.MythicCrucible;

import lombok.Data;

import java.util.Locale;

@Data
public class ItemArmorConfig {
    private final Pack pack;
    private final ItemGenerationData parentItem;
    private String armorTexture;
    private String wingsTexture;
    private String armorKey = null;
    private CustomArmorType method;

    public ItemArmorConfig(Pack pack, ItemGenerationData parentItem, MythicConfig config) {
        this.pack = pack;
        this.parentItem = parentItem;

        armorTexture = config.getString(new String[]{ "Generation.Armor", "Generation.Armor.Texture" }, null);
        wingsTexture = config.getString(new String[]{ "Generation.Armor.Wings" }, null);

        if (armorTexture != null) {
            String[] parts = armorTexture.split("/");
            // Takes the last segment after splitting on "/", so "armor/ruby/ruby_layer" gives
            // "ruby_layer"; a path with no slash is used whole.
            armorKey = parts[parts.length - 1];

            // valueOf throws IllegalArgumentException on a Type that matches no constant, case aside.
            method = CustomArmorType.valueOf(config.getString("Generation.Armor.Type", MythicCrucible.inst().getPackGenerationManager().getDefaultArmorMethod().toString()).toUpperCase(Locale.ROOT));
        } else {
            // With neither texture set, armorKey and method both stay null.
            if (wingsTexture != null) {
                String[] parts = wingsTexture.split("/");
                armorKey = parts[parts.length - 1];

                method = CustomArmorType.COMPONENT;
            }
        }

    }
}
