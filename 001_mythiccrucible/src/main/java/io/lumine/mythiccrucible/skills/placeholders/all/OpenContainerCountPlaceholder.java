/*
 * Counts how many items with a given id sit in the caster's currently open inventory, optionally
 * limited to a slot range. The item id comes from the wildcard segment and is lower-cased once at
 * construction. from and to (aliases f and t) are read from the line config, with -1 meaning
 * unset. OpenContainerScopedPlaceholder finds the open container and passes its view to
 * applyToContainer.
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.segments.SegmentSource;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.IntegerPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** {@code <open.container.count.<itemid>>} or {@code <open.container.count.<itemid>;from=X;to=Y>}. */
@MythicPlaceholder(
        placeholder = "open.container.count.*",
        usedPlaceholderArguments = -1
)
public class OpenContainerCountPlaceholder extends OpenContainerScopedPlaceholder<Integer> implements IntegerPlaceholder {

    private final String itemId;
    private final int from;
    private final int to;

    public OpenContainerCountPlaceholder(@NotNull GenericPlaceholder.GenericPlaceholderArguments arguments) {
        super(arguments);
        String raw = getResolver().<String>segIndex(0).listSource(SegmentSource.WILDCARD_ARGS)
                .segValueParser(String::valueOf).build().get().value();
        // A missing id becomes "", which makes applyToContainer return 0 on every call.
        this.itemId = (raw == null ? "" : raw.toLowerCase(Locale.ROOT));
        // The config is null when the placeholder carries no ;key=value options. An empty config
        // then leaves both bounds at -1.
        MythicLineConfig c = arguments.config != null
                ? arguments.config : MythicLineConfigImpl.of("");
        this.from = c.getInteger(new String[]{"from", "f"}, -1);
        this.to   = c.getInteger(new String[]{"to", "t"}, -1);
    }

    @Override
    protected Integer applyToContainer(@Nullable ContainerResolver.ContainerView view, PlaceholderContext ctx) {
        if (view == null || itemId.isEmpty()) return 0;
        // With neither bound set, the whole container is counted without a range.
        if (from < 0 && to < 0) {
            return view.countOf(itemId);
        }
        // An unset side of the range falls back to the container's edge. Example: from=9 alone on
        // a 27-slot view passes lo 9 and hi 26, while to=8 alone passes lo 0 and hi 8.
        int lo = from < 0 ? 0 : from;
        int hi = to < 0 ? view.size() - 1 : to;
        return view.countInRange(lo, hi, itemId);
    }

    @Override protected Integer defaultValue() { return 0; }
}
