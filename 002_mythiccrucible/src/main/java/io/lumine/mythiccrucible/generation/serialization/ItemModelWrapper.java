/*
 * Builds one item model in the layout of a Minecraft Java resource-pack model: a parent model,
 * texture layers, display transforms, cuboid elements and overrides chosen by predicates. The
 * Material constructor fills in a default parent, textures and vanilla predicate overrides, and
 * callers then add custom_model_data overrides with addModel and geometry with addElement.
 * addElement records the furthest coordinate from the block centre 8, and scaleToFit reads that
 * value to shrink every element in place, so all elements must be added before scaling. The
 * transient fields hold working state: the name, that furthest distance and the ids used by
 * addModel.
 */
package io.lumine.mythiccrucible.generation.serialization;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythiccrucible.generation.blockbench.BlockbenchModel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.GlassPane;
import org.bukkit.block.data.type.HangingSign;
import org.bukkit.block.data.type.Sign;

public class ItemModelWrapper {

    // For scaling to fit
    private static final float DIST_DIVIDER = 1/24f;

    // Handheld set
    private static final Collection<Material> HANDHELD = Sets.newConcurrentHashSet();

    // Generate handheld set members
    static {
        // Matching is by enum name suffix only, so DIAMOND_SWORD or WOODEN_HOE lands in the set
        // and the constructor gives it the handheld parent.
        for (Material mat : Material.values()) {
            String name = mat.name();
            if (name.endsWith("SWORD") || name.endsWith("AXE") || name.endsWith("SHOVEL") || name.endsWith("PICKAXE") || name.endsWith("HOE"))
                HANDHELD.add(mat);
        }
    }

    /**
     * Stays item/generated unless a constructor branch replaces it.
     */
    @Getter
    @Setter
    private String parent = "minecraft:item/generated";

    @Getter
    @Setter
    private String gui_light = null;

    @Getter
    private Map<String, String> textures = new HashMap<>();

    /**
     * Created on the first add, so clearOverrides and sortOverrides must return early while it is
     * still null.
     */
    private List<JavaOverride> overrides = null;

    /**
     * Stays null until addElement, and scaleToFit only reads it once maxDistToOrigin exceeds 24,
     * which only addElement can cause.
     */
    @Getter
    private List<JavaElement> elements = null;

    @Getter
    @Setter
    private BlockbenchModel.Display display = null;

    // Name
    private transient String name;

    // For scaling down
    private transient float maxDistToOrigin = 0;

    // Custom model data ids added through addModel
    @Getter
    private transient Collection<Integer> usedModels = Sets.newConcurrentHashSet();

    public ItemModelWrapper() {}

    public ItemModelWrapper(final Material material) {
        // Checks run in a fixed order: plain blocks get their block model and no textures (STONE
        // gives minecraft:block/stone); then tools; then glass panes; then the per-item switch.
        if (isParentModelBlock(material)) {
            parent = "minecraft:block/" + material.toString().toLowerCase(); // Use block model
        } else if (HANDHELD.contains(material)) {
            parent = "minecraft:item/handheld";
            textures.put("layer0", "item/" + material.toString().toLowerCase());
        } else if (material.data == GlassPane.class)
            textures.put("layer0", "block/" + material.toString().toLowerCase().replace("_pane", ""));
        else
            switch (material) {
                case BOW:
                    display = new BlockbenchModel.Display.DefaultBowDisplay();
                    parent = "minecraft:item/generated";
                    textures.put("layer0", "item/bow");
                    // The bow's pulling states are added in order of rising pull, so each later
                    // override covers a stronger draw.
                    addPredicate("item/bow_pulling_0", "pulling", 1);
                    addPredicate("item/bow_pulling_1", Map.of("pulling", 1, "pull", 0.65));
                    addPredicate("item/bow_pulling_2", Map.of("pulling", 1, "pull", 0.9));
                    break;
                case CROSSBOW:
                    display = new BlockbenchModel.Display.DefaultCrossbowDisplay();
                    parent = "minecraft:item/generated";
                    textures.put("layer0", "item/crossbow_standby");
                    addPredicate("item/crossbow_pulling_0", "pulling", 1);
                    addPredicate("item/crossbow_pulling_1", Map.of("pulling", 1, "pull", 0.58));
                    addPredicate("item/crossbow_pulling_2", Map.of("pulling", 1, "pull", 1.0));
                    addPredicate("item/crossbow_arrow", "charged", 1);
                    addPredicate("item/crossbow_firework", Map.of("charged", 1, "firework", 1));
                    break;
                case FISHING_ROD:
                    parent = "minecraft:item/handheld_rod";
                    textures.put("layer0", "item/fishing_rod");
                    addPredicate("item/fishing_rod_cast", "cast", 1);
                    break;
                case LEATHER_HELMET:
                    textures.put("layer0", "item/leather_helmet");
                    textures.put("layer1", "item/leather_helmet_overlay");
                    break;
                case LEATHER_CHESTPLATE:
                    textures.put("layer0", "item/leather_chestplate");
                    textures.put("layer1", "item/leather_chestplate_overlay");
                    break;
                case LEATHER_LEGGINGS:
                    textures.put("layer0", "item/leather_leggings");
                    textures.put("layer1", "item/leather_leggings_overlay");
                    break;
                case LEATHER_BOOTS:
                    textures.put("layer0", "item/leather_boots");
                    textures.put("layer1", "item/leather_boots_overlay");
                    break;
                case LINGERING_POTION:
                    textures.put("layer0", "item/potion_overlay");
                    textures.put("layer1", "item/lingering_potion");
                    break;
                case POTION:
                    textures.put("layer0", "item/potion_overlay");
                    textures.put("layer1", "item/potion");
                    break;
                case SPLASH_POTION:
                    textures.put("layer0", "item/potion_overlay");
                    textures.put("layer1", "item/splash_potion");
                    break;
                case SHIELD:
                    display = new BlockbenchModel.Display.DefaultShieldDisplay();
                    // The shield uses the built-in entity renderer, so no texture layers are set.
                    parent = "minecraft:builtin/entity";
                    addPredicate("item/shield_blocking", "blocking", 1);
                    break;
                case TIPPED_ARROW:
                    textures.put("layer0", "item/tipped_arrow_head");
                    textures.put("layer1", "item/tipped_arrow_base");
                    break;
                default:
                    // Any other item is a flat sprite named after its material, such as item/apple
                    // for APPLE.
                    parent = "minecraft:item/generated";
                    textures.put("layer0", "item/" + material.toString().toLowerCase());
                    break;

            }
    }

    public boolean isParentModelBlock(final Material mat) {
        // Returns true only for blocks whose item shows the block model. Doors, panes, crops,
        // signs and hanging signs are excluded, as is any material whose name ends in BOAT.
        if (mat.isBlock())
            return mat.data != Door.class && mat.data != GlassPane.class && mat.data != Ageable.class && mat.data != HangingSign.class && mat.data != Sign.class && !mat.toString().endsWith("BOAT");
        return false;
    }

    @SuppressWarnings("UnusedReturnValue")
    public JavaOverride addModel(String model, int id) {
        if (overrides == null)
            overrides = Lists.newArrayList();
        final JavaOverride override = new JavaOverride(model, id);
        overrides.add(override);
        usedModels.add(id);
        return override;
    }

    @SuppressWarnings("UnusedReturnValue")
    public JavaOverride addPredicate(String model, String predicate, Object value) {
        if (overrides == null)
            overrides = Lists.newArrayList();
        final JavaOverride override = new JavaOverride(model, predicate, value);
        overrides.add(override);
        return override;
    }

    @SuppressWarnings("UnusedReturnValue")
    public JavaOverride addPredicate(String model, Map<String, Object> predicates) {
        if (overrides == null)
            overrides = Lists.newArrayList();
        final JavaOverride override = new JavaOverride(model, predicates);
        overrides.add(override);
        return override;
    }

    /**
     * Only the override list is emptied; the ids in usedModels remain.
     */
    public void clearOverrides() {
        if (overrides == null) return;
        overrides.clear();
    }

    public void sortOverrides() {
        if (overrides == null) return;
        // Collections.sort is stable. Predicate-only overrides count as id 0, so they sort first
        // and keep their relative order, followed by custom_model_data entries in ascending id
        // order.
        Collections.sort(overrides);
    }

    public void addElement(JavaElement element) {
        if (elements == null)
            elements = Lists.newArrayList();
        elements.add(element);
        // The distance is measured from the centre 8 on each axis. An element running from x 0 to
        // x 40 gives max(8, 32) = 32.
        for (int i = 0; i < 3; i++)
            maxDistToOrigin = Math.max(Math.max(Math.abs(element.from[i] - 8), Math.abs(element.to[i] - 8)), maxDistToOrigin);
    }

    public int scaleToFit() {
        // A distance up to 24, which is 16 beyond each side of the block, needs no shrinking, and
        // the elements are left untouched.
        if (maxDistToOrigin <= 24) return 1;
        // For a distance of 32: 32/24 = 1.33, ceil gives size 2, and scale is 0.5. A coordinate of
        // 40 maps to (40-8)*0.5+8 = 24, and -20 maps to -6.
        int size = (int) Math.ceil(maxDistToOrigin * DIST_DIVIDER);
        float scale = 1f/size;
        float max = 32;
        // clamp to first entity block size (-16)
        for (JavaElement element : elements) {
            float[] origin = element.getRotation() == null ? null : element.getRotation().origin;
            for (int i = 0; i < 3; i++) {
                // After scaling about the centre, from and to are clamped to the range -16 to 32.
                // The rotation origin below is scaled the same way but is not clamped.
                element.from[i] = Numbers.clamp((element.from[i] - 8) * scale + 8f,-16 , max);
                element.to[i] = Numbers.clamp((element.to[i] - 8) * scale + 8f,-16, max);
                if (origin != null)
                    origin[i] = (origin[i] - 8) * scale + 8f;
            }
        }
        // Returns the integer divisor that was applied, which is 1 when nothing changed.
        return size;
    }

    /**
     * Holds one override entry: a model path and its predicate map. Entries are ordered by their
     * custom_model_data value.
     */
    public static class JavaOverride implements Comparable<JavaOverride> {

        private final Map<String, Object> predicate;

        @Getter
        private final String model;

        public JavaOverride(String model, String predicate, Object value) {
            this.model = model;
            this.predicate = Maps.newHashMap();
            this.predicate.put(predicate, value);
        }

        public JavaOverride(String model, Map<String, Object> predicates) {
            this.model = model;
            this.predicate = Maps.newHashMap();
            for (Map.Entry<String, Object> entry : predicates.entrySet())
                predicate.put(entry.getKey(), entry.getValue());
        }

        /**
         * The id is stored as a Long under custom_model_data, which compareTo reads back.
         */
        public JavaOverride(String model, long id) {
            this.model = model;
            this.predicate = Maps.newHashMap();
            this.predicate.put("custom_model_data", id);
        }

        public void addPredicate(String key, Object value) {
            this.predicate.put(key, value);
        }

        @Override
        public int compareTo(ItemModelWrapper.JavaOverride other) {
            // An entry without the key counts as 0. An Integer or Long value is accepted, and any
            // other type fails the cast to long.
            Object a = predicate.getOrDefault("custom_model_data", 0L);
            Object b = other.getPredicate().getOrDefault("custom_model_data", 0L);
            long id;
            if (a instanceof Integer aInt)
                id = aInt.longValue();
            else
                id = (long) a;
            long otherId;
            if (b instanceof Integer bInt)
                otherId = bInt.longValue();
            else
                otherId = (long) b;
            return Long.compare(id, otherId);
        }

        public Map<String, Object> getPredicate() { return predicate; }

    }

    /**
     * Holds one cuboid: opposite corners in model units, faces keyed by direction name, and an
     * optional rotation.
     */
    public static class JavaElement {

        @Getter
        private final float[] from = new float[3];

        @Getter
        private final float[] to = new float[3];

        @Getter
        private final Map<String, Face> faces = new HashMap<>();

        @Getter
        @Setter
        private Rotation rotation;

        public JavaElement() {}

        public void from(final float[] origin, final float[] globalFrom, final float inflate) {
            // Corners are made relative to origin. Inflate pushes from outward here and to outward
            // in to(), so the box grows on every side: global x 4 to 12 with inflate 1 gives 3 to
            // 13.
            from[0] = globalFrom[0] - origin[0] - inflate;
            from[1] = globalFrom[1] - origin[1] - inflate;
            from[2] = globalFrom[2] - origin[2] - inflate;
        }

        public void to(final float[] origin, final float[] globalTo, final float inflate) {
            to[0] = globalTo[0] - origin[0] + inflate;
            to[1] = globalTo[1] - origin[1] + inflate;
            to[2] = globalTo[2] - origin[2] + inflate;
        }

        public static class Rotation {

            /**
             * Defaults to the block centre.
             */
            @Getter
            private final float[] origin = new float[] {8, 8, 8};

            @Getter
            @Setter
            private float angle;

            @Getter
            @Setter
            private String axis = "x";

            public Rotation() {}

            public void origin(final float[] origin, final float[] globalOrigin) {
                // Uses the same origin subtraction as from and to, so the pivot stays in the
                // element's coordinate space.
                this.origin[0] = globalOrigin[0] - origin[0];
                this.origin[1] = globalOrigin[1] - origin[1];
                this.origin[2] = globalOrigin[2] - origin[2];
            }

        }

        public static class Face {
            @Getter
            private final float[] uv = new float[4]; // 0 - 16

            @Getter
            @Setter
            private int rotation;

            @Getter
            @Setter
            private String texture = "";

            /**
             * Stays null when the face is not tinted.
             */
            @Getter
            @Setter
            private Integer tintindex = null;

            public Face() {}

            public void uv(final int width, final int height, final float[] uv) {
                final float factorU;
                final float factorV;

                // Converts texture pixels to the model's 0 to 16 UV range. For a 32-pixel-wide
                // texture, u 16 becomes 8. A width or height of 0 gives Infinity, because this is
                // float division.
                factorU = 16f / width;
                factorV = 16f / height;

                this.uv[0] = uv[0] * factorU; // x0
                this.uv[1] = uv[1] * factorV; // y0
                this.uv[2] = uv[2] * factorU; // x1
                this.uv[3] = uv[3] * factorV; // y1
            }

        }
    }
}
