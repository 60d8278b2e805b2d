package io.lumine.mythiccrucible.items.furniture;

import lombok.Getter;

/**
 * Where a furniture piece may be placed. Each placement brings the orientation used when the item
 * gives none.
 */
public enum FurniturePlacement {
    FLOOR(FurnitureOrientation.STATIC),
    CEILING(FurnitureOrientation.FLIPPED),
    WALL(FurnitureOrientation.ATTACHED),
    HANGING(FurnitureOrientation.ATTACHED),
    ANY(FurnitureOrientation.ATTACHED);

    @Getter
    private final FurnitureOrientation defaultOrientation;

    FurniturePlacement(FurnitureOrientation defaultOrientation) {
        this.defaultOrientation = defaultOrientation;
    }
}
