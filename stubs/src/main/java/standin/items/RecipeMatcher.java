// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/** Matches a crafting grid against the shaped and shapeless recipes the server knows. */
public final class RecipeMatcher {

    private RecipeMatcher() {
    }

    /** The first registered crafting recipe the grid (row by row, {@code width} wide) makes; null if none. */
    public static Recipe find(ItemStack[] matrix, int width) {
        if (Bukkit.getServer() == null) return null;
        Iterator<Recipe> it = Bukkit.getServer().recipeIterator();
        while (it.hasNext()) {
            Recipe recipe = it.next();
            if (matches(recipe, matrix, width)) return recipe;
        }
        return null;
    }

    /**
     * Only shaped and shapeless recipes can match here, so any other recipe the server iterator
     * yields never matches and the grid gets no recipe from it. This differs from the real server,
     * which also crafts its special recipes, such as firework rockets or armor dyeing, that Bukkit
     * exposes as ComplexRecipe rather than as ShapedRecipe or ShapelessRecipe.
     */
    public static boolean matches(Recipe recipe, ItemStack[] matrix, int width) {
        if (recipe instanceof ShapedRecipe shaped) return matchesShaped(shaped, matrix, width);
        if (recipe instanceof ShapelessRecipe shapeless) return matchesShapeless(shapeless, matrix);
        return false;
    }

    private static boolean empty(ItemStack s) { return s == null || s.isEmpty(); }

    private static boolean matchesShaped(ShapedRecipe recipe, ItemStack[] matrix, int width) {
        int height = matrix.length / width;
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int i = 0; i < matrix.length; i++) {
            if (empty(matrix[i])) continue;
            int x = i % width, y = i / width;
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        if (maxX < 0) return false;
        String[] shape = trim(recipe.getShape());
        if (shape.length == 0 || shape.length != maxY - minY + 1 || shape[0].length() != maxX - minX + 1) return false;
        Map<Character, RecipeChoice> choices = recipe.getChoiceMap();
        return fits(shape, choices, matrix, width, minX, minY, false) || fits(shape, choices, matrix, width, minX, minY, true);
    }

    private static boolean fits(String[] shape, Map<Character, RecipeChoice> choices, ItemStack[] matrix, int width,
                                int minX, int minY, boolean mirrored) {
        int w = shape[0].length();
        for (int y = 0; y < shape.length; y++) {
            for (int x = 0; x < w; x++) {
                char c = shape[y].charAt(mirrored ? w - 1 - x : x);
                RecipeChoice choice = c == ' ' ? null : choices.get(c);
                ItemStack cell = matrix[(minY + y) * width + minX + x];
                if (choice == null ? !empty(cell) : empty(cell) || !choice.test(cell)) return false;
            }
        }
        return true;
    }

    /** Drops blank rows and columns around the shape. */
    private static String[] trim(String[] shape) {
        List<String> rows = new ArrayList<>();
        for (String r : shape) if (!r.isBlank() || !rows.isEmpty()) rows.add(r);
        while (!rows.isEmpty() && rows.get(rows.size() - 1).isBlank()) rows.remove(rows.size() - 1);
        if (rows.isEmpty()) return new String[0];
        int left = Integer.MAX_VALUE, right = -1;
        for (String r : rows) {
            for (int i = 0; i < r.length(); i++) {
                if (r.charAt(i) != ' ') { left = Math.min(left, i); right = Math.max(right, i); }
            }
        }
        String[] out = new String[rows.size()];
        for (int i = 0; i < out.length; i++) {
            String r = rows.get(i);
            StringBuilder sb = new StringBuilder();
            for (int x = left; x <= right; x++) sb.append(x < r.length() ? r.charAt(x) : ' ');
            out[i] = sb.toString();
        }
        return out;
    }

    private static boolean matchesShapeless(ShapelessRecipe recipe, ItemStack[] matrix) {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack s : matrix) if (!empty(s)) items.add(s);
        List<RecipeChoice> choices = recipe.getChoiceList();
        if (items.size() != choices.size() || items.isEmpty()) return false;
        return assign(choices, items, 0, new boolean[items.size()]);
    }

    // each choice takes a distinct item (small backtracking search, at most nine each)
    private static boolean assign(List<RecipeChoice> choices, List<ItemStack> items, int index, boolean[] used) {
        if (index == choices.size()) return true;
        for (int i = 0; i < items.size(); i++) {
            if (!used[i] && choices.get(index).test(items.get(i))) {
                used[i] = true;
                if (assign(choices, items, index + 1, used)) return true;
                used[i] = false;
            }
        }
        return false;
    }
}
