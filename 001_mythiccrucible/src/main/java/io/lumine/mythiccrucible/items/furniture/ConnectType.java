package io.lumine.mythiccrucible.items.furniture;

/**
 * Shape a connectable furniture piece takes from its neighbours. The name is stored in the
 * frame's data, so renaming a constant leaves stored shapes unreadable.
 */
public enum ConnectType {
    DEFAULT(false, false),
    STRAIGHT(false, false),
    LEFT_END(false, false),
    RIGHT_END(false, false),
    INNER_CORNER(true, false),
    INNER_CORNER_ROTATED(true, true),
    OUTER_CORNER(true, false),
    OUTER_CORNER_ROTATED(true, true);

    private final boolean corner;
    private final boolean cornerRotated;

    ConnectType(boolean corner, boolean cornerRotated) {
        this.corner = corner;
        this.cornerRotated = cornerRotated;
    }

    public boolean isCorner() {
        return corner;
    }

    /**
     * Rotated corners are stored turned by 90 degrees from the piece's placement yaw.
     */
    public boolean isCornerRotated() {
        return cornerRotated;
    }
}
