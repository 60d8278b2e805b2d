// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.volatilecode;

import org.bukkit.attribute.Attribute;

/** Server attributes whose name differs between versions, under one name. */
public final class VolatileAttribute {
    private VolatileAttribute() {
    }

    public static final Attribute BLOCK_BREAK_SPEED = Attribute.BLOCK_BREAK_SPEED;
}
