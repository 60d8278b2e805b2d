// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.api.adapters.AbstractBlockMatcher;
import io.lumine.mythic.bukkit.adapters.BukkitBlockMatcher;

/** Builds the host's server-side helpers from config strings. */
public class MythicBukkitBootstrap {

    /** A matcher for a block list such as "STONE,#replaceable,minecraft:dirt". */
    public AbstractBlockMatcher getBlockMatcher(String text) {
        return BukkitBlockMatcher.parse(text);
    }
}
