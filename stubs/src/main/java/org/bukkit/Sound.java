// Stand-in for org.bukkit.Sound (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

/** Vanilla sound events (the ones the stand-in needs), keyed by their dotted sound id. */
public enum Sound implements Keyed {
    /**
     * Only a handful of sound events are listed here, unlike Bukkit, which covers every vanilla
     * sound; asking valueOf for any other name throws IllegalArgumentException.
     */
    BLOCK_STONE_PLACE("block.stone.place"),
    BLOCK_STONE_BREAK("block.stone.break"),
    BLOCK_STONE_STEP("block.stone.step"),
    BLOCK_STONE_HIT("block.stone.hit"),
    BLOCK_STONE_FALL("block.stone.fall"),
    BLOCK_WOOD_PLACE("block.wood.place"),
    BLOCK_WOOD_BREAK("block.wood.break"),
    BLOCK_WOOD_STEP("block.wood.step"),
    BLOCK_WOOD_HIT("block.wood.hit"),
    BLOCK_WOOD_FALL("block.wood.fall"),
    BLOCK_GRASS_PLACE("block.grass.place"),
    BLOCK_GRASS_BREAK("block.grass.break"),
    BLOCK_GRASS_STEP("block.grass.step"),
    BLOCK_GRASS_HIT("block.grass.hit"),
    BLOCK_GRASS_FALL("block.grass.fall"),
    BLOCK_GLASS_PLACE("block.glass.place"),
    BLOCK_GLASS_BREAK("block.glass.break"),
    BLOCK_GLASS_STEP("block.glass.step"),
    BLOCK_GLASS_HIT("block.glass.hit"),
    BLOCK_GLASS_FALL("block.glass.fall"),
    BLOCK_WOOL_PLACE("block.wool.place"),
    BLOCK_WOOL_BREAK("block.wool.break"),
    BLOCK_WOOL_STEP("block.wool.step"),
    BLOCK_WOOL_HIT("block.wool.hit"),
    BLOCK_WOOL_FALL("block.wool.fall"),
    BLOCK_METAL_PLACE("block.metal.place"),
    BLOCK_METAL_BREAK("block.metal.break"),
    BLOCK_METAL_STEP("block.metal.step"),
    BLOCK_METAL_HIT("block.metal.hit"),
    BLOCK_METAL_FALL("block.metal.fall"),
    BLOCK_SAND_PLACE("block.sand.place"),
    BLOCK_SAND_BREAK("block.sand.break"),
    BLOCK_SAND_STEP("block.sand.step"),
    BLOCK_SAND_HIT("block.sand.hit"),
    BLOCK_SAND_FALL("block.sand.fall"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_CHEST_OPEN("block.chest.open"),
    BLOCK_CHEST_CLOSE("block.chest.close"),
    BLOCK_AMETHYST_CLUSTER_PLACE("block.amethyst_cluster.place"),
    BLOCK_VAULT_EJECT_ITEM("block.vault.eject_item"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_ITEM_BREAK("entity.item.break"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ITEM_ARMOR_EQUIP_GENERIC("item.armor.equip_generic"),
    UI_BUTTON_CLICK("ui.button.click");

    private final NamespacedKey key;

    Sound(String id) {
        this.key = NamespacedKey.minecraft(id);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
