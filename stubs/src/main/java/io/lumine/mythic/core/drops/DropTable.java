// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.drops;

import io.lumine.mythic.bukkit.MythicBukkit;

import java.util.ArrayList;
import java.util.List;

/** A list of drop lines ({@code <item> [amount] [chance]}) rolled into a {@link LootBag}. */
public class DropTable {
    private final String file;
    private final String name;
    private final List<String> lines;
    private final boolean dropsEveryEntry;

    public DropTable(String file, String name, List<String> lines, boolean dropsEveryEntry) {
        this.file = file;
        this.name = name;
        this.lines = lines == null ? List.of() : List.copyOf(lines);
        this.dropsEveryEntry = dropsEveryEntry;
    }

    public String getName() {
        return name;
    }

    private List<Drop> entries() {
        List<Drop> out = new ArrayList<>();
        DropExecutor exec = MythicBukkit.inst().getDropManager();
        for (String l : lines) {
            Drop d = exec.getDrop(file, l);
            if (d != null) out.add(d);
        }
        return out;
    }

    public LootBag generate() {
        return generate(new DropMetadataImpl(null, null));
    }

    public LootBag generate(DropMetadataImpl meta) {
        List<Drop> table = entries();
        LootBag bag = new LootBag(meta, table);
        roll(table, bag, 0);
        return bag;
    }

    private static void roll(List<Drop> table, LootBag bag, int depth) {
        for (Drop d : table) {
            if (!d.rollChance()) continue;
            if (d instanceof DropTableDrop t && depth < 8) {
                int times = (int) Math.max(1, d.getAmount());
                for (int i = 0; i < times; i++) roll(t.getTable().entries(), bag, depth + 1);
            } else {
                bag.add(d, d.getAmount());
            }
        }
    }

    @Override
    public String toString() {
        return name + lines;
    }
}
