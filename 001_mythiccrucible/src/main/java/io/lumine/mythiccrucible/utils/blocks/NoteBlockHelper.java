package io.lumine.mythiccrucible.utils.blocks;

import io.lumine.mythiccrucible.utils.blocks.states.NoteBlockState;
import io.lumine.mythiccrucible.utils.blocks.states.PropertyBlockState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Maps custom block ids to note block states. Each of the 16 melodic instruments gives 50 states:
 * 25 notes unpowered, then 25 powered. Id = instrument * 50 + (powered ? 25 : 0) + note, so ids run
 * from 1 to 799; id 0, an unpowered harp on its lowest note, is the plain note block and stays
 * vanilla. Mob-head instruments are not used.
 */
public final class NoteBlockHelper {

    private static final List<String> INSTRUMENTS = List.of(
            "harp", "basedrum", "snare", "hat", "bass", "flute", "bell", "guitar",
            "chime", "xylophone", "iron_xylophone", "cow_bell", "didgeridoo", "bit", "banjo", "pling");
    private static final int NOTES = 25;
    private static final int PER_INSTRUMENT = NOTES * 2;
    public static final int MAX_ID = INSTRUMENTS.size() * PER_INSTRUMENT - 1;

    private NoteBlockHelper() {
    }

    public static Optional<NoteBlockState> getState(int blockId) {
        if (blockId < 1 || blockId > MAX_ID) return Optional.empty();
        int instrument = blockId / PER_INSTRUMENT;
        int rest = blockId % PER_INSTRUMENT;
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("instrument", INSTRUMENTS.get(instrument));
        properties.put("note", String.valueOf(rest % NOTES));
        properties.put("powered", String.valueOf(rest >= NOTES));
        return Optional.of(new NoteBlockState(blockId, properties));
    }

    public static Optional<NoteBlockState> getState(BlockData data) {
        if (data == null || data.getMaterial() != Material.NOTE_BLOCK) return Optional.empty();
        Map<String, String> properties = PropertyBlockState.readProperties(data);
        int instrument = INSTRUMENTS.indexOf(properties.getOrDefault("instrument", "harp"));
        if (instrument < 0) return Optional.empty();
        int note;
        try {
            note = Integer.parseInt(properties.getOrDefault("note", "0"));
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
        if (note < 0 || note >= NOTES) return Optional.empty();
        boolean powered = Boolean.parseBoolean(properties.getOrDefault("powered", "false"));
        return getState(instrument * PER_INSTRUMENT + (powered ? NOTES : 0) + note);
    }
}
