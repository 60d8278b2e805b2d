package io.lumine.mythiccrucible.generation.serialization.items;

import com.google.gson.JsonObject;

import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * "minecraft:special": a model the game draws in code (heads, chests, banners...), with "base"
 * giving the particle texture and transformations.
 */
@Getter
@Setter
public class SpecialDef extends ItemDefinition {
    private String base;
    private SpecialModelType model;

    public SpecialDef(String base, SpecialModelType model) {
        this.base = base;
        this.model = model;
    }

    /**
     * A head of the given kind ("player", "zombie"...), as written before 1.21.6.
     */
    public static ItemDefinition head(String base, String kind, String namespace) {
        JsonObject props = new JsonObject();
        props.addProperty("kind", kind);
        return new SpecialDef(qualify(base, namespace), new SpecialModelType("minecraft:head", props));
    }

    /**
     * The player head model of 1.21.6 and later, which draws the profile's skin.
     */
    public static ItemDefinition playerHead(String base, String namespace) {
        return new SpecialDef(qualify(base, namespace), new SpecialModelType("minecraft:player_head", new JsonObject()));
    }

    private static String qualify(String base, String namespace) {
        if (base == null || base.contains(":")) return base;
        return PackGenerationManager.prependNamespace(namespace) + base;
    }

    @Override
    public String getType() {
        return "minecraft:special";
    }

    /**
     * The special model object: its type and the type's own properties.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    public static class SpecialModelType {
        private String type;
        private JsonObject properties;
    }
}
