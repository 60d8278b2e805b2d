/*
 * Resolves the item.data.<key> placeholder to a text value stored under that key in a Crucible
 * item's data, then applies optional formatting read from the placeholder's line config. The
 * constructor reads the case, pretty, wrap and wrap-prefix options once. Each resolution then
 * finds the Crucible item, evaluates the wildcard key and looks up the stored value. The result
 * goes through case conversion, then pretty or capitalize, then wrapping, in that order, so a
 * later step works on the output of an earlier one.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.segments.SegmentSource;
import io.lumine.mythic.core.skills.placeholders.segments.types.ResolvedPlaceholderSegment;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.StringPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@MythicPlaceholder(
        placeholder = "item.data.*"
)
public class ItemDataPlaceholder extends GenericPlaceholder<String> implements StringPlaceholder {

    /**
     * Evaluated per call from the first wildcard segment, so in item.data.rarity the key is
     * "rarity"; the segment may itself hold placeholders.
     */
    private final ResolvedPlaceholderSegment<PlaceholderString> dataKey
            = getPlaceholderString(0, SegmentSource.WILDCARD_ARGS);

    private final boolean capitalization;
    private final boolean pretty;
    private final boolean lowerCase;
    private final boolean upperCase;
    /**
     * Maximum visible characters per wrapped line; the config default of -1, and any value of 0 or
     * below, turns wrapping off.
     */
    private final Integer wrap;
    /**
     * Text put before every wrapped line, including the first; it is a placeholder string, so it
     * is evaluated against the same context as the value.
     */
    private final PlaceholderString wrapLineColor;

    public ItemDataPlaceholder(@NotNull GenericPlaceholderArguments arguments) {
        super(arguments);
        // A missing config is replaced by an empty one, so every option below falls back to its
        // default instead of failing.
        MythicLineConfig config = arguments.config != null ? arguments.config : MythicLineConfigImpl.of("");

        lowerCase = config.getBoolean(new String[]{"lowercase", "lower", "lc"}, false);
        upperCase = config.getBoolean(new String[]{"uppercase", "upper", "uc"}, false);
        capitalization = config.getBoolean(new String[]{"capitalize", "caps", "cap"}, false);
        pretty = config.getBoolean(new String[]{"pretty", "p"}, false);
        wrap = config.getInteger(new String[]{"wrap", "w"}, -1);

        wrapLineColor = config.getPlaceholderString(new String[]{"wrapLineColor", "wrapColor", "wlc", "wlp", "wrapPrefix", "wrapLinePrefix"}, "");
    }

    @Override
    public @Nullable String applyWithMetaKeywords(PlaceholderContext placeholderContext) {
        // Null results here and below mean the item, key or value could not be found, which
        // differs from an empty string.
        var item = getCrucibleItem(placeholderContext);
        if (item == null) return null;

        var dataKey = this.dataKey.getOrDefault(placeholderContext, PlaceholderString::get, null);
        if (dataKey == null) return null;

        var maybeData = item.getItemData().get(dataKey);
        // A key that is absent and a key present with an empty Optional both yield null.
        if (maybeData == null || maybeData.isEmpty()) return null;

        var text = maybeData.orElse(PlaceholderString.of("")).get(placeholderContext);

        // Lower case wins if both case flags are set. Capitalize runs afterwards and lowercases
        // all but each word's first letter, so uppercase plus cap turns "fire bolt" into "FIRE
        // BOLT" and then "Fire Bolt".
        if (lowerCase) text = text.toLowerCase();
        else if (upperCase) text = text.toUpperCase();

        if (pretty) text = prettify(text);
        else if (capitalization) text = capitalize(text);
        if (wrap > 0) {
            text = wrap(text, wrap, wrapLineColor.get(placeholderContext));
        }
        return text;

    }

    /**
     * Chooses the Crucible item by precedence: with no meta it looks up the context's item stack;
     * with meta it prefers the "mythic-type" metadata value as an item id, and only then falls
     * back to the stack.
     */
    private CrucibleItem getCrucibleItem(PlaceholderContext context) {
        var item = context.getItemStack().orElse(null);

        if (context.meta() == null) {
            return MythicCrucible.inst().getItemManager().getItem(item).orElse(null);
        }
        Optional<Object> metaItemId = context.meta().getMetadata("mythic-type");
        if (metaItemId.isPresent()) {
            return MythicCrucible.inst().getItemManager().getItem((String) metaItemId.get()).orElse(null);
        }

        // Reached only when meta exists but carries no "mythic-type" entry.
        if (item == null) return null;
        return MythicCrucible.inst().getItemManager().getItem(item).orElse(null);
    }

    private static String wrap(String text, int wrapLength, String wrapLineColor) {
        var lines = wrapToCollection(text, wrapLength, wrapLineColor);
        return getSingleLine(lines);
    }

    private static String getSingleLine(List<String> lines) {
        return String.join("\n", lines);
    }

    /**
     * Splits input into lines of at most wrapLength visible characters, breaking at the last space
     * in the line when there is one. Anything from '<' to the next '>' is skipped and not counted,
     * but it is kept in the output substrings. A '<' with no closing '>' counts as a normal
     * character. Example with wrapLength 5: "hello world foo" overflows at the space at index 5,
     * giving "hello"; it restarts at index 6, overflows at the space at 11, giving "world"; the
     * tail "foo" is added after the loop.
     */
    private static List<String> wrapToCollection(String input, int wrapLength, String wrapLineColor) {
        List<String> result = new ArrayList<>();
        int visibleCount = 0;
        int lastSpaceIndex = -1;
        int lineStart = 0;

        for (int i = 0; i < input.length(); ) {
            if (input.charAt(i) == '<') {
                int tagEnd = input.indexOf('>', i);
                if (tagEnd != -1) {
                    i = tagEnd + 1;
                    continue;
                }
            }

            char c = input.charAt(i);
            if (c == ' ') {
                lastSpaceIndex = i;
            }

            visibleCount++;

            if (visibleCount > wrapLength) {
                // With no usable space the line is cut right before the overflowing character. For
                // "abcdefg" and wrap 3, 'd' overflows, "abc" is emitted and scanning restarts at
                // 'd'.
                int breakIndex = (lastSpaceIndex > lineStart) ? lastSpaceIndex : i;
                String line = input.substring(lineStart, breakIndex).trim();
                result.add(wrapLineColor + line);
                lineStart = breakIndex;

                // Skip whitespace
                while (lineStart < input.length() && input.charAt(lineStart) == ' ') {
                    lineStart++;
                }

                // The scan restarts at the start of the new line, so characters after the break
                // point are counted again for that line.
                i = lineStart;
                visibleCount = 0;
                lastSpaceIndex = -1;
            } else {
                i++;
            }
        }

        // Adds the remainder that never overflowed; if the input ends exactly at a break, nothing
        // is added.
        if (lineStart < input.length()) {
            result.add(wrapLineColor + input.substring(lineStart).trim());
        }

        return result;
    }

    /**
     * Underscores become spaces before capitalizing, so "FIRE_BOLT" becomes "Fire Bolt".
     */
    private String prettify(String text) {
        text = String.join(" ", text.split("_"));
        return capitalize(text);
    }

    private String capitalize(String text) {
        // Splitting on single spaces keeps empty words between repeated spaces, so inner spacing
        // is preserved, but String.split drops trailing empty strings, so trailing spaces are
        // lost.
        String[] words = text.split(" ");
        for (int i = 0; i < words.length; i++) {
            if (!words[i].isEmpty()) {
                words[i] = words[i].substring(0, 1).toUpperCase() + words[i].substring(1).toLowerCase();
            }
        }
        return String.join(" ", words);
    }
}
