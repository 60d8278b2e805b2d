// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.projectiles;

import org.bukkit.entity.Projectile;

/** Something that can shoot projectiles. */
public interface ProjectileSource {

    <T extends Projectile> T launchProjectile(Class<? extends T> projectile);
}
