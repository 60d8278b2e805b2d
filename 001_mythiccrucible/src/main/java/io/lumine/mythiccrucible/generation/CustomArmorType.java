package io.lumine.mythiccrucible.generation;

/**
 * How custom armor textures reach the client: not at all, through armor trims, through core
 * shaders, or through the equippable component (1.21.3 and later).
 */
public enum CustomArmorType {
    NONE,
    TRIMS,
    SHADERS,
    COMPONENT
}
