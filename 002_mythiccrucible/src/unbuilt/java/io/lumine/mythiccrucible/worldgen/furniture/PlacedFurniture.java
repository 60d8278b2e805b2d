/*
 * Holds a furniture type string next to a weight passed to the AWeightedItem superclass; the type
 * is fixed at construction and read back through its getter.
 */
package io.lumine.mythiccrucible.worldgen.furniture;

import io.lumine.mythic.bukkit.utils.collections.AWeightedItem;

import lombok.Data;

@Data
public class PlacedFurniture extends AWeightedItem {

    private final String furnitureType;

    public PlacedFurniture(String furnitureType, double weight) {
        super(weight);
        this.furnitureType = furnitureType;
    }

    public String getFurnitureType() {
        return furnitureType;
    }

}
