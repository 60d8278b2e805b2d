// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/** A flying projectile with the source that shot it. */
public class Projectile extends Entity {

    private ProjectileSource shooter;

    public Projectile(Location location) {
        super(location);
    }

    public ProjectileSource getShooter() { return shooter; }
}
