// Stand-in for org.bukkit.SoundCategory (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

public enum SoundCategory {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI
}
