// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.projectiles;

/** Something that can shoot projectiles. */
public interface ProjectileSource {
}
