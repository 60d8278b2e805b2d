// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.volatilecode.handlers;

/** Packet listening. The stand-in server has no packets; this records whether it was asked for. */
public class VolatilePacketHandler {
    private boolean playerActionEvent;

    /** Makes the host fire its player-action events (the stand-in's server fires them directly). */
    public void enablePlayerActionEvent() {
        playerActionEvent = true;
    }
}
