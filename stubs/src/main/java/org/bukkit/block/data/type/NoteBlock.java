// Stand-in for org.bukkit.block.data.type.NoteBlock (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.Instrument;
import org.bukkit.Note;
import org.bukkit.block.data.Powerable;

public interface NoteBlock extends Powerable {
    Instrument getInstrument();

    void setInstrument(Instrument instrument);

    Note getNote();

    void setNote(Note note);
}
