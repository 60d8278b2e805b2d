package io.lumine.mythiccrucible.generation.serialization.items;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * "minecraft:select": shows the model of the first case whose "when" matches the property's value
 * (for example "minecraft:display_context" = "gui"), else the fallback.
 */
@Getter
@Setter
public class SelectDef extends ItemDefinition {
    private String property;
    private final List<SelectItem> cases = new ArrayList<>();
    private ItemDefinition fallback;

    public SelectDef(String property) {
        this.property = property;
    }

    public void addCase(ItemDefinition model, String when) {
        cases.add(new SelectItem(new JsonPrimitive(when), model));
    }

    /**
     * One case matching any of several values.
     */
    public void addCase(ItemDefinition model, String[] when) {
        JsonArray array = new JsonArray();
        for (String w : when) array.add(w);
        cases.add(new SelectItem(array, model));
    }

    @Override
    public String getType() {
        return "minecraft:select";
    }

    /**
     * A case: one value or a list of values, and the model shown for them.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    public static class SelectItem {
        private JsonElement when;
        private ItemDefinition model;
    }
}
