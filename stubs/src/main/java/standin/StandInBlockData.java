// Stand-in for the server's block data implementation (Bukkit/Paper server), written from the plug-in's calls.
package standin;

import org.bukkit.Instrument;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.SoundGroup;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Attachable;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Tripwire;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Block data as a material plus a property map ("facing" = "north", "note" = "3", ...). Each
 * instance is a proxy that implements exactly the data type the material names (Material.data),
 * so instanceof checks answer as on a server; the calls are served from the property map.
 */
public final class StandInBlockData implements InvocationHandler {
    private static final List<BlockFace> HORIZONTAL = List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
    private static final List<BlockFace> ALL_SIX = List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN);
    private static final List<BlockFace> ROTATIONS = List.of(BlockFace.SOUTH, BlockFace.SOUTH_SOUTH_WEST, BlockFace.SOUTH_WEST,
            BlockFace.WEST_SOUTH_WEST, BlockFace.WEST, BlockFace.WEST_NORTH_WEST, BlockFace.NORTH_WEST, BlockFace.NORTH_NORTH_WEST,
            BlockFace.NORTH, BlockFace.NORTH_NORTH_EAST, BlockFace.NORTH_EAST, BlockFace.EAST_NORTH_EAST, BlockFace.EAST,
            BlockFace.EAST_SOUTH_EAST, BlockFace.SOUTH_EAST, BlockFace.SOUTH_SOUTH_EAST);

    private final Material material;
    private final Map<String, String> properties = new TreeMap<>();
    private final Set<String> specified = new LinkedHashSet<>();

    private StandInBlockData(Material material) {
        this.material = material;
    }

    /** New data for a block material with its default properties. */
    public static BlockData create(Material material) {
        StandInBlockData h = new StandInBlockData(material);
        h.fillDefaults();
        h.specified.addAll(h.properties.keySet());
        return h.proxy();
    }

    /** Parses "minecraft:id[key=value,...]"; properties not named stay at their defaults (unspecified). */
    public static BlockData parse(String data) {
        String s = data.trim();
        int bracket = s.indexOf('[');
        String id = bracket < 0 ? s : s.substring(0, bracket);
        Material material = Material.matchMaterial(id);
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Could not parse data: " + data);
        StandInBlockData h = new StandInBlockData(material);
        h.fillDefaults();
        if (bracket >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + data);
            String inner = s.substring(bracket + 1, s.length() - 1).trim();
            if (!inner.isEmpty()) {
                for (String pair : inner.split(",")) {
                    String[] kv = pair.split("=", 2);
                    String key = kv[0].trim().toLowerCase(Locale.ROOT);
                    if (kv.length != 2 || !h.properties.containsKey(key)) {
                        throw new IllegalArgumentException("Could not parse data: " + data + " (unknown property " + key + ")");
                    }
                    // Values are stored as written without being checked, so "age=99" parses here,
                    // whereas the server rejects a value that its property does not allow.
                    h.properties.put(key, kv[1].trim().toLowerCase(Locale.ROOT));
                    h.specified.add(key);
                }
            }
        }
        return h.proxy();
    }

    private BlockData proxy() {
        Class<?> type = material.data != null && material.data.isInterface() && BlockData.class.isAssignableFrom(material.data)
                ? material.data : BlockData.class;
        return (BlockData) Proxy.newProxyInstance(BlockData.class.getClassLoader(), new Class<?>[]{type}, this);
    }

    private boolean is(Class<?> iface) {
        return material.data != null && iface.isAssignableFrom(material.data);
    }

    /**
     * Properties exist only for the interfaces listed here, with defaults chosen by interface and
     * material name, whereas the server's data carries every property of the block from the game's
     * definitions, so "minecraft:oak_stairs[shape=straight]" throws here but parses on a server.
     */
    private void fillDefaults() {
        String n = material.name();
        if (is(Ageable.class)) properties.put("age", "0");
        if (is(Directional.class)) properties.put("facing", allowedFacings().contains(BlockFace.UP) && !is(Powerable.class) ? "up" : "north");
        if (is(Levelled.class)) properties.put("level", material == Material.LIGHT ? "15" : "0");
        if (is(Waterlogged.class)) properties.put("waterlogged", "false");
        if (is(Lightable.class)) properties.put("lit", "false");
        if (is(Powerable.class)) properties.put("powered", "false");
        if (is(Openable.class)) properties.put("open", "false");
        if (is(Attachable.class)) properties.put("attached", "false");
        if (is(Rotatable.class)) properties.put("rotation", "0");
        if (is(Bisected.class)) properties.put("half", "bottom");
        if (is(Door.class)) properties.put("hinge", "left");
        if (is(Slab.class)) properties.put("type", "bottom");
        if (is(NoteBlock.class)) {
            properties.put("instrument", Instrument.PIANO.getStateName());
            properties.put("note", "0");
        }
        if (is(Tripwire.class)) properties.put("disarmed", "false");
        if (is(MultipleFacing.class)) {
            boolean on = n.endsWith("MUSHROOM_BLOCK") || n.equals("MUSHROOM_STEM");
            for (BlockFace f : allowedFaces()) properties.put(f.name().toLowerCase(Locale.ROOT), String.valueOf(on));
        }
    }

    /**
     * Facings come from this name list, so a hopper allows only the four horizontal ones here,
     * whereas on the server it may also face down.
     */
    private List<BlockFace> allowedFacings() {
        String n = material.name();
        boolean six = n.endsWith("SHULKER_BOX") || n.equals("DISPENSER") || n.equals("DROPPER") || n.equals("OBSERVER")
                || n.contains("PISTON") || n.equals("END_ROD") || n.equals("AMETHYST_CLUSTER") || n.equals("LIGHTNING_ROD")
                || n.equals("BARREL");
        return six ? ALL_SIX : HORIZONTAL;
    }

    private List<BlockFace> allowedFaces() {
        String n = material.name();
        if (n.endsWith("MUSHROOM_BLOCK") || n.equals("MUSHROOM_STEM") || n.equals("CHORUS_PLANT")) return ALL_SIX;
        if (n.equals("VINE")) return List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP);
        return HORIZONTAL;
    }

    /**
     * Materials not named here get 7, whereas the server reads the maximum from the block's age
     * property, so frosted ice, whose age stops at 3, gets 7 here.
     */
    private int maxAge() {
        return switch (material.name()) {
            case "BEETROOTS", "NETHER_WART", "SWEET_BERRY_BUSH" -> 3;
            case "CACTUS", "SUGAR_CANE", "FIRE" -> 15;
            case "KELP", "CAVE_VINES" -> 25;
            case "CHORUS_FLOWER" -> 5;
            case "BAMBOO" -> 1;
            default -> 7;
        };
    }

    private void put(String key, Object value) {
        if (!properties.containsKey(key)) throw new IllegalArgumentException(material + " has no property " + key);
        properties.put(key, String.valueOf(value).toLowerCase(Locale.ROOT));
        specified.add(key);
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(properties.get(key));
    }

    private int number(String key) {
        return Integer.parseInt(properties.get(key));
    }

    private void range(String what, int value, int min, int max) {
        if (value < min || value > max) throw new IllegalArgumentException(what + " must be between " + min + " and " + max + ": " + value);
    }

    private String asString(boolean hideUnspecified) {
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        StringBuilder props = new StringBuilder();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (hideUnspecified && !specified.contains(e.getKey())) continue;
            if (props.length() > 0) props.append(',');
            props.append(e.getKey()).append('=').append(e.getValue());
        }
        if (props.length() > 0) sb.append('[').append(props).append(']');
        return sb.toString();
    }

    private StandInBlockData copy() {
        StandInBlockData h = new StandInBlockData(material);
        h.properties.putAll(properties);
        h.specified.addAll(specified);
        return h;
    }

    private static StandInBlockData of(Object data) {
        return data != null && Proxy.isProxyClass(data.getClass()) && Proxy.getInvocationHandler(data) instanceof StandInBlockData h ? h : null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        switch (name) {
            case "getMaterial": return material;
            case "getAsString": return asString(args != null && (Boolean) args[0]);
            case "getSoundGroup": return SoundGroup.of(material);
            case "createBlockState": return StandInBlockState.unplaced((BlockData) proxy);
            case "clone": return copy().proxy();
            case "toString": return "BlockData{" + asString(false) + "}";
            case "hashCode": return material.hashCode() * 31 + properties.hashCode();
            case "equals": {
                StandInBlockData o = of(args[0]);
                return o != null && o.material == material && o.properties.equals(properties);
            }
            case "matches": {
                StandInBlockData o = of(args[0]);
                if (o == null || o.material != material) return false;
                for (String key : o.specified) if (!o.properties.get(key).equals(properties.get(key))) return false;
                return true;
            }
            case "merge": {
                StandInBlockData o = of(args[0]);
                // Data from create counts all its properties as specified, so merging it here
                // overwrites every property, whereas the server refuses to merge data that was not
                // made by parsing a string.
                if (o == null || o.material != material) throw new IllegalArgumentException("Data not created via string parsing or of another material");
                StandInBlockData merged = copy();
                for (String key : o.specified) merged.put(key, o.properties.get(key));
                return merged.proxy();
            }
            case "getAge": return number("age");
            case "setAge": range("Age", (Integer) args[0], 0, maxAge()); put("age", args[0]); return null;
            case "getMaximumAge": return maxAge();
            case "getFacing": return BlockFace.valueOf(properties.get("facing").toUpperCase(Locale.ROOT));
            case "setFacing": {
                if (!allowedFacings().contains((BlockFace) args[0])) throw new IllegalArgumentException("Invalid face for " + material + ": " + args[0]);
                put("facing", ((BlockFace) args[0]).name());
                return null;
            }
            case "getFaces": {
                if (method.getDeclaringClass() == Directional.class) return EnumSet.copyOf(allowedFacings());
                Set<BlockFace> faces = EnumSet.noneOf(BlockFace.class);
                for (BlockFace f : allowedFaces()) if (flag(f.name().toLowerCase(Locale.ROOT))) faces.add(f);
                return faces;
            }
            case "getAllowedFaces": return EnumSet.copyOf(allowedFaces());
            case "hasFace": return flag(((BlockFace) args[0]).name().toLowerCase(Locale.ROOT));
            case "setFace": {
                if (!allowedFaces().contains((BlockFace) args[0])) throw new IllegalArgumentException("Invalid face for " + material + ": " + args[0]);
                put(((BlockFace) args[0]).name().toLowerCase(Locale.ROOT), args[1]);
                return null;
            }
            case "getLevel": return number("level");
            case "setLevel": range("Level", (Integer) args[0], 0, 15); put("level", args[0]); return null;
            // Every levelled material reports 0 to 15 here, whereas on the server a composter
            // stops at 8 and a water cauldron runs from 1 to 3.
            case "getMaximumLevel": return 15;
            case "getMinimumLevel": return 0;
            case "isWaterlogged": return flag("waterlogged");
            case "setWaterlogged": put("waterlogged", args[0]); return null;
            case "isLit": return flag("lit");
            case "setLit": put("lit", args[0]); return null;
            case "isPowered": return flag("powered");
            case "setPowered": put("powered", args[0]); return null;
            case "isOpen": return flag("open");
            case "setOpen": put("open", args[0]); return null;
            case "isAttached": return flag("attached");
            case "setAttached": put("attached", args[0]); return null;
            case "isDisarmed": return flag("disarmed");
            case "setDisarmed": put("disarmed", args[0]); return null;
            case "getRotation": return ROTATIONS.get(number("rotation"));
            case "setRotation": {
                int index = ROTATIONS.indexOf((BlockFace) args[0]);
                if (index < 0) throw new IllegalArgumentException("Invalid rotation " + args[0]);
                put("rotation", index);
                return null;
            }
            case "getHalf": return Bisected.Half.valueOf(properties.get("half").toUpperCase(Locale.ROOT));
            case "setHalf": put("half", ((Bisected.Half) args[0]).name()); return null;
            case "getHinge": return Door.Hinge.valueOf(properties.get("hinge").toUpperCase(Locale.ROOT));
            case "setHinge": put("hinge", ((Door.Hinge) args[0]).name()); return null;
            case "getType": return Slab.Type.valueOf(properties.get("type").toUpperCase(Locale.ROOT));
            case "setType": put("type", ((Slab.Type) args[0]).name()); return null;
            case "getInstrument": return Instrument.fromStateName(properties.get("instrument"));
            case "setInstrument": put("instrument", ((Instrument) args[0]).getStateName()); return null;
            case "getNote": return new Note(number("note"));
            case "setNote": put("note", ((Note) args[0]).getId()); return null;
            default:
                // Methods without a case here throw, whereas the server's block data implements
                // each method of its interfaces.
                throw new UnsupportedOperationException("The stand-in block data does not serve " + method);
        }
    }
}
