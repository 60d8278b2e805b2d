/*
 * Holds a recipe grid of RecipeItem cells, either copied from a pattern array or read from an
 * inventory through an InventoryMapping. The inventory constructor trims the grid to the bounding
 * box of its occupied cells, so one shape placed anywhere in a crafting grid yields the same
 * matrix. matches compares two matrices cell by cell for shaped recipes, while matchesShapeless
 * compares only how many of each item occur. getItem and setItem index the trimmed grid.
 */
package io.lumine.mythiccrucible.items.recipes;

import io.lumine.mythic.bukkit.utils.logging.Log;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMatrix {

    private int rows;
    private int cols;
    private RecipeItem[][] matrix;
    /**
     * Set only by the inventory constructor; it stays null for a matrix built from a pattern
     * array.
     */
    @Getter private InventoryMapping mapping;

    
    public InventoryMatrix(RecipeItem[][] inputMatrix) {
        // Column count is taken from the first row, so the array needs at least one row and every
        // row at least that many entries; longer rows are cut to that width.
        this.rows = inputMatrix.length;
        this.cols = inputMatrix[0].length;
        this.matrix = new RecipeItem[rows][cols];
        
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                this.matrix[i][j] = inputMatrix[i][j];
            }
        }
    }

    // Constructor using Inventory and InventoryMapping
    public InventoryMatrix(Inventory inventory, InventoryMapping mapping) {
        this.mapping = mapping;
        // Sized to the inventory size on both axes, so any mapped row or column below the slot
        // count fits before trimming.
        RecipeItem[][] tempMatrix = new RecipeItem[inventory.getSize()][inventory.getSize()];
        
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            int[] pos = mapping.getPosition(slot);
            // Slots with no mapping, empty stacks and air leave their cell null, which the bound
            // scans below treat as empty.
            if (pos != null && stack != null && stack.getType() != Material.AIR) {
                Log.info("slot {0} == mapping {1} {2}", slot, pos[0], pos[1]);
                tempMatrix[pos[0]][pos[1]] = new RecipeItem(stack); 
            }
        }
        
        // Determine the actual bounds of the matrix
        int firstRow = findFirstNonEmptyRow(tempMatrix);
        int lastRow = findLastNonEmptyRow(tempMatrix);
        int firstCol = findFirstNonEmptyCol(tempMatrix);
        int lastCol = findLastNonEmptyCol(tempMatrix);

        // If the matrix is empty, initialize an empty InventoryMatrix
        if (firstRow == -1 || firstCol == -1) {
            this.rows = 0;
            this.cols = 0;
            return;
        }

        // Set the dimensions of the InventoryMatrix
        this.rows = lastRow - firstRow + 1;
        this.cols = lastCol - firstCol + 1;
        this.matrix = new RecipeItem[this.rows][this.cols];

        Log.info("FR {0} LR {1} FC {2} LC {3} rows {4} cols {5}", firstRow, lastRow, firstCol, lastCol, this.rows, this.cols);
        // Copy only the necessary part of tempMatrix to this.matrix
        for (int i = 0; i < this.rows; i++) {
            for (int j = 0; j < this.cols; j++) {
                this.matrix[i][j] = tempMatrix[firstRow + i][firstCol + j];
            }
        }
        printToConsole();
    }
    public boolean isEmpty() {
        return this.rows == 0 || this.cols == 0;
    }

    /**
     * Each of the four scans walks rows or columns inward from one edge and returns the first
     * index holding a non-null cell, or -1 when none does.
     */
    private int findFirstNonEmptyRow(RecipeItem[][] matrix) {
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[0].length; j++) {
                if (matrix[i][j] != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int findLastNonEmptyRow(RecipeItem[][] matrix) {
        for (int i = matrix.length - 1; i >= 0; i--) {
            for (int j = 0; j < matrix[0].length; j++) {
                if (matrix[i][j] != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int findFirstNonEmptyCol(RecipeItem[][] matrix) {
        for (int j = 0; j < matrix[0].length; j++) {
            for (int i = 0; i < matrix.length; i++) {
                if (matrix[i][j] != null) {
                    return j;
                }
            }
        }
        return -1;
    }

    private int findLastNonEmptyCol(RecipeItem[][] matrix) {
        for (int j = matrix[0].length - 1; j >= 0; j--) {
            for (int i = 0; i < matrix.length; i++) {
                if (matrix[i][j] != null) {
                    return j;
                }
            }
        }
        return -1;
    }
    // Method to get the item at a specific row and column
    public RecipeItem getItem(int row, int col) {
        // Indices are relative to the trimmed grid, not to inventory slots.
        if (row < 0 || col < 0 || row >= rows || col >= cols) {
            throw new IndexOutOfBoundsException();
        }
        return matrix[row][col];
    }

    public void setItem(int row, int col, RecipeItem item) {
        if (row < 0 || col < 0 || row >= rows || col >= cols) {
            throw new IndexOutOfBoundsException();
        }
        matrix[row][col] = item;
    }

    public int getRows() {
        return this.rows;
    }

    public int getColumns() {
        return this.cols;
    }


    // Method to check if this InventoryMatrix matches another one
    public boolean matches(InventoryMatrix other) {
        // Differing trimmed sizes fail at once, which also keeps the loops below inside both
        // arrays.
        if (this.rows != other.rows || this.cols != other.cols) {
            return false;
        }

        for (int i = 0; i < this.rows; i++) {
            for (int j = 0; j < this.cols; j++) {
                // A null cell here accepts only an empty or air cell opposite; a filled cell
                // decides through its own RecipeItem.matches, which may receive null from the
                // other side, so the test is one-directional.
                if (this.matrix[i][j] == null) {
                    // Check if the other matrix has a non-air item in this slot
                    RecipeItem otherItem = other.matrix[i][j];
                    if (otherItem != null && otherItem.getItemStack().getType() != Material.AIR) {
                        return false;
                    }
                } else if (!this.matrix[i][j].matches(other.matrix[i][j])) {
                    return false;
                }
            }
        }
        return true;
    }

    // Method to check if this InventoryMatrix matches another one in a shapeless pattern
    public boolean matchesShapeless(InventoryMatrix other) {
        // The trimmed boxes are not compared by size, since a shapeless pattern may be laid out
        // in any arrangement. Only emptiness is checked here.
        if (this.isEmpty() != other.isEmpty()) {
            return false;
        }

        // Groups cells by RecipeItem equality: {A,A,B} and {B,A,A} both give {A=2, B=1} and match
        // regardless of position; each occupied cell counts once.
        Map<RecipeItem, Integer> thisItems = getItemCounts(this);
        Map<RecipeItem, Integer> otherItems = getItemCounts(other);

        return thisItems.equals(otherItems);
    }

    private static Map<RecipeItem, Integer> getItemCounts(InventoryMatrix inventory) {
        Map<RecipeItem, Integer> itemCounts = new HashMap<>();

        for (int i = 0; i < inventory.rows; i++) {
            for (int j = 0; j < inventory.cols; j++) {
                RecipeItem item = inventory.matrix[i][j];
                if (item != null) {
                    itemCounts.put(item, itemCounts.getOrDefault(item, 0) + 1);
                }
            }
        }

        return itemCounts;
    }

    // Method to print the InventoryMatrix elements to the console
    public void printToConsole() {
        for (int i = 0; i < rows; i++) {
            StringBuilder row = new StringBuilder();
            row.append("[ ");
            for (int j = 0; j < cols; j++) {
                if (matrix[i][j] != null) {
                    row.append(matrix[i][j].toString()).append(' ');
                } else {
                    // Empty cells print as air so every column of the row appears in the log.
                    row.append("air ").append(' ');
                }
            }
            row.append("]");
            Log.info(row.toString());
        }
    }
}
