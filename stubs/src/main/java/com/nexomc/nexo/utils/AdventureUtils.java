// Stand-in for the Nexo plug-in, written from the plug-in's calls.
package com.nexomc.nexo.utils;

import net.kyori.adventure.text.minimessage.MiniMessage;

/** Text helpers; the MiniMessage instance that knows the plug-in's tags. */
public final class AdventureUtils {

    public static final AdventureUtils INSTANCE = new AdventureUtils();

    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    private AdventureUtils() {
    }

    public MiniMessage getMINI_MESSAGE() {
        return miniMessage;
    }
}
