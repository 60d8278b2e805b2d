// Stand-in for com.destroystokyo.paper.profile.PlayerProfile (Bukkit/Paper server), written from the plug-in's calls.
package com.destroystokyo.paper.profile;

import java.util.Objects;
import java.util.UUID;

/** A player's identity: id and name. */
public class PlayerProfile {
    private final UUID id;
    private final String name;

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlayerProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "PlayerProfile{id=" + id + ", name=" + name + "}";
    }
}
