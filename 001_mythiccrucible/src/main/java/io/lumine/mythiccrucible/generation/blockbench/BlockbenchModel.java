/*
 * Turns a parsed model (textures, cube elements, named bones and display transforms) into pack
 * assets. `populateAssets` first adds one texture entry with animation metadata per model texture
 * to the shared `ModelAssets`. It then reads that same texture list back to choose a particle
 * texture and to resolve each face's texture index. Finally it builds the item model from the
 * cubes that the config leaves visible and stores it on the assets. The nested types hold the
 * parsed data, and the default display classes supply preset hand and slot transforms.
 */
package io.lumine.mythiccrucible.generation.blockbench;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.bukkit.utils.numbers.Maths;
import io.lumine.mythic.bukkit.utils.numbers.Numbers;
import io.lumine.mythiccrucible.generation.ItemModelConfig;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.serialization.ItemModelWrapper;
import io.lumine.mythiccrucible.utils.ResourceLocation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import org.jetbrains.annotations.Nullable;

@Getter
public class BlockbenchModel {
    /**
     * Shared parser for raw animation metadata strings; the registered deserializer handles
     * `MCMeta`, so every texture with `raw_mcmeta` goes through it.
     */
    private static final Gson gson;

    static {
        gson = new GsonBuilder().registerTypeAdapter(BlueprintTexture.MCMeta.class, new MCMetaDeserializer())
                .create();
    }

    protected String name;
    protected String parent;
    protected boolean front_gui_light = true;

    /**
     * Lombok's class-level getter exposes these final maps and arrays directly, so callers fill
     * them in place rather than replacing them.
     */
    protected final int[] resolution = new int[2];
    /**
     * Elements are keyed by their UUID, which is the same id that `Bone.element` stores for
     * membership checks.
     */
    protected final Map<UUID, Element> elements = new HashMap<>();
    protected final Map<Integer, Texture> textures = new HashMap<>();
    /**
     * Bones are looked up here by name when applying the hidden and shown element lists from the
     * config.
     */
    protected final Map<String, Bone> bones = new HashMap<>();
    protected final Map<String, Bone> boneTree = new HashMap<>();
    protected Display display;

    public BlockbenchModel() {
        this.name = null;
        parent = null;
        display = null;
    }

    /**
     * Adds textures to `assets` first, because the particle lookup and face texture resolution
     * below read `assets.getTextures()` by position. The parsed model becomes the built item
     * model, which is stored with `setModel`.
     */
    public void populateAssets(ItemModelConfig modelData, ModelAssets assets) {
        for (var e : textures.entrySet()) {
            var id = e.getKey();
            var bbTexture = e.getValue();

            // Explicit raw metadata takes priority; only when it is absent is the metadata built
            // from the individual frame fields.
            var meta = bbTexture.raw_mcmeta == null ? new BlueprintTexture.MCMeta()
                    : gson.fromJson(bbTexture.raw_mcmeta, BlueprintTexture.MCMeta.class);
            if (bbTexture.raw_mcmeta == null) {
                meta.setFrametime(bbTexture.frame_time);
                // Interpolation is set to `null` rather than `false` when off, so the property
                // stays unset instead of carrying an explicit false.
                meta.setInterpolate(bbTexture.frame_interpolate ? true : null);
                if (bbTexture.frame_order != null) {
                    for (var frame : bbTexture.frame_order)
                        meta.addFrame(frame);
                }
            } else {
                // Parsed raw metadata is flagged so that it is always generated, even without the
                // frame fields.
                meta.setMustGenerate(true);
            }

            var texture = new BlueprintTexture();
            texture.setId(id);
            texture.setFrameWidth(bbTexture.uvWidth);
            texture.setFrameHeight(bbTexture.uvHeight);
            // A folder of "blocks" and name "stone" gives "blocks/stone"; a null or empty folder
            // leaves just the name.
            var resourcePath = (bbTexture.folder != null && !bbTexture.folder.isEmpty())
                    ? (bbTexture.folder + "/" + bbTexture.name)
                    : bbTexture.name;
            texture.setPath(new ResourceLocation(bbTexture.namespace, resourcePath));
            texture.setMcMeta(meta);
            texture.setSource(bbTexture.source);
            assets.getTextures().add(texture);
        }

        var javaItemModel = new ItemModelWrapper();
        if (parent != null)
            javaItemModel.setParent(parent);
        if (front_gui_light)
            javaItemModel.setGui_light("front");

        // The particle texture is the first texture whose path contains "particle"; if none
        // matches, the first texture in the list is used instead. With no textures at all, no
        // particle entry is written.
        boolean hasParticleTexture = false;
        for (var texture : assets.getTextures()) {
            if (!texture.getPath().getPath().contains("particle"))
                continue;

            var texturePath = texture.getPath().getPath();
            // The doubled backslash sequence is replaced first so that it becomes a single "/"
            // rather than two.
            texturePath = texturePath.replace("\\\\", "/");
            texturePath = texturePath.replace("\\", "/");
            // Textures in the minecraft namespace under `block/` or `item/` keep a "minecraft:"
            // prefix; every other path gets the configured pack namespace prepended.
            if (texture.getPath().getNamespace().equals("minecraft")
                    && (texture.getPath().getPath().startsWith("block/")
                    || texture.getPath().getPath().startsWith("item/"))) {
                texturePath = "minecraft:" + texturePath;
            } else {
                texturePath = PackGenerationManager.prependNamespace() + texturePath;
            }
            javaItemModel.getTextures().put("particle", texturePath);
            hasParticleTexture = true;
            break;
        }

        if (!hasParticleTexture && !assets.getTextures().isEmpty()) {
            var firstTexture = assets.getTextures().get(0);
            var texturePath = firstTexture.getPath().getPath();
            texturePath = texturePath.replace("\\\\", "/");
            texturePath = texturePath.replace("\\", "/");
            if (firstTexture.getPath().getNamespace().equals("minecraft")
                    && (firstTexture.getPath().getPath().startsWith("block/")
                    || firstTexture.getPath().getPath().startsWith("item/"))) {
                texturePath = "minecraft:" + texturePath;
            } else {
                texturePath = PackGenerationManager.prependNamespace() + texturePath;
            }
            javaItemModel.getTextures().put("particle", texturePath);
        }

        // Only `Cube` elements become geometry; `NullObject` and plain `Element` entries are
        // skipped.
        for (var e : elements.entrySet()) {
            var bbElement = e.getValue();
            if (!(bbElement instanceof Cube))
                continue;

            var cube = (Cube) bbElement;
            var elementUUID = bbElement.getUuid();

            // Check element visibility
            var shown = true;
            // Hidden bones are applied first and shown bones second, so an element listed under
            // both ends up shown. Bone names missing from `bones` are ignored. Membership is
            // checked recursively through child bones.
            for (var hiddenBones : modelData.getHiddenElements()) {
                var hiddenData = bones.get(hiddenBones);
                if (hiddenData == null)
                    continue;
                if (!hiddenData.isElementOf(elementUUID))
                    continue;
                shown = false;
            }
            for (var shownBones : modelData.getShownElements()) {
                var boneData = bones.get(shownBones);
                if (boneData == null)
                    continue;
                if (!boneData.isElementOf(elementUUID))
                    continue;
                shown = true;
            }
            if (!shown)
                continue;

            var element = new ItemModelWrapper.JavaElement();
            // The cube's corners are passed together with its inflate amount and a zero vector.
            element.from(new float[]{0, 0, 0}, cube.from, cube.inflate);
            element.to(new float[]{0, 0, 0}, cube.to, cube.inflate);
            element.setRotation(cube.rotation());
            for (var faceEntry : cube.faces.entrySet()) {
                var dir = faceEntry.getKey();
                var bbFace = faceEntry.getValue();
                // Faces with texture -1 or zero-area UVs are dropped entirely rather than emitted.
                if (bbFace.isEmpty())
                    continue;

                var face = new ItemModelWrapper.JavaElement.Face();
                face.setRotation(bbFace.rotation);

                // The face's texture number is used as a position in the assets' texture list, not
                // as a key into the `textures` map. An out-of-range number keeps the face but maps
                // its UVs against a 16 by 16 size.
                if (assets.getTextures().size() > bbFace.texture) {
                    var texture = assets.getTextures().get(bbFace.texture);
                    if (texture != null) {
                        face.uv(texture.getFrameWidth(), texture.getFrameHeight(), bbFace.uv);
                        // A texture with id 0 gives the face reference "#0", and the model's
                        // texture map gets key "0" pointing at the resolved path.
                        face.setTexture("#" + texture.getId());
                        if (bbFace.tintindex != null)
                            face.setTintindex(bbFace.tintindex);

                        var texturePath = texture.getPath().getPath();
                        texturePath = texturePath.replace("\\\\", "/");
                        texturePath = texturePath.replace("\\", "/");
                        if (texture.getPath().getNamespace().equals("minecraft")
                                && (texture.getPath().getPath().startsWith("block/")
                                || texture.getPath().getPath().startsWith("item/"))) {
                            texturePath = "minecraft:" + texturePath;
                        } else {
                            texturePath = PackGenerationManager.prependNamespace() + texturePath;
                        }
                        javaItemModel.getTextures().put(String.valueOf(texture.getId()), texturePath);
                    }
                } else {
                    face.uv(16, 16, bbFace.uv);
                }

                element.getFaces().put(dir, face);
            }
            // An element whose faces were all empty is left out of the model.
            if (!element.getFaces().isEmpty())
                javaItemModel.addElement(element);
        }
        // The display may be null if none was set; it is passed through unchanged.
        javaItemModel.setDisplay(display);

        assets.setModel(javaItemModel);
    }

    @Getter
    public static class Element {
        protected String name;
        protected UUID uuid;
        protected boolean export = true;
    }

    @Getter
    public static class NullObject extends Element {
        protected final float[] position = new float[3];
    }

    @Getter
    public static class Cube extends Element {
        /**
         * Lombok's getter exposes this as a public accessor.
         */
        private static final float ANGLE_FACTOR = 0.044444446F;

        protected final float[] from = new float[3];
        protected final float[] to = new float[3];
        protected final float[] rotation = new float[3];
        protected final float[] origin = new float[3];
        protected final Map<String, Face> faces = new HashMap<>();
        protected float inflate;

        public float width() {
            return Math.abs(to[0] - from[0]);
        }

        public float height() {
            return Math.abs(to[1] - from[1]);
        }

        public float depth() {
            return Math.abs(to[2] - from[2]);
        }

        /**
         * Returns null when all three angles are zero. The index from `absMax` picks the single
         * axis kept: 1 maps to "y", 2 to "z", anything else to "x". For example, {0, 22.5, 0} has
         * two zeros, so nothing is logged, and if index 1 is returned the result is axis "y" with
         * angle 22.5.
         */
        @Nullable
        public ItemModelWrapper.JavaElement.Rotation rotation() {
            int zeros = 0;
            for (float angle : rotation) {
                zeros += (angle == 0) ? 1 : 0;
            }
            if (zeros == 3)
                return null;

            // With two or more non-zero angles only one axis can be written, so an error is logged
            // and the remaining angles are not carried into the result.
            if (zeros <= 1) {
                Log.error("multiple rotations");
            }

            final var javaRotation = new ItemModelWrapper.JavaElement.Rotation();
            final var i = Numbers.absMax(rotation[0], rotation[1], rotation[2]);
            String s = switch (i) {
                case 1 -> "y";
                case 2 -> "z";
                default -> "x";
            };
            javaRotation.setAxis(s);
            float angle = rotation[i];
            javaRotation.setAngle(angle);

            javaRotation.origin(new float[]{0, 0, 0}, origin);

            return javaRotation;
        }

        @Data
        public static class Face {
            /**
             * UV corners in order u1, v1, u2, v2, which `isEmpty` compares pairwise.
             */
            protected final float[] uv = new float[4];
            protected int rotation;
            protected int texture;
            protected Integer tintindex = null;

            public boolean isEmpty() {
                // For example, uv {0, 0, 0, 16} has u1 equal to u2, so the face counts as empty
                // even with a valid texture.
                return texture == -1 || Maths.isSimilar(uv[0], uv[2]) || Maths.isSimilar(uv[1], uv[3]);
            }
        }
    }

    @Getter
    public static class Bone {
        /**
         * Holds only the UUIDs of elements attached directly to this bone; nested ones live in
         * `childBone`.
         */
        protected final Set<UUID> element = new HashSet<>();
        protected final Map<String, Bone> childBone = new HashMap<>();
        protected String name;
        protected UUID uuid;
        protected boolean export = true;

        /**
         * Searches depth-first, checking this bone's own elements before each child subtree, and
         * returns on the first match.
         */
        public boolean isElementOf(UUID uuid) {
            if (element.contains(uuid))
                return true;

            for (Bone child : childBone.values()) {
                var bool = child.isElementOf(uuid);
                if (bool)
                    return true;
            }
            return false;
        }

    }

    @Getter
    public static class Texture {
        protected String name;
        protected String folder;
        protected String namespace;
        protected String id;
        /**
         * These frame fields are used only when `raw_mcmeta` is null.
         */
        protected int frame_time;
        protected int[] frame_order;
        protected boolean frame_interpolate;
        protected UUID uuid;
        protected String raw_mcmeta;
        protected String source;
        /**
         * The UV size of one frame, copied into the texture's frame width and height and later
         * used to scale face UVs.
         */
        protected int uvWidth;
        protected int uvHeight;
    }

    @Data
    public static class Display {
        protected DisplayParameters thirdperson_righthand;
        protected DisplayParameters thirdperson_lefthand;
        protected DisplayParameters firstperson_righthand;
        protected DisplayParameters firstperson_lefthand;
        protected DisplayParameters ground;
        protected DisplayParameters gui;
        protected DisplayParameters head;
        protected DisplayParameters fixed;

        @Data
        @AllArgsConstructor
        public static class DisplayParameters {
            /**
             * The presets below always give three values for rotation, translation and scale.
             */
            private List<Double> rotation;
            private List<Double> translation;
            private List<Double> scale;
        }

        /**
         * Shield preset that sets every slot except `head`.
         */
        public static class DefaultShieldDisplay extends Display {
            public DefaultShieldDisplay() {
                this.thirdperson_righthand = new DisplayParameters(List.of(0d, 90d, 0d),
                        List.of(10d, 6d, -4d),
                        List.of(1d, 1d, 1d)
                );
                this.thirdperson_lefthand = new DisplayParameters(List.of(0d, 90d, 0d),
                        List.of(10d, 6d, 12d),
                        List.of(1d, 1d, 1d)
                );

                this.firstperson_righthand = new DisplayParameters(List.of(0d, 180d, 5d),
                        List.of(-10d, 2d, -10d),
                        List.of(1.25d, 1.25d, 1.25d)
                );
                this.firstperson_lefthand = new DisplayParameters(List.of(0d, 180d, 5d),
                        List.of(10d, 0d, -10d),
                        List.of(1.25d, 1.25d, 1.25d)
                );

                this.ground = new DisplayParameters(List.of(0d, 0d, 0d),
                        List.of(4d, 4d, 2d),
                        List.of(0.25d, 0.25d, 0.25d)
                );

                this.gui = new DisplayParameters(List.of(15d, -25d, -5d),
                        List.of(2d, 3d, 0d),
                        List.of(0.65d, 0.65d, 0.65d)
                );

                this.fixed = new DisplayParameters(List.of(0d, 180d, 0d),
                        List.of(-2d, 4d, -5d),
                        List.of(0.5d, 0.5d, 0.5d)
                );
            }
        }

        /**
         * Bow preset that fills only the four hand slots; ground, gui, head and fixed stay null.
         */
        public static class DefaultBowDisplay extends Display {
            public DefaultBowDisplay() {
                this.thirdperson_righthand = new DisplayParameters(List.of(-80d, 260d, -40d),
                        List.of(-1d, -2d, 2.5d),
                        List.of(0.9d, 0.9d, 0.9d)
                );
                this.thirdperson_lefthand = new DisplayParameters(List.of(-80d, -280d, 40d),
                        List.of(-1d, -2d, 2.5d),
                        List.of(0.9d, 0.9d, 0.9d)
                );

                this.firstperson_righthand = new DisplayParameters(List.of(0d, -90d, 25d),
                        List.of(1.13d, 3.2d, 1.13d),
                        List.of(0.68d, 0.68d, 0.68d)
                );
                this.firstperson_lefthand = new DisplayParameters(List.of(0d, 90d, -25d),
                        List.of(1.13d, 3.2d, 1.13d),
                        List.of(0.68d, 0.68d, 0.68d)
                );
            }
        }

        @Data
        public static class DefaultCrossbowDisplay extends Display {
            public DefaultCrossbowDisplay() {
                this.thirdperson_righthand = new DisplayParameters(List.of(-90d, 0d, -60d),
                        List.of(2d, 0.1d, -3d),
                        List.of(0.9d, 0.9d, 0.9d)
                );
                this.thirdperson_lefthand = new DisplayParameters(List.of(-90d, 0d, 30d),
                        List.of(2d, 0.1d, -3d),
                        List.of(0.9d, 0.9d, 0.9d)
                );

                this.firstperson_righthand = new DisplayParameters(List.of(-90d, 0d, -55d),
                        List.of(1.13d, 3.2d, 1.13d),
                        List.of(0.68d, 0.68d, 0.68d)
                );
                this.firstperson_lefthand = new DisplayParameters(List.of(-90d, 0d, 35d),
                        List.of(1.13d, 3.2d, 1.13d),
                        List.of(0.68d, 0.68d, 0.68d)
                );
            }
        }
    }
}
