// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

/** The dye color of leather armor. */
public interface LeatherArmorMeta extends ItemMeta {

    Color getColor();

    void setColor(Color color);

    @Override
    LeatherArmorMeta clone();
}
