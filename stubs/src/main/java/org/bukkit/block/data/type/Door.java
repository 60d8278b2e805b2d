// Stand-in for org.bukkit.block.data.type.Door (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;

public interface Door extends Bisected, Directional, Openable, Powerable {
    enum Hinge {
        LEFT, RIGHT
    }
}
