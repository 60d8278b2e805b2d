// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.config;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses one line {@code name{key=value;k2=v2} rest}: the name before the block, the options in the
 * block (separated by {@code ;}, nested braces/brackets and quotes kept whole), keys case-insensitive.
 */
public class MythicLineConfigImpl implements MythicLineConfig {
    private final String line;
    private final String key;
    private final Map<String, String> options = new LinkedHashMap<>();

    public MythicLineConfigImpl(String line) {
        this.line = line == null ? "" : line.trim();
        int brace = this.line.indexOf('{');
        int space = this.line.indexOf(' ');
        if (brace >= 0 && (space < 0 || brace < space)) {
            this.key = this.line.substring(0, brace).trim();
            int end = matching(this.line, brace);
            parseBlock(this.line.substring(brace + 1, end));
        } else {
            this.key = space < 0 ? this.line : this.line.substring(0, space);
        }
    }

    public static MythicLineConfig of(String line) {
        return new MythicLineConfigImpl(line);
    }

    private static int matching(String s, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') quoted = !quoted;
            if (quoted) continue;
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i;
        }
        return s.length();
    }

    private void parseBlock(String block) {
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < block.length(); i++) {
            char c = block.charAt(i);
            if (c == '"') quoted = !quoted;
            if (!quoted) {
                if (c == '{' || c == '[' || c == '(') depth++;
                else if (c == '}' || c == ']' || c == ')') depth--;
                else if (c == ';' && depth == 0) {
                    addOption(cur.toString());
                    cur.setLength(0);
                    continue;
                }
            }
            cur.append(c);
        }
        addOption(cur.toString());
    }

    private void addOption(String part) {
        int eq = part.indexOf('=');
        if (eq <= 0) return;
        String k = part.substring(0, eq).trim().toLowerCase();
        String v = part.substring(eq + 1).trim();
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
        options.put(k, v);
    }

    /** Turns a line written over several YAML lines (a block) back into one line. */
    public static String unparseBlock(String line) {
        if (line == null) return null;
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        boolean lastSpace = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (!quoted && Character.isWhitespace(c)) {
                if (!lastSpace) out.append(' ');
                lastSpace = true;
                continue;
            }
            lastSpace = false;
            out.append(c);
        }
        return out.toString().replace("{ ", "{").replace(" }", "}").replace("; ", ";");
    }

    @Override
    public String getLine() {
        return line;
    }

    @Override
    public String getKey() {
        return key;
    }

    private String find(String... keys) {
        for (String k : keys) {
            String v = options.get(k.toLowerCase());
            if (v != null) return v;
        }
        return null;
    }

    @Override
    public String getString(String[] keys) {
        return find(keys);
    }

    @Override
    public String getString(String[] keys, String def) {
        String v = find(keys);
        return v == null ? def : v;
    }

    @Override
    public boolean getBoolean(String[] keys, boolean def) {
        String v = find(keys);
        if (v == null) return def;
        if (v.equalsIgnoreCase("true")) return true;
        if (v.equalsIgnoreCase("false")) return false;
        return def;
    }

    @Override
    public int getInteger(String[] keys, int def) {
        String v = find(keys);
        if (v == null) return def;
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public double getDouble(String[] keys, double def) {
        String v = find(keys);
        if (v == null) return def;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public PlaceholderString getPlaceholderString(String[] keys, String def) {
        String v = getString(keys, def);
        return v == null ? null : PlaceholderString.of(v);
    }

    @Override
    public String toString() {
        return line;
    }
}
