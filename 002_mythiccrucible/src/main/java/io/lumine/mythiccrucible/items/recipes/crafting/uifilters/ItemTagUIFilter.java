/*
 * Matches items against Bukkit item tags written as "stone", "#stone" or "namespace:key". readTag
 * normalizes the argument and looks the tag up, and the validation, matching, display and
 * description methods all go through it, reporting outcomes to an optional feedback provider. The
 * static reg flag starts true, so isValid accepts any argument until register() creates the shared
 * instance, hands it to UIFilterManager and clears the flag. get() returns that instance and is
 * null before register() runs. hashed rewrites an argument into "#namespace:key" form for
 * messages.
 */
package io.lumine.mythiccrucible.items.recipes.crafting.uifilters;

import io.lumine.mythic.bukkit.utils.items.ItemFactory;
import io.lumine.mythiccrucible.items.recipes.crafting.uimanager.UIFilterManager;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackCategory;
import io.lumine.mythiccrucible.items.recipes.crafting.util.FriendlyFeedbackProvider;
import io.lumine.mythiccrucible.items.recipes.crafting.util.SilentNumbers;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemTagUIFilter implements UIFilter {
    @SuppressWarnings("deprecation")
    @Nullable
    public Tag<Material> readTag(@Nullable String tag) {
        if (tag == null) {
            return null;
        }
        // Strips a leading "#" and adds the "minecraft:" namespace to bare keys, so "#stone" and
        // "stone" both become "minecraft:stone".
        if (tag.startsWith("#")) {
            tag = tag.substring(1);
        }
        if (!tag.contains(":")) {
            tag = "minecraft:" + tag;
        }
        // fromString yields null for text that doesn't form a valid key, which ends the lookup
        // before Bukkit is queried.
        NamespacedKey tagKey = NamespacedKey.fromString(tag);
        if (tagKey == null) {
            return null;
        }

        // Unknown tags in the "items" registry come back as null, which callers treat as invalid.
        return Bukkit.getTag("items", tagKey, Material.class);
    }


    @Override
    @NotNull
    public String getIdentifier() {
        return "t";
    }

    @SuppressWarnings({"unchecked", "UnstableApiUsage"})
    @Override
    public boolean matches(@NotNull ItemStack item, @NotNull String argument, @Nullable FriendlyFeedbackProvider ffp) {
        // Validation runs first, then cancelMatch may veto the item. The tag is then looked up
        // again, since isValid skips the lookup while reg is still true.
        if (!isValid(argument, ffp)) {
            return false;
        }
        if (cancelMatch(item, ffp)) {
            return false;
        }

        Tag<Material> rt = readTag(argument);
        if (rt == null) {
            return false;
        }

        // Membership depends only on the item's Material; other item data is ignored.
        if (rt.isTagged(item.getType())) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.SUCCESS, "Item '$u{1}$b' matched Item Tag '$s{0}$b'. ", hashed(argument), item.getType().toString());
            return true;
        } else {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.FAILURE, "Item '$u{1}$b' did not have Item Tag '$f{0}$b'. ", hashed(argument), item.getType().toString());
            return false;
        }
    }

    @Override
    public boolean isValid(@NotNull String argument, @Nullable FriendlyFeedbackProvider ffp) {
        if (reg) {
            return true;
        }
        // Once registered, any argument readTag can't resolve is reported as an error and
        // rejected.
        if (readTag(argument) == null) {
            FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.ERROR, "There exists no Item Tag called '$r{0}$b'. ", hashed(argument));
            return false;
        }
        FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.SUCCESS, "Item Tag '$r{0}$b' found, $svalidated$b. ", hashed(argument));
        return true;
    }

    @Override
    @NotNull
    public ArrayList<String> tabCompleteArgument(@NotNull String current) {
        ArrayList<String> ret = new ArrayList<>();
        // Whether the typed text starts with "#" decides if suggestions carry "#", so they still
        // prefix-match what the user typed before smartFilter narrows the list.
        boolean hash = current.startsWith("#");

        @SuppressWarnings("unchecked")
        Iterable<Tag<Material>> iter = Bukkit.getTags("items", Material.class);
        for (Tag<Material> t : iter) {
            if (hash) {
                ret.add("#" + t.getKey().asString());
            } else {
                ret.add(t.getKey().asString());
            }
        }
        return SilentNumbers.smartFilter(ret, current, true);
    }

    @Override
    public boolean fullyDefinesItem() {
        return false;
    }

    @Override
    @Nullable
    public ItemStack getItemStack(@NotNull String argument, @Nullable FriendlyFeedbackProvider ffp) {
        FriendlyFeedbackProvider.log(ffp, FriendlyFeedbackCategory.ERROR, "Item Tag UIFilter $fcannot generate an item. ");
        return null;
    }

    @Override
    @NotNull
    public ItemStack getDisplayStack(@NotNull String argument, @Nullable FriendlyFeedbackProvider ffp) {
        if (!isValid(argument, ffp)) {
            // Invalid arguments show a barrier named with the normalized tag; valid ones show a
            // golden apple whose lore is the description.
            return ItemFactory.of(Material.BARRIER).name("§cInvalid Item Tag §e" + hashed(argument)).build();
        }
        return ItemFactory.of(Material.GOLDEN_APPLE).name("§3Item Tag Item").lore(getDescription(argument)).build();
    }

    @Override
    @NotNull
    public ArrayList<String> getDescription(@NotNull String argument) {
        // Passes a null provider, so building the description logs nothing.
        if (!isValid(argument, null)) {
            return SilentNumbers.toArrayList(new String[]{"Item tag '$r" + hashed(argument) + "$b' is $finvalid$b. "});
        }
        return SilentNumbers.toArrayList(new String[]{"This item must have the item tag '$r" + hashed(argument) + "$b'. "});
    }

    @NotNull
    public String hashed(@NotNull String tag) {
        // Traced: "stone" and "#stone" give "#minecraft:stone", "ns:key" gives "#ns:key", and
        // "#ns:key" is returned unchanged.
        if (!tag.contains(":")) {
            if (tag.startsWith("#")) {
                tag = tag.substring(1);
            }
            tag = "minecraft:" + tag;
        }
        if (tag.startsWith("#")) {
            return tag;
        } else {
            return "#" + tag;
        }
    }

    @Override
    @NotNull
    public String getSourcePlugin() {
        return "MythicLib";
    }

    @Override
    @NotNull
    public String getFilterName() {
        return "ItemTag";
    }

    @Override
    @NotNull
    public String exampleArgument() {
        return "stone";
    }

    /**
     * True until register() runs, and while true isValid returns true without looking the tag up.
     */
    private static boolean reg = true;
    static ItemTagUIFilter global;

    /**
     * Replaces any earlier shared instance and registers the new one before validation is switched
     * on.
     */
    public static void register() {
        global = new ItemTagUIFilter();
        UIFilterManager.registerUIFilter(global);
        reg = false;
    }

    @NotNull
    public static ItemTagUIFilter get() {
        return global;
    }
}
