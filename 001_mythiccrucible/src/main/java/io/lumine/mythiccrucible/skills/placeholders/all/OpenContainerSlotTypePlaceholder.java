/*
 * Reports the item type in one slot of the caster's open inventory as a string. The slot index is
 * parsed from the wildcard segment the same way as in the amount placeholder. The namespaced
 * option (alias ns) chooses ContainerResolver.namespacedId or shortId for a filled slot. A null
 * view, an empty slot or air gives the air name in the chosen style. A missing caster or a thrown
 * error in the base class gives "".
 */
package io.lumine.mythiccrucible.skills.placeholders.all;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.placeholders.PlaceholderInt;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.skills.placeholders.PlaceholderContext;
import io.lumine.mythic.core.skills.placeholders.segments.SegmentSource;
import io.lumine.mythic.core.skills.placeholders.segments.types.ResolvedPlaceholderSegment;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholder;
import io.lumine.mythic.core.skills.placeholders.types.GenericPlaceholderTypes.StringPlaceholder;
import io.lumine.mythic.core.utils.annotations.MythicPlaceholder;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** {@code <open.container.slot.<n>.type>} or {@code <open.container.slot.<n>.type;namespaced=true>}:
 *  item type at slot {@code n} of caster's open inventory; "AIR" ("minecraft:air" when namespaced) if empty. */
@MythicPlaceholder(
        placeholder = "open.container.slot.*.type",
        usedPlaceholderArguments = -1
)
public class OpenContainerSlotTypePlaceholder extends OpenContainerScopedPlaceholder<String> implements StringPlaceholder {

    private final ResolvedPlaceholderSegment<PlaceholderInt> slot = getResolver().<PlaceholderInt>segIndex(0)
            .listSource(SegmentSource.WILDCARD_ARGS)
            .segValueParser(PlaceholderInt::of)
            .defaultValue(PlaceholderInt.of("0"))
            .build().get();

    private final boolean namespaced;

    public OpenContainerSlotTypePlaceholder(@NotNull GenericPlaceholder.GenericPlaceholderArguments arguments) {
        super(arguments);
        MythicLineConfig c = arguments.config != null
                ? arguments.config : MythicLineConfigImpl.of("");
        // Read once at construction and false unless the option is set.
        this.namespaced = c.getBoolean(new String[]{"namespaced", "ns"}, false);
    }

    @Override
    protected String applyToContainer(@Nullable ContainerResolver.ContainerView view, PlaceholderContext ctx) {
        if (view == null) return airName();
        int s = slot.getOrDefault(ctx, PlaceholderInt::get, 0);
        ItemStack stack = view.itemAt(s);
        // An empty or air slot gives the air name instead of an id, so the output style stays
        // consistent.
        if (stack == null || stack.getType().isAir()) return airName();

        if (namespaced) {
            String id = ContainerResolver.namespacedId(stack);
            // When no namespaced id is available, the slot is reported as if it were empty.
            return id == null ? airName() : id;
        }
        return ContainerResolver.shortId(stack);
    }

    /**
     * Example: with namespaced=true the result is "minecraft:air", otherwise it is "AIR".
     */
    private String airName() { return namespaced ? "minecraft:air" : "AIR"; }

    /**
     * This differs from airName on purpose. "" means the base class had no caster or caught an
     * error. An open container with an empty slot gives the air name instead.
     */
    @Override protected String defaultValue() { return ""; }
}
