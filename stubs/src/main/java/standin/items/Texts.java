// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

/** Text helpers for the stand-in: components to plain and to section-coded (legacy) strings. */
public final class Texts {

    private static final Map<NamedTextColor, Character> CODES = Map.ofEntries(
            Map.entry(NamedTextColor.BLACK, '0'), Map.entry(NamedTextColor.DARK_BLUE, '1'),
            Map.entry(NamedTextColor.DARK_GREEN, '2'), Map.entry(NamedTextColor.DARK_AQUA, '3'),
            Map.entry(NamedTextColor.DARK_RED, '4'), Map.entry(NamedTextColor.DARK_PURPLE, '5'),
            Map.entry(NamedTextColor.GOLD, '6'), Map.entry(NamedTextColor.GRAY, '7'),
            Map.entry(NamedTextColor.DARK_GRAY, '8'), Map.entry(NamedTextColor.BLUE, '9'),
            Map.entry(NamedTextColor.GREEN, 'a'), Map.entry(NamedTextColor.AQUA, 'b'),
            Map.entry(NamedTextColor.RED, 'c'), Map.entry(NamedTextColor.LIGHT_PURPLE, 'd'),
            Map.entry(NamedTextColor.YELLOW, 'e'), Map.entry(NamedTextColor.WHITE, 'f'));

    private Texts() {
    }

    /** The text of a component and its children, without formatting. */
    public static String plain(Component component) {
        StringBuilder sb = new StringBuilder();
        appendPlain(component, sb);
        return sb.toString();
    }

    private static void appendPlain(Component c, StringBuilder sb) {
        if (c == null) return;
        if (c instanceof TextComponent t) sb.append(t.content());
        else if (c instanceof TranslatableComponent t) sb.append(t.key());
        for (Component child : c.children()) appendPlain(child, sb);
    }

    /** The component as a section-coded string (colors and decorations as {@code §} codes). */
    public static String legacy(Component component) {
        StringBuilder sb = new StringBuilder();
        appendLegacy(component, null, sb);
        return sb.toString();
    }

    private static void appendLegacy(Component c, TextColor inherited, StringBuilder sb) {
        if (c == null) return;
        TextColor color = c.color() != null ? c.color() : inherited;
        String text = c instanceof TextComponent t ? t.content() : c instanceof TranslatableComponent t ? t.key() : "";
        if (!text.isEmpty()) {
            if (color != null) sb.append(code(color));
            if (c.decoration(TextDecoration.OBFUSCATED) == TextDecoration.State.TRUE) sb.append("\u00a7k");
            if (c.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE) sb.append("\u00a7l");
            if (c.decoration(TextDecoration.STRIKETHROUGH) == TextDecoration.State.TRUE) sb.append("\u00a7m");
            if (c.decoration(TextDecoration.UNDERLINED) == TextDecoration.State.TRUE) sb.append("\u00a7n");
            if (c.decoration(TextDecoration.ITALIC) == TextDecoration.State.TRUE) sb.append("\u00a7o");
            sb.append(text);
        }
        // Only the color passes down to children, so a decoration such as bold set on a parent is
        // not written again for its children's text, whereas Adventure's legacy serializer applies
        // the parent's decorations to the children as well.
        for (Component child : c.children()) appendLegacy(child, color, sb);
    }

    private static String code(TextColor color) {
        Character named = color instanceof NamedTextColor n ? CODES.get(n) : null;
        if (named != null) return "\u00a7" + named;
        StringBuilder sb = new StringBuilder("\u00a7x");
        // A color outside the sixteen named ones is always written in the §x form with six hex
        // digits, whereas Adventure's legacySection() serializer rounds it to the nearest named
        // color unless hex colors are turned on.
        for (char ch : String.format("%06x", color.value()).toCharArray()) sb.append('\u00a7').append(ch);
        return sb.toString();
    }
}
