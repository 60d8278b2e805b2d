package io.lumine.mythiccrucible.generation.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A font file (assets/&lt;ns&gt;/font/*.json): its glyph providers.
 */
public class FontsWrapper {
    private List<FontProvider> providers = new ArrayList<>();

    public List<FontProvider> getProviders() {
        if (providers == null) providers = new ArrayList<>();
        return providers;
    }

    /**
     * One provider. A "bitmap" provider uses file, ascent, height and chars; a "space" provider
     * uses advances; a "reference" provider uses id. Unused fields stay null and are not written.
     */
    @Data
    @NoArgsConstructor
    public static class FontProvider {
        private String type;
        private String file;
        private Integer ascent;
        private Integer height;
        private List<String> chars;
        private Map<String, Number> advances;
        private String id;

        /**
         * A bitmap provider: the PNG "ns:path.png" cut into one glyph per character of each row.
         */
        public static FontProvider bitmap(String file, int ascent, int height, List<String> chars) {
            FontProvider p = new FontProvider();
            p.type = "bitmap";
            p.file = file;
            p.ascent = ascent;
            p.height = height;
            p.chars = new ArrayList<>(chars);
            return p;
        }
    }
}
