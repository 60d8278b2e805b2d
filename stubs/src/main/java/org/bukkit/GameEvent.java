// Stand-in for org.bukkit.GameEvent (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

/** The vanilla game events (things that happen in a world and that sculk sensors could hear). */
public final class GameEvent implements Keyed {
    private static final Map<NamespacedKey, GameEvent> BY_KEY = new LinkedHashMap<>();

    public static final GameEvent BLOCK_PLACE = of("block_place");
    public static final GameEvent BLOCK_DESTROY = of("block_destroy");
    public static final GameEvent BLOCK_CHANGE = of("block_change");
    public static final GameEvent NOTE_BLOCK_PLAY = of("note_block_play");
    public static final GameEvent ITEM_INTERACT_FINISH = of("item_interact_finish");
    public static final GameEvent STEP = of("step");

    private final NamespacedKey key;

    private GameEvent(NamespacedKey key) {
        this.key = key;
    }

    private static GameEvent of(String key) {
        GameEvent event = new GameEvent(NamespacedKey.minecraft(key));
        BY_KEY.put(event.key, event);
        return event;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "GameEvent{" + key + "}";
    }
}
