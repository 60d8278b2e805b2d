/*
 * Translates inventory slot numbers to [row, col] grid positions and back, so a container's slots
 * can be read as a recipe grid. The result slot is stored separately and is not placed in the
 * grid.
 */
package io.lumine.mythiccrucible.items.recipes;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import lombok.Getter;

public class InventoryMapping {
    
    private Map<Integer, int[]> mapping;
    @Getter private int resultSlot;

    /**
     * Each varargs array is one row listing its slot numbers left to right: rows {1,2,3},{4,5,6}
     * map slot 5 to [1,1]; a repeated slot keeps its last position.
     */
    public InventoryMapping(int resultSlot, int[]... rows) {
        this.mapping = Maps.newHashMap();
        this.resultSlot = resultSlot;
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                int slotNumber = rows[i][j];
                mapping.put(slotNumber, new int[] { i, j });
            }
        }
    }

    public void addMapping(int slotNumber, int row, int col) {
        mapping.put(slotNumber, new int[] { row, col });
    }

    public int[] getPosition(int slotNumber) {
        // Returns null for a slot with no mapping, which the matrix builder uses to skip that
        // slot.
        return mapping.get(slotNumber);
    }

    public int[][] getSlots() {
        // Grid size comes from the largest row and column used, so an empty mapping still gives a
        // 1×1 grid; cells no slot maps to stay -1.
        int numRows = mapping.values().stream().mapToInt(coords -> coords[0]).max().orElse(0) + 1;
        int numCols = mapping.values().stream().mapToInt(coords -> coords[1]).max().orElse(0) + 1;

        int[][] slots = new int[numRows][numCols];
        for (int[] row : slots) {
            Arrays.fill(row, -1); // Initialize with -1
        }

        for (Map.Entry<Integer, int[]> entry : mapping.entrySet()) {
            int slotNumber = entry.getKey();
            int[] coords = entry.getValue();
            slots[coords[0]][coords[1]] = slotNumber;
        }

        return slots;
    }

}
