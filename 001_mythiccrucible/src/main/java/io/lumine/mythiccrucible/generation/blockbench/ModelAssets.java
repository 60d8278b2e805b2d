package io.lumine.mythiccrucible.generation.blockbench;

import io.lumine.mythiccrucible.generation.serialization.ItemModelWrapper;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * What a Blockbench model yields for the pack: its name, the item model built from its cubes and
 * the textures embedded in it, in the order its faces refer to them.
 */
@Data
public class ModelAssets {
    private String name;
    private ItemModelWrapper model;
    private final List<BlueprintTexture> textures = new ArrayList<>();
}
