package io.lumine.mythiccrucible.utils.blocks.states;

import java.util.Map;

import org.bukkit.Material;

/**
 * A note block with one instrument, note and powered flag.
 */
public class NoteBlockState extends PropertyBlockState {

    public NoteBlockState(int uniqueId, Map<String, String> properties) {
        super(uniqueId, Material.NOTE_BLOCK, properties);
    }

    /**
     * The custom block id; the same as {@link #getUniqueId()}.
     */
    public int getId() {
        return getUniqueId();
    }
}
