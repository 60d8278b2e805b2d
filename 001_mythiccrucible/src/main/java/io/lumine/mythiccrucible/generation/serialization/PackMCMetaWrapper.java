/*
 * Models pack.mcmeta for Gson. It holds the pack section, with its format numbers and description,
 * and a list of overlay folders, each with a format range. Format ranges may be written in several
 * JSON shapes. readRange brings all of them to a two-element min/max pair, used both by the
 * Formats adapter and by supported_formats. normalizeOverlayFormats is meant to run before the
 * file is written: it fills a default description, drops unusable overlays, and makes both range
 * forms of each remaining overlay the same.
 */
package io.lumine.mythiccrucible.generation.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * pack.mcmeta: the pack section (format numbers and description) and the overlays, each a folder
 * applied on top of the pack for clients within its format range.
 */
@Getter
@Setter
public class PackMCMetaWrapper {
    private Pack pack;
    private Overlays overlays;

    /**
     * Makes every overlay's two ways of stating its range agree (formats.min/max_inclusive and
     * min_format/max_format), filling the one that is missing from the other and putting the
     * bounds in order.
     */
    public void normalizeOverlayFormats() {
        // A missing description is given a default text before the overlays are checked.
        if (pack != null && pack.getDescription() == null) {
            pack.setDescription(new JsonPrimitive("Generated resource pack"));
        }
        if (overlays == null || overlays.getEntries() == null) return;
        List<Overlays.Entry> kept = new ArrayList<>();
        for (Overlays.Entry entry : overlays.getEntries()) {
            // Overlays without a directory name are dropped, because they name no folder to apply.
            if (entry == null || entry.getDirectory() == null || entry.getDirectory().isEmpty()) continue;
            Overlays.Entry.Formats f = entry.getFormats();
            // The top-level min_format and max_format come first. A value of 0 or below counts as
            // unset and is taken from formats if formats is present.
            int min = entry.getMin_format();
            int max = entry.getMax_format();
            if (f != null) {
                if (min <= 0) min = f.getMinInclusive();
                if (max <= 0) max = f.getMaxInclusive();
            }
            // A range with only one bound becomes a single-format range, for example max 42 with
            // no min gives 42..42.
            if (min <= 0) min = max;
            if (max <= 0) max = min;
            if (min <= 0) continue; // no range at all: the overlay would never apply
            // Reversed bounds are swapped, so min 40 and max 30 become 30..40.
            if (min > max) {
                int t = min;
                min = max;
                max = t;
            }
            // Both forms of the range are written with the same bounds, creating formats if the
            // entry had none.
            if (f == null) f = new Overlays.Entry.Formats();
            f.setMin_inclusive(min);
            f.setMax_inclusive(max);
            entry.setFormats(f);
            entry.setMin_format(min);
            entry.setMax_format(max);
            kept.add(entry);
        }
        // The list is replaced, so dropped entries are removed from the written file.
        overlays.setEntries(kept);
    }

    /**
     * Only supported_formats and description have getters; Gson reads and writes every field
     * through reflection either way.
     */
    @Setter
    public static class Pack {
        private int pack_format;
        @Getter
        @JsonAdapter(FormatListAdapter.class)
        private List<Integer> supported_formats;
        private int min_format;
        private int max_format;
        @Getter
        private JsonElement description;
    }

    @Getter
    @Setter
    public static class Overlays {
        private List<Entry> entries = new ArrayList<>();

        @Getter
        @Setter
        public static class Entry {
            private String directory;
            private Formats formats;
            private int min_format;
            private int max_format;

            @Setter
            public static class Formats {
                private int min_inclusive;
                private int max_inclusive;

                public int getMinInclusive() {
                    return min_inclusive;
                }

                public int getMaxInclusive() {
                    return max_inclusive;
                }

                /**
                 * A format range may be written as one number, as [min, max] or as
                 * {"min_inclusive": .., "max_inclusive": ..}; it is written as the object.
                 */
                public static class Adapter implements JsonSerializer<Formats>, JsonDeserializer<Formats> {
                    @Override
                    public JsonElement serialize(Formats src, Type typeOfSrc, JsonSerializationContext context) {
                        JsonObject json = new JsonObject();
                        json.addProperty("min_inclusive", src.min_inclusive);
                        json.addProperty("max_inclusive", src.max_inclusive);
                        return json;
                    }

                    @Override
                    public Formats deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        // The range is read through readRange, so a number, an array or an object
                        // is accepted.
                        int[] range = readRange(json);
                        Formats f = new Formats();
                        f.min_inclusive = range[0];
                        f.max_inclusive = range[1];
                        return f;
                    }
                }
            }
        }
    }

    /**
     * A null gives {0, 0} and a number n gives {n, n}. An array uses only its first and last
     * elements, in order, so [20, 10] gives {10, 20}. An empty array gives {0, 0}.
     */
    static int[] readRange(JsonElement json) {
        if (json == null || json.isJsonNull()) return new int[]{0, 0};
        if (json.isJsonPrimitive()) {
            int v = json.getAsInt();
            return new int[]{v, v};
        }
        if (json.isJsonArray()) {
            JsonArray a = json.getAsJsonArray();
            if (a.isEmpty()) return new int[]{0, 0};
            int lo = a.get(0).getAsInt();
            int hi = a.get(a.size() - 1).getAsInt();
            return new int[]{Math.min(lo, hi), Math.max(lo, hi)};
        }
        // An object is not reordered: a missing min_inclusive gives 0, and a missing max_inclusive
        // takes the min value.
        JsonObject o = json.getAsJsonObject();
        int lo = o.has("min_inclusive") ? o.get("min_inclusive").getAsInt() : 0;
        int hi = o.has("max_inclusive") ? o.get("max_inclusive").getAsInt() : lo;
        return new int[]{lo, hi};
    }

    /**
     * supported_formats read in any of its written forms, kept and written as [min, max].
     */
    public static class FormatListAdapter implements JsonSerializer<List<Integer>>, JsonDeserializer<List<Integer>> {
        @Override
        public JsonElement serialize(List<Integer> src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray a = new JsonArray();
            // The list is written as it is, whatever its length.
            for (Integer i : src) a.add(i);
            return a;
        }

        @Override
        public List<Integer> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The read list always has exactly two elements, so a single number 15 becomes [15,
            // 15].
            int[] range = readRange(json);
            List<Integer> out = new ArrayList<>();
            out.add(range[0]);
            out.add(range[1]);
            return out;
        }
    }
}
