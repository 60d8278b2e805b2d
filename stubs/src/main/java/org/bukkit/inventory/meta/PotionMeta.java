// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.Color;
import org.bukkit.potion.PotionType;

/** A potion's base type, color and extra effects. */
public interface PotionMeta extends ItemMeta {

    boolean hasBasePotionType();

    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);

    boolean hasColor();

    Color getColor();

    void setColor(Color color);

    @Override
    PotionMeta clone();
}
