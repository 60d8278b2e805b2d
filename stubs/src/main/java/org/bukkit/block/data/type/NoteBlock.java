// Stand-in for org.bukkit.block.data.type.NoteBlock (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.Instrument;
import org.bukkit.block.data.Powerable;

public interface NoteBlock extends Powerable {
    void setInstrument(Instrument instrument);
}
