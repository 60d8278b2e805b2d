// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionType;

/**
 * The stand-in's byte form of an item stack ({@code serializeAsBytes}/{@code deserializeBytes}):
 * material, amount and the meta's fields, with the persistent data written tag by tag. Data
 * components other than those mirrored by meta fields are not written.
 */
public final class ItemSerializer {

    private static final int VERSION = 1;

    private ItemSerializer() {
    }

    public static byte[] toBytes(ItemStack stack) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(VERSION);
            out.writeUTF(stack.getType().name());
            out.writeInt(stack.getAmount());
            out.writeBoolean(stack.hasItemMeta());
            if (stack.hasItemMeta()) writeMeta((StandInItemMeta) stack.getItemMeta(), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack fromBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int version = in.readInt();
            // Any version other than 1 is rejected here. Paper instead stores the game's data
            // version with the item and upgrades older item data when reading it.
            if (version != VERSION) throw new IllegalArgumentException("Unknown item data version " + version);
            Material type = Material.valueOf(in.readUTF());
            ItemStack stack = new ItemStack(type, in.readInt());
            if (in.readBoolean()) {
                StandInItemMeta meta = StandInItemMeta.forMaterial(type);
                readMeta(meta, in);
                stack.setItemMeta(meta);
            }
            return stack;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) out.writeUTF(s);
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeMeta(StandInItemMeta m, DataOutputStream out) throws IOException {
        writeString(out, m.hasDisplayName() ? m.getDisplayName() : null);
        writeString(out, m.hasItemName() ? m.getItemName() : null);
        List<String> lore = m.getLore();
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (String line : lore) out.writeUTF(line);
        out.writeBoolean(m.hasCustomModelData());
        if (m.hasCustomModelData()) out.writeInt(m.getCustomModelData());
        writeString(out, m.hasItemModel() ? m.getItemModel().toString() : null);
        Map<Enchantment, Integer> enchants = m.getEnchants();
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            out.writeUTF(e.getKey().getKey().toString());
            out.writeInt(e.getValue());
        }
        out.writeInt(m.getItemFlags().size());
        for (ItemFlag f : m.getItemFlags()) out.writeUTF(f.name());
        out.writeBoolean(m.isUnbreakable());
        out.writeInt(m.getDamage());
        out.writeInt(m.hasMaxDamage() ? m.getMaxDamage() : -1);
        out.writeInt(m.hasRepairCost() ? m.getRepairCost() : -1);
        out.writeBoolean(m.hasColor());
        if (m.hasColor()) out.writeInt(m.getColor().asRGB());
        writeString(out, m.hasBasePotionType() ? m.getBasePotionType().name() : null);
        out.writeBoolean(m.hasTrim());
        if (m.hasTrim()) {
            out.writeUTF(m.getTrim().getMaterial().getKey().toString());
            out.writeUTF(m.getTrim().getPattern().getKey().toString());
        }
        out.writeBoolean(m.hasEquippable());
        if (m.hasEquippable()) {
            EquippableComponent e = m.getEquippable();
            out.writeUTF(e.getSlot().name());
            writeString(out, e.getModel() == null ? null : e.getModel().toString());
            writeString(out, e.getCameraOverlay() == null ? null : e.getCameraOverlay().toString());
            out.writeBoolean(e.isDispensable());
            out.writeBoolean(e.isSwappable());
            out.writeBoolean(e.isDamageOnHurt());
        }
        writeContainer((StandInPersistentDataContainer) m.getPersistentDataContainer(), out);
    }

    private static void readMeta(StandInItemMeta m, DataInputStream in) throws IOException {
        String name = readString(in);
        if (name != null) m.setDisplayName(name);
        String itemName = readString(in);
        if (itemName != null) m.setItemName(itemName);
        int loreSize = in.readInt();
        if (loreSize >= 0) {
            List<String> lore = new ArrayList<>();
            for (int i = 0; i < loreSize; i++) lore.add(in.readUTF());
            m.setLore(lore);
        }
        if (in.readBoolean()) m.setCustomModelData(in.readInt());
        String model = readString(in);
        if (model != null) m.setItemModel(NamespacedKey.fromString(model));
        int enchants = in.readInt();
        for (int i = 0; i < enchants; i++) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            int level = in.readInt();
            Enchantment enchantment = Enchantment.getByKey(key);
            if (enchantment != null) m.addEnchant(enchantment, level, true);
        }
        int flags = in.readInt();
        for (int i = 0; i < flags; i++) m.addItemFlags(ItemFlag.valueOf(in.readUTF()));
        m.setUnbreakable(in.readBoolean());
        m.setDamage(in.readInt());
        int maxDamage = in.readInt();
        if (maxDamage >= 0) m.setMaxDamage(maxDamage);
        int repairCost = in.readInt();
        if (repairCost >= 0) m.setRepairCost(repairCost);
        if (in.readBoolean()) m.setColor(Color.fromRGB(in.readInt()));
        String potion = readString(in);
        if (potion != null) m.setBasePotionType(PotionType.valueOf(potion));
        if (in.readBoolean()) {
            TrimMaterial material = new TrimMaterial(NamespacedKey.fromString(in.readUTF()));
            TrimPattern pattern = new TrimPattern(NamespacedKey.fromString(in.readUTF()));
            m.setTrim(new ArmorTrim(material, pattern));
        }
        if (in.readBoolean()) {
            StandInEquippableComponent e = new StandInEquippableComponent();
            e.setSlot(org.bukkit.inventory.EquipmentSlot.valueOf(in.readUTF()));
            String eModel = readString(in);
            if (eModel != null) e.setModel(NamespacedKey.fromString(eModel));
            String overlay = readString(in);
            if (overlay != null) e.setCameraOverlay(NamespacedKey.fromString(overlay));
            e.setDispensable(in.readBoolean());
            e.setSwappable(in.readBoolean());
            e.setDamageOnHurt(in.readBoolean());
            m.setEquippable(e);
        }
        readContainer((StandInPersistentDataContainer) m.getPersistentDataContainer(), in);
    }

    private static void writeContainer(StandInPersistentDataContainer c, DataOutputStream out) throws IOException {
        Map<NamespacedKey, Object> raw = c.rawValues();
        out.writeInt(raw.size());
        for (Map.Entry<NamespacedKey, Object> e : raw.entrySet()) {
            out.writeUTF(e.getKey().toString());
            writeValue(e.getValue(), out);
        }
    }

    private static void readContainer(StandInPersistentDataContainer c, DataInputStream in) throws IOException {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            c.putRaw(key, readValue(in));
        }
    }

    /**
     * Each value is written with a one-byte type number from 1 to 12, chosen by its Java class,
     * rather than as the NBT tags a real server stores. For example, an Integer 5 becomes byte 3
     * and then the four bytes of 5, and readValue reverses this.
     */
    private static void writeValue(Object v, DataOutputStream out) throws IOException {
        if (v instanceof Byte b) { out.writeByte(1); out.writeByte(b); }
        else if (v instanceof Short s) { out.writeByte(2); out.writeShort(s); }
        else if (v instanceof Integer i) { out.writeByte(3); out.writeInt(i); }
        else if (v instanceof Long l) { out.writeByte(4); out.writeLong(l); }
        else if (v instanceof Float f) { out.writeByte(5); out.writeFloat(f); }
        else if (v instanceof Double d) { out.writeByte(6); out.writeDouble(d); }
        else if (v instanceof String s) { out.writeByte(7); writeLongString(s, out); }
        else if (v instanceof byte[] a) { out.writeByte(8); out.writeInt(a.length); out.write(a); }
        else if (v instanceof int[] a) { out.writeByte(9); out.writeInt(a.length); for (int x : a) out.writeInt(x); }
        else if (v instanceof long[] a) { out.writeByte(10); out.writeInt(a.length); for (long x : a) out.writeLong(x); }
        else if (v instanceof PersistentDataContainer c) { out.writeByte(11); writeContainer((StandInPersistentDataContainer) c, out); }
        else if (v instanceof List<?> list) {
            out.writeByte(12);
            out.writeInt(list.size());
            for (Object o : list) writeValue(o, out);
        } else throw new IllegalArgumentException("Cannot write " + v);
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: return readLongString(in);
            case 8: { byte[] a = new byte[in.readInt()]; in.readFully(a); return a; }
            case 9: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 10: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            case 11: { StandInPersistentDataContainer c = new StandInPersistentDataContainer(); readContainer(c, in); return c; }
            case 12: {
                int n = in.readInt();
                List<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(readValue(in));
                return list;
            }
            default: throw new IOException("Unknown tag " + tag);
        }
    }

    // strings in containers may exceed the 64k limit of writeUTF
    private static void writeLongString(String s, DataOutputStream out) throws IOException {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readLongString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }
}
