// Stand-in for org.bukkit.GameMode (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
