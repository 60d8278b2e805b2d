package io.lumine.mythiccrucible.generation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Picks the game versions that get an overlay in the pack: every known version except the
 * server's own (the base pack already serves it) and those excluded in the config.
 * <p>
 * An exclusion is a version ("1.21.5"), a wildcard prefix ("1.21.*") or "*" / "all".
 */
public final class OverlayVersionFilter {
    private OverlayVersionFilter() {
    }

    public static Set<String> resolve(Collection<String> knownVersions, List<String> excluded, String serverVersion) {
        List<String> sorted = new ArrayList<>(knownVersions == null ? List.of() : knownVersions);
        sorted.sort((a, b) -> PackFormatTable.compare(PackFormatTable.parts(a), PackFormatTable.parts(b)));

        int[] server = serverVersion == null ? null : PackFormatTable.parts(serverVersion);
        Set<String> result = new LinkedHashSet<>();
        for (String version : sorted) {
            if (version == null || version.isBlank()) continue;
            if (server != null && PackFormatTable.compare(PackFormatTable.parts(version), server) == 0) continue;
            if (isExcluded(version, excluded)) continue;
            result.add(version);
        }
        return result;
    }

    private static boolean isExcluded(String version, List<String> excluded) {
        if (excluded == null) return false;
        for (String raw : excluded) {
            if (raw == null) continue;
            String e = raw.trim().toLowerCase(Locale.ROOT);
            if (e.isEmpty()) continue;
            if (e.equals("*") || e.equals("all")) return true;
            if (e.endsWith("*")) {
                if (version.startsWith(e.substring(0, e.length() - 1))) return true;
            } else if (PackFormatTable.compare(PackFormatTable.parts(e), PackFormatTable.parts(version)) == 0) {
                return true;
            }
        }
        return false;
    }
}
