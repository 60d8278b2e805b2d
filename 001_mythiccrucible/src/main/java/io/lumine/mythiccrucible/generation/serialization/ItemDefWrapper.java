package io.lumine.mythiccrucible.generation.serialization;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The content of an item model definition file: its root model and the two optional flags the
 * game reads beside it.
 */
@Data
@NoArgsConstructor
public class ItemDefWrapper {
    private ItemDefinition model;
    private Boolean hand_animation_on_swap;
    private Boolean oversized_in_gui;

    public ItemDefWrapper(ItemDefinition model) {
        this.model = model;
    }
}
