// Stand-in for org.bukkit.Tag (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

import standin.StandInTag;

import java.util.Set;

/** A named group of materials (vanilla block/item tags, decided here by material names). */
public interface Tag<T extends Keyed> extends Keyed {
    String REGISTRY_BLOCKS = "blocks";
    String REGISTRY_ITEMS = "items";

    /**
     * Membership here is a test on the material name, unlike Bukkit, where a tag's members come
     * from the server's loaded tag data.
     */
    Tag<Material> DOORS = StandInTag.materials("doors", n -> n.endsWith("_DOOR"));
    Tag<Material> TRAPDOORS = StandInTag.materials("trapdoors", n -> n.endsWith("_TRAPDOOR"));
    Tag<Material> FENCES = StandInTag.materials("fences", n -> n.endsWith("_FENCE"));
    Tag<Material> FENCE_GATES = StandInTag.materials("fence_gates", n -> n.endsWith("_FENCE_GATE"));
    Tag<Material> STAIRS = StandInTag.materials("stairs", n -> n.endsWith("_STAIRS"));
    Tag<Material> SLABS = StandInTag.materials("slabs", n -> n.endsWith("_SLAB"));
    Tag<Material> WOOL = StandInTag.materials("wool", n -> n.endsWith("_WOOL"));
    Tag<Material> PLANKS = StandInTag.materials("planks", n -> n.endsWith("_PLANKS"));
    /**
     * Unlike the game's logs tag, names ending in _WOOD, such as OAK_WOOD, are not included.
     */
    Tag<Material> LOGS = StandInTag.materials("logs", n -> n.endsWith("_LOG") || n.endsWith("_STEM") && !n.startsWith("MUSHROOM") && !n.contains("MELON") && !n.contains("PUMPKIN"));
    Tag<Material> LEAVES = StandInTag.materials("leaves", n -> n.endsWith("_LEAVES"));
    Tag<Material> SIGNS = StandInTag.materials("signs", n -> n.endsWith("_SIGN") && !n.contains("HANGING"));
    Tag<Material> ALL_HANGING_SIGNS = StandInTag.materials("all_hanging_signs", n -> n.endsWith("HANGING_SIGN"));
    Tag<Material> SHULKER_BOXES = StandInTag.materials("shulker_boxes", n -> n.endsWith("SHULKER_BOX"));
    Tag<Material> BEDS = StandInTag.materials("beds", n -> n.endsWith("_BED"));
    Tag<Material> BUTTONS = StandInTag.materials("buttons", n -> n.endsWith("_BUTTON"));
    /**
     * A fixed list, so flowers such as RED_TULIP, which the game tags as flowers, are not members
     * here.
     */
    Tag<Material> FLOWERS = StandInTag.materials("flowers", n -> Set.of("DANDELION", "POPPY", "BLUE_ORCHID", "ALLIUM",
            "AZURE_BLUET", "OXEYE_DAISY", "CORNFLOWER", "LILY_OF_THE_VALLEY", "SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY").contains(n));
    Tag<Material> REPLACEABLE = StandInTag.materials("replaceable", n -> Set.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER", "LAVA",
            "SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH", "SNOW", "VINE", "LIGHT", "STRUCTURE_VOID", "FIRE", "SOUL_FIRE").contains(n));

    boolean isTagged(T item);
}
