/*
 * Holds sound events keyed by name, each with a category that defaults to master and a list of
 * sound names; Lombok @Data generates the accessors.
 */
package io.lumine.mythiccrucible.generation.serialization;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SoundsWrapper {

    private Map<String, SoundEntry> sounds = Maps.newHashMap();

    @Data
    public static class SoundEntry {
        private String category = "master";
        private List<String> sounds = Lists.newArrayList();
    }
}
