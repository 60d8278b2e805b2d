package io.lumine.mythiccrucible.utils.blocks.states;

import io.lumine.mythiccrucible.items.blocks.CustomBlockState;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * A custom block state described by a vanilla material and its block properties, kept in the
 * order the game writes them (alphabetical), so the same text serves as block data string and as
 * blockstate variant key.
 */
@EqualsAndHashCode
public abstract class PropertyBlockState implements CustomBlockState {

    @Getter
    private final int uniqueId;
    @Getter
    private final Material material;
    private final Map<String, String> properties;

    protected PropertyBlockState(int uniqueId, Material material, Map<String, String> properties) {
        this.uniqueId = uniqueId;
        this.material = material;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    @Override
    public String getVariant() {
        StringJoiner joiner = new StringJoiner(",");
        properties.forEach((k, v) -> joiner.add(k + "=" + v));
        return joiner.toString();
    }

    /**
     * The full block data text, e.g. {@code minecraft:tripwire[attached=true,...]}.
     */
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + "[" + getVariant() + "]";
    }

    @Override
    public BlockData createBlockData() {
        return Bukkit.createBlockData(getAsString());
    }

    /**
     * The properties of block data, read from its text form ({@code ns:block[k=v,...]}); empty
     * when it has none.
     */
    public static Map<String, String> readProperties(BlockData data) {
        Map<String, String> out = new LinkedHashMap<>();
        String text = data.getAsString();
        int open = text.indexOf('[');
        int close = text.lastIndexOf(']');
        if (open < 0 || close <= open) return out;
        for (String part : text.substring(open + 1, close).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) out.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + uniqueId + " " + getAsString() + "}";
    }
}
