// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.drops;

/** A drop that is a whole named drop table (rolled in its place). */
public class DropTableDrop extends Drop {
    private final DropTable table;

    public DropTableDrop(String line, DropTable table, double min, double max, double chance) {
        super(line, table.getName(), min, max, chance);
        this.table = table;
    }

    public DropTable getTable() {
        return table;
    }
}
