/*
 * Turns a list of lore lines into item lore. The constructor sorts each line once into a section
 * marker or a placeholder string; apply then expands every part in order into zero or more text
 * lines, parses each into a Component and sets the result as the stack's lore. Stats and augments
 * come from the generation meta, other section names from the item's lore template data or item
 * data. Plain text and named values both pass through split, which resolves special characters,
 * random ranges and line breaks.
 */
package io.lumine.mythiccrucible.items.lore;

import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythic.bukkit.utils.text.Text;
import io.lumine.mythic.core.skills.SkillString;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemGenerationMeta;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.augments.AugmentItemContext;
import io.lumine.mythiccrucible.items.augments.AugmentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A lore layout. Each line is either plain text (with placeholders and {min-max} ranges) or a
 * section marker standing alone on its line:
 * <ul>
 *   <li>{stats} — one line per rolled stat and operation, formatted by the stat;</li>
 *   <li>{augments} — one line per augment slot, filled or empty, formatted by its augment type;</li>
 *   <li>{name} — the item's value for that name: Lore.name with a named template, else
 *   ItemData.name. A value may hold several lines separated by "\n".</li>
 * </ul>
 * A section with nothing to show leaves no line.
 */
public class LoreTemplate {
    /**
     * Matches a whole trimmed line of the form {key}; the lookahead rejects range forms such as
     * {1-5}, {-10} or {5-}, so those stay plain text for split to roll.
     */
    private static final Pattern SECTION = Pattern.compile("^\\{(?!-?\\d*--?\\d*\\})([A-Za-z0-9_.\\-]+)\\}$");

    /**
     * One Section or PlaceholderString per template line, in template order; apply tells them
     * apart by type.
     */
    private final List<Object> compiled = new ArrayList<>();

    public LoreTemplate(String name, List<String> lines) {
        for (String line : lines) {
            // Trimming lets a marker carry spaces around it and still count as a section.
            Matcher matcher = SECTION.matcher(line.trim());
            if (matcher.matches()) {
                compiled.add(new Section(matcher.group(1)));
            } else {
                compiled.add(PlaceholderString.of(line));
            }
        }
    }

    private record Section(String key) {}

    /**
     * Rebuilds the stack's lore from this template for the given item and generation data.
     */
    public void apply(CrucibleItem item, PlaceholderMeta meta, ItemStack stack, ItemGenerationMeta generationMeta) {
        // All text is gathered first so a section or value with several lines adds them in place,
        // and an empty one adds nothing.
        List<String> text = new ArrayList<>();
        for (Object part : compiled) {
            if (part instanceof Section section) {
                text.addAll(section(section.key(), item, meta, generationMeta));
            } else {
                text.addAll(split(((PlaceholderString) part).get(meta)));
            }
        }

        List<Component> lore = new ArrayList<>();
        for (String line : text) {
            lore.add(Text.parse(line));
        }
        ItemMeta itemMeta = stack.getItemMeta();
        // With no item meta there is nowhere to put lore, so the stack is left unchanged.
        if (itemMeta == null) {
            return;
        }
        itemMeta.lore(lore);
        stack.setItemMeta(itemMeta);
    }

    private List<String> section(String key, CrucibleItem item, PlaceholderMeta meta, ItemGenerationMeta generationMeta) {
        // Only the switch is case-insensitive; other keys keep their case when looked up as
        // values.
        switch (key.toLowerCase(Locale.ROOT)) {
            case "stats":
                return statLines(generationMeta);
            case "augments":
                return augmentLines(item, generationMeta);
            default:
                return valueLines(key, item, meta);
        }
    }

    /**
     * Each stat can hold several operation and value pairs; each pair becomes its own line,
     * formatted by the stat. No generation meta or stats gives no lines.
     */
    private static List<String> statLines(ItemGenerationMeta generationMeta) {
        List<String> result = new ArrayList<>();
        if (generationMeta == null || generationMeta.getItemStats() == null) {
            return result;
        }
        for (var statEntry : generationMeta.getItemStats().entrySet()) {
            for (var valueEntry : statEntry.getValue().entrySet()) {
                result.add(statEntry.getKey().getFormattedValue(valueEntry.getKey(), valueEntry.getValue()));
            }
        }
        return result;
    }

    private static List<String> augmentLines(CrucibleItem item, ItemGenerationMeta generationMeta) {
        List<String> result = new ArrayList<>();
        if (generationMeta == null || generationMeta.getItemAugmentSlots() == null) {
            return result;
        }
        // Missing slot data means every slot is treated as empty.
        Map<UUID, String> filled = generationMeta.getItemAugmentSlotData() == null
                ? Collections.emptyMap() : generationMeta.getItemAugmentSlotData();
        var augmentManager = item.getManager().getAugmentationManager();
        for (var slot : generationMeta.getItemAugmentSlots().entrySet()) {
            // Slots whose augment type is unknown, not initialised or hidden from lore add no
            // line.
            Optional<AugmentType> maybeType = augmentManager.getAugmentType(slot.getValue());
            if (maybeType.isEmpty() || !maybeType.get().isInitialized() || !maybeType.get().isShowInItemLore()) {
                continue;
            }
            AugmentType type = maybeType.get();
            String augmentName = filled.get(slot.getKey());
            // The slot maps to an item name; a name that finds no item, or an item with no augment
            // data, counts as an empty slot.
            AugmentItemContext augment = augmentName == null ? null
                    : item.getManager().getItem(augmentName).map(CrucibleItem::getAugmentData).orElse(null);
            if (augment != null) {
                result.add(type.getFilledDisplay(augment));
            } else if (type.isShowEmptyLine()) {
                result.add(type.getEmptyDisplay());
            }
        }
        return result;
    }

    private static List<String> valueLines(String key, CrucibleItem item, PlaceholderMeta meta) {
        PlaceholderString value = null;
        // The item's named lore value is tried first and item data only when that gives nothing;
        // with neither the section vanishes.
        if (item.getLoreTemplateData() != null) {
            value = item.getLoreTemplateData().get(key);
        }
        if (value == null && item.getItemData() != null) {
            Optional<PlaceholderString> data = item.getItemData().get(key);
            if (data != null && data.isPresent()) {
                value = data.get();
            }
        }
        if (value == null) {
            return Collections.emptyList();
        }
        return split(value.get(meta));
    }

    /**
     * Special characters are unescaped, each {min-max} range becomes a random whole number in it,
     * and the text is split into lines at "\n".
     */
    private static List<String> split(String raw) {
        // A null placeholder result yields no lines.
        if (raw == null) {
            return Collections.emptyList();
        }
        String line = SkillString.parseMessageSpecialChars(raw);
        if (line.contains("{")) {
            // An empty bound counts as 0, so "{-10}" is a number from 0 to 10.
            Matcher ranges = ItemManager.LoreRanges.matcher(line);
            StringBuilder replaced = new StringBuilder();
            while (ranges.find()) {
                // A bound that does not parse as an integer also becomes 0.
                int min = ranges.group(1).isEmpty() ? 0 : Numbers.parseInteger(ranges.group(1)).orElse(0);
                int max = ranges.group(2).isEmpty() ? 0 : Numbers.parseInteger(ranges.group(2)).orElse(0);
                // Bounds are ordered first, so {8-3} rolls within 3 to 8 just like {3-8}.
                int low = Math.min(min, max);
                int high = Math.max(min, max);
                int num = low + Numbers.randomInt(high - low + 1);
                // The replacement is only digits and perhaps a minus sign, so appendReplacement
                // finds no $ or backslash to treat specially.
                ranges.appendReplacement(replaced, String.valueOf(num));
            }
            ranges.appendTail(replaced);
            line = replaced.toString();
        }
        List<String> result = new ArrayList<>();
        // String.split drops trailing empty parts, so a trailing "\n" adds no blank line, while an
        // empty string still gives one empty line.
        Collections.addAll(result, line.split("\n"));
        return result;
    }
}
