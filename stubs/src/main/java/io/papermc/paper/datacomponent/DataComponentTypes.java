// Stand-in for io.papermc.paper.datacomponent.DataComponentTypes (Bukkit/Paper server), written from the plug-in's calls.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.Equippable;
import net.kyori.adventure.key.Key;
import org.bukkit.NamespacedKey;

/** The item data components the stand-in item stack serves (by key, from its meta). */
public final class DataComponentTypes {
    /**
     * Only these seven component types exist here, each an anonymous object that holds a
     * minecraft-namespaced key. Paper's class declares many more types.
     */
    public static final DataComponentType.Valued<Integer> DAMAGE = valued("damage");
    public static final DataComponentType.Valued<Integer> MAX_DAMAGE = valued("max_damage");
    public static final DataComponentType.Valued<Key> ITEM_MODEL = valued("item_model");
    public static final DataComponentType.Valued<Equippable> EQUIPPABLE = valued("equippable");
    /**
     * Paper types CONSUMABLE with its own Consumable component. Here it takes Object, so any value
     * type-checks against it.
     */
    public static final DataComponentType.Valued<Object> CONSUMABLE = valued("consumable");
    public static final DataComponentType.Valued<Integer> MAX_STACK_SIZE = valued("max_stack_size");
    public static final DataComponentType.NonValued UNBREAKABLE = nonValued("unbreakable");

    private DataComponentTypes() {
    }

    private static <T> DataComponentType.Valued<T> valued(String id) {
        NamespacedKey key = NamespacedKey.minecraft(id);
        return new DataComponentType.Valued<>() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }

            @Override
            public String toString() {
                return "DataComponentType[" + key + "]";
            }
        };
    }

    private static DataComponentType.NonValued nonValued(String id) {
        NamespacedKey key = NamespacedKey.minecraft(id);
        return new DataComponentType.NonValued() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }

            @Override
            public String toString() {
                return "DataComponentType[" + key + "]";
            }
        };
    }
}
