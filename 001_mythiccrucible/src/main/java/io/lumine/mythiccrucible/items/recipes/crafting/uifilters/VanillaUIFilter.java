/*
 * Links ingredient strings with identifier "v" to server materials. Every method goes through
 * readMaterial, which normalises the argument before Material.matchMaterial, so "diamond-sword"
 * and "Diamond Sword" name the same material. matches checks, in order, that the argument names a
 * material, that the stack is not empty, that the types agree, and that the host reads no custom
 * type from the stack; the first failing step logs its reason and ends the check. Building refuses
 * air, and the display stack falls back to a barrier.
 */
package io.lumine.mythiccrucible.items.recipes.crafting.uifilters;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackCategory;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackProvider;
import io.lumine.mythiccrucible.items.recipes.crafting.util.SilentNumbers;

import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter "v": the argument is a material name. A host item is never taken for its plain material,
 * so a custom item made of paper is no "v PAPER".
 */
public class VanillaUIFilter implements UIFilter {
    private static final VanillaUIFilter INSTANCE = new VanillaUIFilter();

    @NotNull
    public static VanillaUIFilter get() {
        return INSTANCE;
    }

    @Nullable
    public Material readMaterial(@NotNull String argument) {
        // "light blue wool" becomes "LIGHT_BLUE_WOOL" here; an unknown name gives null, which
        // isValid turns into a logged error.
        return Material.matchMaterial(argument.trim().toUpperCase().replace(" ", "_").replace("-", "_"));
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "v";
    }

    @Override
    public boolean matches(@NotNull ItemStack item, @NotNull String argument, @Nullable FriendlyFeedbackProvider ffp) {
        // Validity comes first, so an unknown material fails with an error even when the slot is
        // empty.
        if (!isValid(argument, ffp)) return false;
        if (cancelMatch(item, ffp)) return false;
        Material material = readMaterial(argument);
        // material is non-null here because isValid passed just above.
        if (item.getType() != material) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.FAILURE, "Item '$u{0}$b' is not '$f{1}$b'. ", item.getType().toString(), String.valueOf(material));
            return false;
        }
        // A custom item built on the same material is refused, so "v PAPER" does not take a custom
        // paper item.
        String hostType = MythicBukkit.inst().getItemManager().getMythicTypeFromItem(item);
        if (hostType != null) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.FAILURE, "Item '$u{0}$b' is a custom item, not plain '$f{1}$b'. ", hostType, String.valueOf(material));
            return false;
        }
        // Both placeholders use argument 0, the stack's own material.
        FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.SUCCESS, "Item '$u{0}$b' matched '$s{0}$b'. ", item.getType().toString());
        return true;
    }

    @Override
    public boolean isValid(@NotNull String argument, @Nullable FriendlyFeedbackProvider ffp) {
        if (readMaterial(argument) == null) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.ERROR, "There exists no material called '$r{0}$b'. ", argument);
            return false;
        }
        return true;
    }

    @Override
    @NotNull
    public ArrayList<String> tabCompleteArgument(@NotNull String current) {
        ArrayList<String> ret = new ArrayList<>();
        // Only materials that exist as items are offered, so blocks that cannot be held are left
        // out.
        for (Material m : Material.values()) {
            if (m.isItem()) ret.add(m.name());
        }
        return SilentNumbers.smartFilter(ret, current, true);
    }

    @Override
    public boolean fullyDefinesItem() {
        return true;
    }

    @Override
    @Nullable
    public ItemStack getItemStack(@NotNull String argument, @Nullable FriendlyFeedbackProvider ffp) {
        if (!isValid(argument, ffp)) return null;
        Material material = readMaterial(argument);
        // Air makes no item, so "v AIR" yields null here, as ProvidedUIFilter.getItemStack also
        // does for air.
        if (material.isAir()) return null;
        return new ItemStack(material, 1);
    }

    @Override
    @NotNull
    public ItemStack getDisplayStack(@NotNull String argument, @Nullable FriendlyFeedbackProvider ffp) {
        ItemStack stack = getItemStack(argument, ffp);
        return stack != null ? stack : new ItemStack(Material.BARRIER, 1);
    }

    @Override
    @NotNull
    public ArrayList<String> getDescription(@NotNull String argument) {
        if (!isValid(argument, null)) {
            return SilentNumbers.toArrayList("Material '$r" + argument + "$b' is $finvalid$b. ");
        }
        // Shows the normalised name, so the argument "diamond" is described as DIAMOND.
        return SilentNumbers.toArrayList("This item must be plain '$r" + readMaterial(argument) + "$b'. ");
    }

    @Override
    @NotNull
    public String getSourcePlugin() {
        return "Server";
    }

    @Override
    @NotNull
    public String getFilterName() {
        return "Vanilla";
    }

    @Override
    @NotNull
    public String exampleArgument() {
        return "DIAMOND";
    }
}
