// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.volatilecode.handlers;

import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.adapters.AbstractPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Block packets. The stand-in keeps what was sent so a run (or a test) can see it. */
public class VolatileBlockHandler {
    /** One block-damage packet: the players it went to, the block, the progress (-1 clears). */
    public record BlockDamage(Collection<AbstractPlayer> players, AbstractLocation location, int progress) {
    }

    private final List<BlockDamage> sent = new ArrayList<>();

    public void sendBlockDamaged(Collection<AbstractPlayer> players, AbstractLocation location, int progress) {
        sent.add(new BlockDamage(List.copyOf(players), location, progress));
    }
}
