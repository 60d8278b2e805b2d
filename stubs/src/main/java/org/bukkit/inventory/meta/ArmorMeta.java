// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

/** The trim on a piece of armor. */
public interface ArmorMeta extends ItemMeta {

    boolean hasTrim();

    ArmorTrim getTrim();

    void setTrim(ArmorTrim trim);

    @Override
    ArmorMeta clone();
}
