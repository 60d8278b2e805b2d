/*
 * Reparses a player's weapons one tick later on the main thread, converting the MythicMobs player
 * adapter to a Bukkit player to fetch the Crucible profile.
 */
package io.lumine.mythiccrucible.util;

import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.xikage.mythicmobs.adapters.AbstractPlayer;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.utils.Schedulers;

public final class ArtifactsHelper {
    public static void reparseWeapon(AbstractPlayer player) {
        Schedulers.sync().runLater(() -> MythicCrucible.inst().getProfileManager().getPlayerProfile(BukkitAdapter.adapt(player)).parseWeapons(), 1L);
    }
}
