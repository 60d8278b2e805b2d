package io.lumine.mythiccrucible.items.recipes.crafting.util;

import org.jetbrains.annotations.NotNull;

/**
 * Colour palette of the recipe feedback. Messages carry "$" codes that this turns into chat
 * colours: $b base text, $u user input, $r a reference (item, tag), $f failure, $s success.
 */
public class FFPMythicCrucible {
    private static final FFPMythicCrucible INSTANCE = new FFPMythicCrucible();

    @NotNull
    public static FFPMythicCrucible get() {
        return INSTANCE;
    }

    @NotNull
    public String prefix(@NotNull FriendlyFeedbackCategory category) {
        return switch (category) {
            case ERROR -> "§c[Recipes] §7";
            case FAILURE -> "§6[Recipes] §7";
            case SUCCESS -> "§a[Recipes] §7";
        };
    }

    @NotNull
    public String format(@NotNull String message) {
        return message.replace("$b", "§7")
                .replace("$u", "§e")
                .replace("$r", "§3")
                .replace("$f", "§c")
                .replace("$s", "§a");
    }
}
