// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills;

/** Text helpers for skill messages. */
public final class SkillString {
    private SkillString() {
    }

    /** Replaces the escapes used in message options: {@code <&sq>} ' , {@code <&da>} - , {@code <&co>} : ... */
    public static String parseMessageSpecialChars(String s) {
        if (s == null) return null;
        return s.replace("<&sq>", "'").replace("<&da>", "-").replace("<&co>", ":").replace("<&sc>", ";")
                .replace("<&cm>", ",").replace("<&sp>", " ").replace("<&eq>", "=").replace("<&lc>", "{")
                .replace("<&rc>", "}").replace("<&lb>", "[").replace("<&rb>", "]").replace("<&lt>", "<")
                .replace("<&gt>", ">").replace("<&nl>", "\n").replace("\\n", "\n").replace('&', '\u00a7');
    }
}
