// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.volatilecode;

import io.lumine.mythic.api.volatilecode.handlers.VolatileBlockHandler;
import io.lumine.mythic.api.volatilecode.handlers.VolatileItemHandler;
import io.lumine.mythic.api.volatilecode.handlers.VolatilePacketHandler;

/** The host's version-specific handlers. */
public class VolatileCodeHandler {
    /**
     * One fixed handler set here; in the host, each server version implements this interface.
     */
    private final VolatileItemHandler itemHandler = new VolatileItemHandler();
    private final VolatileBlockHandler blockHandler = new VolatileBlockHandler();
    private final VolatilePacketHandler packetHandler = new VolatilePacketHandler();

    public VolatileItemHandler getItemHandler() {
        return itemHandler;
    }

    public VolatileBlockHandler getBlockHandler() {
        return blockHandler;
    }

    public VolatilePacketHandler getPacketHandler() {
        return packetHandler;
    }
}
