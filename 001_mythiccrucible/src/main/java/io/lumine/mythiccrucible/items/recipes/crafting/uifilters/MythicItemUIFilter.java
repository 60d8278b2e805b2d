/*
 * Links ingredient strings with identifier "m" to items in the host's item registry. Matching
 * reads the custom type name from a stack and compares it, ignoring case, with the trimmed
 * argument. Validation and item building instead look the trimmed argument up in the registry, and
 * a failed lookup logs an error to the feedback provider. The display stack falls back to a
 * barrier when no item can be built, and the description runs validation again without feedback.
 */
package io.lumine.mythiccrucible.items.recipes.crafting.uifilters;

import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.items.MythicItem;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackCategory;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackProvider;
import io.lumine.mythiccrucible.items.recipes.crafting.util.SilentNumbers;

import java.util.ArrayList;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter "m": the argument is the internal name of an item in the host's item registry; a stack
 * fits when the host reads that name from it.
 */
public class MythicItemUIFilter implements UIFilter {
    /**
     * One shared instance, handed out by get.
     */
    private static final MythicItemUIFilter INSTANCE = new MythicItemUIFilter();

    @NotNull
    public static MythicItemUIFilter get() {
        return INSTANCE;
    }

    @NotNull
    private Optional<MythicItem> find(@NotNull String argument) {
        // Trimmed, so an argument padded with spaces finds the same item as the bare name.
        return MythicBukkit.inst().getItemManager().getItem(argument.trim());
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "m";
    }

    @Override
    public boolean matches(@NotNull ItemStack item, @NotNull String argument, @Nullable FriendlyFeedbackProvider ffp) {
        // Null, air or zero-amount stacks are turned away, with a logged failure, before the
        // registry is asked.
        if (cancelMatch(item, ffp)) return false;
        // Null for a stack the host does not know as a custom item.
        String type = MythicBukkit.inst().getItemManager().getMythicTypeFromItem(item);
        // Case is ignored, so a stack of type "ExampleItem" matches the argument " exampleitem ".
        if (type != null && type.equalsIgnoreCase(argument.trim())) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.SUCCESS, "Item '$u{0}$b' matched '$s{1}$b'. ", type, argument);
            return true;
        }
        // With no custom type the message shows the plain material instead, such as "DIAMOND".
        FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.FAILURE, "Item '$u{0}$b' is not '$f{1}$b'. ", type == null ? item.getType().toString() : type, argument);
        return false;
    }

    @Override
    public boolean isValid(@NotNull String argument, @Nullable FriendlyFeedbackProvider ffp) {
        if (find(argument).isEmpty()) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.ERROR, "There exists no item called '$r{0}$b'. ", argument);
            return false;
        }
        return true;
    }

    @Override
    @NotNull
    public ArrayList<String> tabCompleteArgument(@NotNull String current) {
        ArrayList<String> ret = new ArrayList<>();
        for (MythicItem item : MythicBukkit.inst().getItemManager().getItems()) {
            ret.add(item.getInternalName());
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
        Optional<MythicItem> item = find(argument);
        if (item.isEmpty()) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.ERROR, "There exists no item called '$r{0}$b'. ", argument);
            return null;
        }
        // Built with one item; ProvidedUIFilter.getItemStack then sets the amount the craft makes.
        return BukkitAdapter.adapt(item.get().generateItemStack(1));
    }

    @Override
    @NotNull
    public ItemStack getDisplayStack(@NotNull String argument, @Nullable FriendlyFeedbackProvider ffp) {
        ItemStack stack = getItemStack(argument, ffp);
        // A barrier stands in when the name is unknown, keeping the non-null display contract.
        return stack != null ? stack : new ItemStack(Material.BARRIER, 1);
    }

    @Override
    @NotNull
    public ArrayList<String> getDescription(@NotNull String argument) {
        // Null feedback, so building a description logs nothing.
        if (!isValid(argument, null)) {
            return SilentNumbers.toArrayList("Item '$r" + argument + "$b' is $finvalid$b. ");
        }
        return SilentNumbers.toArrayList("This item must be the custom item '$r" + argument + "$b'. ");
    }

    @Override
    @NotNull
    public String getSourcePlugin() {
        return MythicBukkit.inst().getName();
    }

    @Override
    @NotNull
    public String getFilterName() {
        return "Item";
    }

    @Override
    @NotNull
    public String exampleArgument() {
        return "ExampleItem";
    }
}
