package io.lumine.mythiccrucible.utils.blocks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Packs a list of true/false block properties into the bits of a number and back; the first name
 * is the lowest bit.
 */
final class BooleanProperties {

    private BooleanProperties() {
    }

    static Map<String, String> toProperties(String[] names, int bits) {
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            out.put(names[i], String.valueOf(((bits >> i) & 1) == 1));
        }
        return out;
    }

    /**
     * A property the block data does not carry counts as the block's default value.
     */
    static int toBits(String[] names, Map<String, String> properties, boolean missingValue) {
        int bits = 0;
        for (int i = 0; i < names.length; i++) {
            String value = properties.get(names[i]);
            boolean set = value == null ? missingValue : Boolean.parseBoolean(value);
            if (set) bits |= 1 << i;
        }
        return bits;
    }
}
