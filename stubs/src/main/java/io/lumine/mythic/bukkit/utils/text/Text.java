// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text helpers: legacy colour codes (&a, §l, &#rrggbb) to MiniMessage tags, and parsing to components. */
public final class Text {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final Pattern HEX = Pattern.compile("[&§]#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("[&§]([0-9a-fA-Fk-oK-OrR])");
    private static final Map<Character, String> TAGS = Map.ofEntries(
            Map.entry('0', "black"), Map.entry('1', "dark_blue"), Map.entry('2', "dark_green"),
            Map.entry('3', "dark_aqua"), Map.entry('4', "dark_red"), Map.entry('5', "dark_purple"),
            Map.entry('6', "gold"), Map.entry('7', "gray"), Map.entry('8', "dark_gray"),
            Map.entry('9', "blue"), Map.entry('a', "green"), Map.entry('b', "aqua"),
            Map.entry('c', "red"), Map.entry('d', "light_purple"), Map.entry('e', "yellow"),
            Map.entry('f', "white"), Map.entry('k', "obfuscated"), Map.entry('l', "bold"),
            Map.entry('m', "strikethrough"), Map.entry('n', "underlined"), Map.entry('o', "italic"),
            Map.entry('r', "reset"));

    private Text() {
    }

    /** Replaces legacy colour and format codes with the matching MiniMessage tags. */
    public static String replaceLegacy(String text) {
        if (text == null) return null;
        String out = HEX.matcher(text).replaceAll("<#$1>");
        Matcher m = CODE.matcher(out);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            char code = Character.toLowerCase(m.group(1).charAt(0));
            m.appendReplacement(sb, Matcher.quoteReplacement("<" + TAGS.get(code) + ">"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Parses MiniMessage text (legacy codes allowed) into a component. */
    public static Component parse(String text) {
        if (text == null) return Component.empty();
        return MINI_MESSAGE.deserialize(replaceLegacy(text));
    }

    /** The text with legacy codes and MiniMessage tags removed. */
    public static String stripColor(String text) {
        if (text == null) return null;
        return MINI_MESSAGE.stripTags(replaceLegacy(text));
    }
}
