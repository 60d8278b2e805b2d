// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.player;


/** Animations a player shows. */
public enum PlayerAnimationType {
    ARM_SWING, OFF_ARM_SWING
}
