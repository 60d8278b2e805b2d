/*
 * Looks up a font-image character for a named emoji at a grid position. The position is parsed
 * once from the placeholder arguments, and the lookup runs on each apply.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythic.core.skills.placeholders.PlaceholderExecutor;
import io.lumine.mythic.core.skills.placeholders.types.GeneralPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;
import io.lumine.mythiccrucible.MythicCrucible;

@MythicPlaceholder(placeholder = "fontimage", aliases = {"emoji"})
public class EmojiPlaceholder implements GeneralPlaceholder {
    private final String emoji;
    private final int col, row;

    public EmojiPlaceholder(PlaceholderExecutor manager, MythicLineConfig config, String[] args) {
        // At least one argument is required, naming the emoji. With three or more arguments,
        // {"smile","2","5"} gives row 2 and column 5. Two arguments set only the column and leave
        // row 0. Any number that does not parse becomes 0.
        emoji = args[0];

        if (args.length > 2) {
            row = Numbers.parseInteger(args[1]).orElse(0);
            col = Numbers.parseInteger(args[2]).orElse(0);
        } else if (args.length > 1) {
            row = 0;
            col = Numbers.parseInteger(args[1]).orElse(0);
        } else {
            row = 0;
            col = 0;
        }
    }

    @Override
    public String apply(String arg) {
        // Yields a single space when the fonts manager has no image for this emoji and position.
        return MythicCrucible.inst().getFontsManager().getFontImage(emoji, col, row).orElse(' ').toString();
    }
}
