// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;

/** A display showing text. */
public class TextDisplay extends Display {

    private Component text = Component.empty();

    public TextDisplay(Location location) {
        super(location);
    }

    public Component text() { return text; }

    public void text(Component text) { this.text = text == null ? Component.empty() : text; }
}
