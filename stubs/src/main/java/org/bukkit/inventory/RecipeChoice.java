// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.Material;

/** What a recipe slot accepts. */
public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {

    /** A stack that shows the choice. */
    ItemStack getItemStack();

    RecipeChoice clone();

    @Override
    boolean test(ItemStack item);

    /** Accepts any stack of one of the materials. */
    class MaterialChoice implements RecipeChoice {
        private List<Material> choices;

        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            for (Material m : choices) {
                if (m == null || m.isAir()) throw new IllegalArgumentException("Cannot have empty/air choice");
            }
            this.choices = new ArrayList<>(choices);
        }

        /**
         * With more than one material, Bukkit also sets the stack's durability to Short.MAX_VALUE,
         * but this stub always returns a plain stack of the first material.
         */
        public ItemStack getItemStack() { return new ItemStack(choices.get(0), 1); }

        /**
         * A null stack gives false here and in ExactChoice, but Bukkit's test calls methods on the
         * stack and throws NullPointerException.
         */
        public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }

        public MaterialChoice clone() {
            try {
                MaterialChoice copy = (MaterialChoice) super.clone();
                copy.choices = new ArrayList<>(choices);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object o) { return o instanceof MaterialChoice m && m.choices.equals(choices); }

        @Override
        public int hashCode() { return choices.hashCode(); }

        @Override
        public String toString() { return "MaterialChoice" + choices; }
    }

    /** Accepts stacks similar (same material and meta) to one of the given stacks. */
    class ExactChoice implements RecipeChoice {
        private List<ItemStack> choices;

        public ExactChoice(ItemStack... stacks) {
            this(Arrays.asList(stacks));
        }

        public ExactChoice(List<ItemStack> stacks) {
            if (stacks.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = new ArrayList<>();
            for (ItemStack s : stacks) {
                if (s == null || s.getType().isAir()) throw new IllegalArgumentException("Cannot have empty/air choice");
                choices.add(s.clone());
            }
        }

        public ItemStack getItemStack() { return choices.get(0).clone(); }

        public boolean test(ItemStack item) {
            if (item == null) return false;
            for (ItemStack s : choices) if (s.isSimilar(item)) return true;
            return false;
        }

        public ExactChoice clone() {
            return new ExactChoice(choices);
        }

        @Override
        public boolean equals(Object o) { return o instanceof ExactChoice e && e.choices.equals(choices); }

        @Override
        public int hashCode() { return choices.hashCode(); }

        @Override
        public String toString() { return "ExactChoice" + choices; }
    }
}
