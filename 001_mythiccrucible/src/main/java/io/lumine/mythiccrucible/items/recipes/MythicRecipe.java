/*
 * Adds craft conditions and a craft skill to the base recipe, and turns recipe config text into
 * ingredient filters and a shaped grid. The constructor reads Conditions and CraftSkills once.
 * Subclasses then call shapedRecipeFromList in one of two ways: with rows of pipe-separated
 * ingredient strings, or with rows of one-symbol keys plus a symbol map built by
 * readShapedKeyedIngredients. Every ingredient string ends up in readIngredientFrom, which tries
 * an item tag, then a Bukkit material, then a Mythic item, then a full UI filter string. On
 * failure it prints feedback to the console and throws IllegalArgumentException.
 * parseLeftoversWithDamage separately strips numeric ':n' suffixes from leftover rows.
 */
package io.lumine.mythiccrucible.items.recipes;

import com.google.common.collect.Lists;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.mechanics.MetaSkillMechanic;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.recipes.crafting.ingredients.MythicIngredient;
import io.lumine.mythiccrucible.items.recipes.crafting.ingredients.ShapedIngredient;
import io.lumine.mythiccrucible.items.recipes.crafting.recipes.ShapedRecipeMatrix;
import io.lumine.mythiccrucible.items.recipes.crafting.uifilters.VanillaUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.ProvidedUIFilter;
import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.UIFilterManager;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FFPMythicCrucible;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackCategory;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackProvider;
import io.lumine.mythiccrucible.items.recipes.crafting.util.QuickNumberRange;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Getter
public abstract class MythicRecipe extends Recipe {
    /**
     * Filled only by the constructor; stays empty when Conditions is unset or an empty list.
     */
    private final Collection<SkillCondition> craftConditions = Lists.newArrayList();

    /**
     * Stays empty unless CraftSkills lists at least one line and the skill manager returns a
     * non-null wrapped skill for them.
     */
    private Optional<SkillMechanic> craftSkill = Optional.empty();

    public MythicRecipe(ItemManager manager, RecipeItemContext recipeContext, RecipeType type, String id, MythicConfig recipeConfig) {
        super(manager, recipeContext, type, id, recipeConfig);

        if (recipeConfig.isSet("Conditions")) {
            List<String> craftConditions = recipeConfig.getStringList("Conditions");

            if (!craftConditions.isEmpty()) {
                // All condition lines are resolved in one call to the shared skill manager and
                // appended to the getter's collection.
                getCraftConditions().addAll(MythicBukkit.inst().getSkillManager().getConditions(craftConditions));
            }
        }

        if (recipeConfig.isSet("CraftSkills")) {
            List<String> craftSkills = recipeConfig.getStringList("CraftSkills");

            if (!craftSkills.isEmpty()) {
                // The skill lines are wrapped together with the file of the recipe's Mythic item,
                // and the result is tagged with the CRAFT trigger before being stored.
                MetaSkillMechanic metaSkill = MythicBukkit.inst().getSkillManager().getWrappedSkill(recipeContext.getItem().getMythicItem().getFile(), craftSkills);

                if (metaSkill != null) {
                    metaSkill.setTrigger(ItemSkillTriggers.CRAFT);
                    craftSkill = Optional.of(metaSkill);
                }
            }
        }
    }

    /**
     * Parses "line | name:dmg | name" format, extracting per-slot damage values.
     */
    @NotNull
    protected static LeftoverParseResult parseLeftoversWithDamage(@NotNull List<String> lines) {
        // Example: ["A:3 | B | C:0"] gives clean row "A | B | C" and damage {"0,0"=3}. "C:0" is
        // still stripped, but a zero is not stored. Only the last colon counts, so "m:SWORD:5"
        // becomes "m:SWORD" with damage 5.
        List<String> cleanLines = new ArrayList<>();
        HashMap<String, Integer> damage = new HashMap<>();

        int row = 0;
        for (String line : lines) {
            List<String> cleanCols = new ArrayList<>();
            int col = 0;
            for (String slot : line.split("\\|")) {
                String trimmed = slot.trim();
                int colon = trimmed.lastIndexOf(':');
                if (colon >= 0) {
                    String afterColon = trimmed.substring(colon + 1).trim();
                    try {
                        int dmg = Integer.parseInt(afterColon);
                        if (dmg != 0) {
                            // Keys are "column,row" with zero-based indices, column first, so
                            // callers must build lookups in the same order.
                            damage.put(col + "," + row, dmg);
                        }
                        // Stripping happens only after a successful parse, so a non-numeric suffix
                        // such as "mythic:item" leaves the slot text whole.
                        trimmed = trimmed.substring(0, colon).trim();
                    } catch (NumberFormatException e) {
                        // Not a damage suffix, keep as-is
                    }
                }
                cleanCols.add(trimmed);
                col++;
            }
            // Re-joining with " | " keeps the original column layout, so column indices in the
            // damage keys still line up with the clean rows.
            cleanLines.add(String.join(" | ", cleanCols));
            row++;
        }

        return new LeftoverParseResult(cleanLines, damage);
    }

    protected record LeftoverParseResult(List<String> cleanLines, HashMap<String, Integer> damage) {
    }

    @Nullable
    public ShapedRecipeMatrix shapedRecipeFromList(@NotNull Collection<String> recipe) throws IllegalArgumentException {
        return shapedRecipeFromList(recipe, null);
    }

    @Nullable
    public ShapedRecipeMatrix shapedRecipeFromList(@NotNull Collection<String> recipe, @Nullable Map<String, MythicIngredient> keyedIngredients) throws IllegalArgumentException {
        // Holds one ShapedIngredient per slot, air slots included, in row-then-column order.
        ArrayList<ShapedIngredient> poofs = new ArrayList<>();
        boolean nonAirFound = false;
        int rowNumber = 0;
        // A null or empty key map both mean plain mode, where each pipe-separated slot is parsed
        // directly as an ingredient.
        boolean usingKeyedShape = keyedIngredients != null && !keyedIngredients.isEmpty();
        for (String row : recipe) {
            int columnNumber = 0;
            if (!usingKeyedShape) {
                for (String col : row.split("\\|")) {
                    ProvidedUIFilter itemFilter = readIngredientFrom(col);
                    if (!itemFilter.isAir()) nonAirFound = true;
                    // Rows get negative y values (row 0 → y 0, row 2 → y -2), so the grid is laid
                    // out downward from the origin.
                    ShapedIngredient ingredient = new ShapedIngredient(itemFilter, columnNumber, -rowNumber);
                    poofs.add(ingredient);
                    ++columnNumber;
                }
            } else {
                // Each token must be exactly one symbol that exists in the key map. For example,
                // "A B" with keys A and B gives two slots, while the token "AB" throws.
                for (String col : splitShapedKeyedRow(row)) {
                    if (col.length() != 1) {
                        throw new IllegalArgumentException("Invalid shaped key token '" + col + "' in row '" + row + "'. Expected exactly one symbol per slot.");
                    }
                    MythicIngredient keyIngredient = keyedIngredients.get(col);
                    if (keyIngredient == null) {
                        throw new IllegalArgumentException("Missing shaped key '" + col + "' in keyed ingredients.");
                    }
                    if (hasNonAirSubstitute(keyIngredient)) {
                        nonAirFound = true;
                    }
                    // Each slot gets a clone of the keyed ingredient instead of the shared map
                    // entry, so a symbol used in several slots yields separate objects.
                    ShapedIngredient ingredient = new ShapedIngredient(keyIngredient.clone(), columnNumber, -rowNumber);
                    poofs.add(ingredient);
                    ++columnNumber;
                }
            }
            ++rowNumber;
        }
        // Returns null when every slot is air, for example a shape made only of AIR, so callers
        // must handle a null matrix.
        if (!nonAirFound) return null;
        return ShapedRecipeMatrix.unsharpen(new ShapedRecipeMatrix(getNamespacedKey().getKey(), poofs));
    }

    @NotNull
    protected Map<String, MythicIngredient> readShapedKeyedIngredients(@NotNull MythicConfig recipeConfig, @NotNull String keysPath) throws IllegalArgumentException {
        // Every child key under keysPath becomes one symbol. One bad symbol or one bad entry
        // throws for the whole recipe, because readIngredientFrom throws rather than skipping.
        Set<String> keyNames = recipeConfig.getKeys(keysPath);
        if (keyNames == null || keyNames.isEmpty()) {
            throw new IllegalArgumentException("No shaped keys were defined at '" + keysPath + "'.");
        }
        Map<String, MythicIngredient> ret = new HashMap<>();
        for (String keyName : keyNames) {
            String keySymbol = keyName == null ? "" : keyName.trim();
            // Keys are trimmed first, so " A " is accepted as "A", but "AB" or an empty key is
            // rejected.
            if (keySymbol.length() != 1) {
                throw new IllegalArgumentException("Invalid shaped key '" + keyName + "'. Keys must be a single symbol.");
            }
            String keyPath = keysPath + "." + keyName;
            ArrayList<String> encoded = readShapedKeyEntries(recipeConfig, keyPath);
            if (encoded.isEmpty()) {
                throw new IllegalArgumentException("Shaped key '" + keySymbol + "' has no ingredient entries.");
            }
            ArrayList<ProvidedUIFilter> substitutes = new ArrayList<>();
            for (String candidate : encoded) {
                if (candidate == null || candidate.trim().isEmpty()) continue;
                substitutes.add(readIngredientFrom(candidate));
            }
            if (substitutes.isEmpty()) {
                throw new IllegalArgumentException("Shaped key '" + keySymbol + "' has no valid ingredient entries.");
            }
            // The ingredient is named from the recipe's namespaced key, then "_KEY_", then the
            // symbol. Its substitutes are the parsed entries in config order.
            ret.put(keySymbol, new MythicIngredient(getNamespacedKey().getKey() + "_KEY_" + keySymbol, substitutes));
        }
        return ret;
    }

    @NotNull
    private ArrayList<String> splitShapedKeyedRow(@NotNull String row) {
        ArrayList<String> ret = new ArrayList<>();
        String trimmed = row == null ? "" : row.trim();
        if (trimmed.isEmpty()) return ret;
        if (trimmed.contains("|")) {
            for (String col : trimmed.split("\\|", -1)) {
                ret.add(col.trim());
            }
            return ret;
        }
        if (trimmed.contains(" ")) {
            for (String col : trimmed.split("\\s+")) {
                if (!col.isEmpty()) ret.add(col.trim());
            }
            return ret;
        }
        for (int i = 0; i < trimmed.length(); ++i) {
            ret.add(String.valueOf(trimmed.charAt(i)));
        }
        return ret;
    }

    @NotNull
    private ArrayList<String> readShapedKeyEntries(@NotNull MythicConfig recipeConfig, @NotNull String keyPath) {
        // Lookup order: a list at keyPath, then a single string at keyPath split on commas. For
        // example, "A: IRON_INGOT, GOLD_INGOT" yields two entries.
        ArrayList<String> ret = new ArrayList<>(recipeConfig.getStringList(keyPath));
        if (ret.isEmpty()) {
            String single = recipeConfig.getString(keyPath, null);
            if (single != null) {
                if (single.contains(",")) {
                    for (String split : single.split(",")) {
                        ret.add(split.trim());
                    }
                } else {
                    ret.add(single.trim());
                }
            }
        }
        // The Items child is consulted only when nothing was found directly at keyPath, and it is
        // read the same way, as a list first and then a comma-separated string.
        String itemsPath = keyPath + ".Items";
        if (ret.isEmpty() && recipeConfig.isSet(itemsPath)) {
            ret.addAll(recipeConfig.getStringList(itemsPath));
            if (ret.isEmpty()) {
                String singleItem = recipeConfig.getString(itemsPath, null);
                if (singleItem != null) {
                    if (singleItem.contains(",")) {
                        for (String split : singleItem.split(",")) {
                            ret.add(split.trim());
                        }
                    } else {
                        ret.add(singleItem.trim());
                    }
                }
            }
        }
        // Blank entries are dropped, so the caller's emptiness check reflects only usable entries.
        ret.removeIf(entry -> entry == null || entry.trim().isEmpty());
        return ret;
    }

    /**
     * Returns true if at least one substitute is not air, so a key mapped only to AIR does not
     * count as a real ingredient in shapedRecipeFromList.
     */
    private boolean hasNonAirSubstitute(@NotNull MythicIngredient ingredient) {
        for (ProvidedUIFilter substitute : ingredient.getSubstitutes()) {
            if (!substitute.isAir()) return true;
        }
        return false;
    }

    /**
     * Reads an ingredient from a formatted string
     * @param name the string of a found ingredient
     * @return a valid ProvidedUIFilter
     * @throws IllegalArgumentException when an invalid ingredient is input
     */
    @NotNull
    public ProvidedUIFilter readIngredientFrom(@NotNull String name) throws IllegalArgumentException {
        name = name.trim(); // name is a bit misleading; this is usually not literally the name, but the name and uifilter contexts, separated by a space
        String fullInput = name;
        FriendlyFeedbackProvider ffp = new FriendlyFeedbackProvider(FFPMythicCrucible.get());

        // default amount range
        String amount = "1..";

        // Only the first two space-separated tokens are used here. For example, "DIAMOND 2..4"
        // gives name DIAMOND and amount "2..4". Any extra tokens only reach the final UI filter
        // fallback, which receives fullInput.
        String[] split = name.split(" ");
        name = split[0];
        if (split.length > 1) {
            // if there is a second string, it is a quantity
            amount = split[1];
        }

        // The tag lookup passes the whole name, including the leading '#', to the "t" filter.
        if (name.startsWith("#")) {
            // tag
            ProvidedUIFilter asTag = UIFilterManager.getUIFilter("t", name, amount, ffp);

            if (asTag != null) {
                if (asTag.isValid(ffp)) {
                    return asTag;
                } else {
                    ffp.sendTo(FriendlyFeedbackCategory.ERROR, MythicCrucible.inst().getServer().getConsoleSender());
                    throw new IllegalArgumentException("Bad ItemTag Ingredient: " + name);
                }
            } else {
                ffp.sendTo(FriendlyFeedbackCategory.ERROR, MythicCrucible.inst().getServer().getConsoleSender());
                throw new IllegalArgumentException("Invalid ItemTag Ingredient: " + name);
            }
        } else {
            // bukkit might have this material
            Material asMaterial = null;
            try {
                // The name is uppercased and hyphens become underscores, so "oak-planks" maps to
                // OAK_PLANKS. An unknown name leaves asMaterial null and falls through to the
                // Mythic item lookup.
                asMaterial = Material.valueOf(name.toUpperCase().replace(" ", "_").replace("-", "_"));
            } catch (IllegalArgumentException ignored) {
                // do nothing, this just means we don't have a compatible Bukkit Material
            }

            if (asMaterial != null) {
                /// Bukkit Vanilla Item
                if (asMaterial.isAir()) {
                    // Air ignores the amount token: it is built with amount 0 and a range whose
                    // bounds are both null.
                    ProvidedUIFilter result = new ProvidedUIFilter(VanillaUIFilter.get(), "AIR", 0);
                    result.setAmountRange(new QuickNumberRange(null, null));
                    return result;
                } else if (asMaterial.isItem()) {
                    ProvidedUIFilter poof = UIFilterManager.getUIFilter("v", asMaterial.toString(), amount, ffp);
                    if (poof != null) {
                        if (poof.isValid(ffp)) {
                            return poof;
                        } else {
                            ffp.sendTo(FriendlyFeedbackCategory.ERROR, MythicCrucible.inst().getServer().getConsoleSender());
                            throw new IllegalArgumentException("Bad Vanilla Ingredient: " + name);
                        }
                    } else {
                        ffp.sendTo(FriendlyFeedbackCategory.ERROR, MythicCrucible.inst().getServer().getConsoleSender());
                        throw new IllegalArgumentException("Invalid Vanilla Ingredient: " + name);
                    }
                } else {
                    // A material that exists but is not an item throws here without sending
                    // feedback to the console.
                    throw new IllegalArgumentException("Invalid Ingredient $u" + name + "$b ($fNot an Item$b).");
                }
            } else {
                // might be a mythic item
                Optional<MythicItem> maybeItem = MythicBukkit.inst().getItemManager().getItem(name);

                if (maybeItem.isPresent()) {
                    ProvidedUIFilter poof = UIFilterManager.getUIFilter("m", name, amount, ffp);
                    if (poof != null) {
                        if (poof.isValid(ffp)) {
                            return poof;
                        } else {
                            ffp.sendTo(FriendlyFeedbackCategory.ERROR, MythicCrucible.inst().getServer().getConsoleSender());
                            throw new IllegalArgumentException("Bad Mythic Ingredient: " + name);
                        }
                    } else {
                        ffp.sendTo(FriendlyFeedbackCategory.ERROR, MythicCrucible.inst().getServer().getConsoleSender());
                        throw new IllegalArgumentException("Invalid Mythic Ingredient: " + name);
                    }
                } else {
                    // without a space there is no UI filter context to try
                    if (!fullInput.contains(" ")) {
                        ffp.log(FriendlyFeedbackCategory.ERROR, "Invalid Ingredient in recipe '$u{0}$b'. ", fullInput);
                        ffp.sendTo(FriendlyFeedbackCategory.ERROR, MythicCrucible.inst().getServer().getConsoleSender());
                        throw new IllegalArgumentException("Invalid Ingredient: " + fullInput);
                    } else {
                        // full UI filter string
                        ProvidedUIFilter poof = UIFilterManager.getUIFilter(fullInput, ffp);
                        if (poof != null) {
                            if (poof.isValid(ffp)) {
                                return poof;
                            } else {
                                ffp.sendTo(FriendlyFeedbackCategory.ERROR, MythicCrucible.inst().getServer().getConsoleSender());
                                throw new IllegalArgumentException("Bad Ingredient: " + fullInput);
                            }
                        } else {
                            ffp.sendTo(FriendlyFeedbackCategory.ERROR, MythicCrucible.inst().getServer().getConsoleSender());
                            throw new IllegalArgumentException("Unknown Ingredient: " + fullInput);
                        }
                    }
                }
            }
        }
    }

}
