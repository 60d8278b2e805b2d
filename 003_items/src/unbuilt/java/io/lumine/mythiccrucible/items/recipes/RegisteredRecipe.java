/*
 * Wraps a recipe as a Terminable whose close terminates the wrapped recipe, removing it from the
 * server.
 */
package io.lumine.mythiccrucible.items.recipes;

import io.lumine.mythic.bukkit.utils.terminable.Terminable;

public class RegisteredRecipe implements Terminable {
    private final Recipe recipe;

    public RegisteredRecipe(Recipe recipe) {
        this.recipe = recipe;
    }

    @Override
    public void close() throws Exception {
        this.recipe.terminate();
    }
}
