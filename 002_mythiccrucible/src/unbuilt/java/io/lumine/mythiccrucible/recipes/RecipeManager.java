/*
 * Keeps the MythicCrucible core for recipe handling and exposes calls for registering a MythicItem
 * as a recipe and for unregistering recipes; registerRecipe returns true.
 */
package io.lumine.mythiccrucible.recipes;

import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.xikage.mythicmobs.items.MythicItem;

public class RecipeManager {
    private final MythicCrucible core;

    public RecipeManager(MythicCrucible core) {
        this.core = core;
    }

    public void unregisterAll() {
    }

    public boolean registerRecipe(MythicItem item) {
        return true;
    }
}
