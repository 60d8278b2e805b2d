package io.lumine.mythiccrucible.items;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.lumine.mythiccrucible.MythicCrucible;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

/**
 * Keys and data types for what the plug-in stores in an item's persistent data. Like
 * FurnitureDataKeys, the keys are built when the class loads and need the plug-in instance. The
 * key names are stored on items, so renaming one leaves existing data unread.
 */
public final class ItemDataKeys {
    private ItemDataKeys() {}

    public static final NamespacedKey ARROW_DAMAGE = key("arrow_damage");
    public static final NamespacedKey INFINITE_ARROWS = key("infinite_arrows");
    public static final NamespacedKey PREVENT_BLOCK_INTERACTION = key("prevent_block_interaction");
    public static final NamespacedKey IS_HAT = key("is_hat");
    public static final NamespacedKey IS_PAINT_BRUSH = key("is_paint_brush");
    /** Rounds left in an ammo-using item. */
    public static final NamespacedKey AMMO = key("ammo");
    /** Furniture variables kept on a dropped furniture item (JSON of a variable registry). */
    public static final NamespacedKey VARIABLES = key("variables");

    /** Marks an augment item; holds its augment type. */
    public static final NamespacedKey AUGMENT = key("augment");
    /** Marks an augment socket item; holds the socket's augment type. */
    public static final NamespacedKey AUGMENT_SOCKET = key("augment_socket");
    /** Marks an augment remover item; holds the remover's augment type. */
    public static final NamespacedKey AUGMENT_REMOVER = key("augment_remover");
    /** Slot id to slot type, in slot order. */
    public static final NamespacedKey AUGMENT_SLOTS = key("augment_slots");
    /** Slot id to the internal name of the augment item filling it. */
    public static final NamespacedKey AUGMENT_SLOTS_DATA = key("augment_slots_data");
    /** Slot id to the stats the augment in it added (stat, then operation, then value). */
    public static final NamespacedKey AUGMENT_SLOTS_STATS = key("augment_slots_stats");

    /** List of containers, one per filled bag slot (BAG_SLOT and BAG_ITEM_STACK). */
    public static final NamespacedKey BAG_INVENTORY = key("bag_inventory");
    public static final NamespacedKey BAG_SLOT = key("bag_slot");
    public static final NamespacedKey BAG_ITEM_STACK = key("bag_item_stack");

    public static final PersistentDataType<String, LinkedHashMap<UUID, String>> PDC_AUGMENT_SLOTS =
            new JsonDataType<>(new TypeToken<LinkedHashMap<UUID, String>>() {}.getType());
    public static final PersistentDataType<String, LinkedHashMap<UUID, String>> PDC_AUGMENT_DATA =
            new JsonDataType<>(new TypeToken<LinkedHashMap<UUID, String>>() {}.getType());
    public static final PersistentDataType<String, LinkedHashMap<UUID, LinkedHashMap<String, LinkedHashMap<String, Double>>>> PDC_AUGMENT_STATS =
            new JsonDataType<>(new TypeToken<LinkedHashMap<UUID, LinkedHashMap<String, LinkedHashMap<String, Double>>>>() {}.getType());

    private static NamespacedKey key(String name) {
        return new NamespacedKey(MythicCrucible.inst(), name);
    }

    /**
     * Stores an ordered map as a JSON string. Reading gives a fresh map each time, so callers may
     * change what they read and set it back.
     */
    private static final class JsonDataType<C> implements PersistentDataType<String, C> {
        private static final Gson GSON = new Gson();
        private final Type type;

        private JsonDataType(Type type) {
            this.type = type;
        }

        @Override
        public @NotNull Class<String> getPrimitiveType() {
            return String.class;
        }

        @SuppressWarnings("unchecked")
        @Override
        public @NotNull Class<C> getComplexType() {
            return (Class<C>) (Class<?>) LinkedHashMap.class;
        }

        @Override
        public @NotNull String toPrimitive(@NotNull C complex, @NotNull PersistentDataAdapterContext context) {
            return GSON.toJson(complex, type);
        }

        @Override
        public @NotNull C fromPrimitive(@NotNull String primitive, @NotNull PersistentDataAdapterContext context) {
            return GSON.fromJson(primitive, type);
        }
    }
}
