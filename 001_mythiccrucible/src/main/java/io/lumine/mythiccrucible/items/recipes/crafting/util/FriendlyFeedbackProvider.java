package io.lumine.mythiccrucible.items.recipes.crafting.util;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects feedback messages by category while an ingredient or item is checked, so that the
 * caller can show them (to the console or a player) only when something went wrong.
 */
public class FriendlyFeedbackProvider {
    private final FFPMythicCrucible palette;
    private final Map<FriendlyFeedbackCategory, List<String>> messages = new EnumMap<>(FriendlyFeedbackCategory.class);

    public FriendlyFeedbackProvider(@NotNull FFPMythicCrucible palette) {
        this.palette = palette;
    }

    /**
     * Records a message; "{0}", "{1}"... are replaced by the arguments.
     */
    public void log(@NotNull FriendlyFeedbackCategory category, @NotNull String message, String... args) {
        String text = message;
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        messages.computeIfAbsent(category, c -> new ArrayList<>()).add(text);
    }

    /**
     * Logs into the provider when there is one; callers pass null when nobody listens.
     */
    public static void log(@Nullable FriendlyFeedbackProvider ffp, @NotNull FriendlyFeedbackCategory category, @NotNull String message, String... args) {
        if (ffp != null) ffp.log(category, message, args);
    }

    /**
     * Sends every message of the category, coloured by the palette, and forgets them.
     */
    public void sendTo(@NotNull FriendlyFeedbackCategory category, @NotNull CommandSender sender) {
        List<String> list = messages.remove(category);
        if (list == null) return;
        for (String message : list) {
            sender.sendMessage(palette.prefix(category) + palette.format(message));
        }
    }
}
