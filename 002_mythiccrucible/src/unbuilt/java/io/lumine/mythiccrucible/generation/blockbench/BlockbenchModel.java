/*
 * Converts a parsed Blockbench model into item resource-pack assets. populateAssets first turns
 * each model texture into a BlueprintTexture with its animation metadata. It then turns the
 * visible cubes into item model elements whose faces point at those textures, and stores the
 * finished model, with its display transforms, in the given ModelAssets. Bones decide visibility
 * through a recursive search of their element UUIDs, and Cube.rotation reduces a three-axis
 * rotation to the single axis and 22.5-degree step the item format allows. The texture loop must
 * run before the element loop, because faces look their textures up in the list it fills.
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"FieldCanBeLocal", "FieldMayBeFinal", "unused", "DanglingJavadoc"})
@Getter
public class BlockbenchModel {

    // Parses raw mcmeta JSON strings through the custom MCMeta deserializer; one instance is
    // shared by the whole class.
    private static final Gson gson = new GsonBuilder()
        .registerTypeAdapter(BlueprintTexture.MCMeta.class, new MCMetaDeserializer())
        .create();

    protected String name = null;
    protected String parent = null;
    // When true, populateAssets writes gui_light "front" into the item model; when false the field
    // is left unset.
    protected boolean front_gui_light = true;
    protected final int[] resolution = new int[2];
    protected final Map<UUID, Element> elements = new HashMap<>();
    protected final Map<Integer, Texture> textures = new HashMap<>();
    // Bones keyed by name; populateAssets resolves the hidden and shown names from ItemModelConfig
    // against this map, and names with no entry are skipped.
    protected final Map<String, Bone> bones = new HashMap<>();
    protected final Map<String, Bone> boneTree = new HashMap<>();
    // Copied as-is into the item model at the end of populateAssets, so it may stay null.
    protected Display display = null;

    // Fills assets with textures and an item model. Textures are appended to assets.getTextures(),
    // and faces later fetch them by list position using their texture number, so a face numbered 2
    // reads the third entry in that list.
    public void populateAssets(ItemModelConfig modelData, ModelAssets assets) {
        for (var entry : textures.entrySet()) {
            Integer i = entry.getKey();
            var bbTexture = entry.getValue();
            BlueprintTexture.MCMeta mcmeta;
            // Without raw mcmeta JSON, the animation metadata is built from the frame fields;
            // interpolate is set to true or left null, never false.
            if (bbTexture.raw_mcmeta == null) {
                mcmeta = new BlueprintTexture.MCMeta();
                mcmeta.setFrametime(bbTexture.frame_time);
                mcmeta.setInterpolate(bbTexture.frame_interpolate ? true : null);
                if (bbTexture.frame_order != null) {
                    for (int frame : bbTexture.frame_order) {
                        mcmeta.addFrame(frame);
                    }
                }
            }
            else {
                // Raw JSON replaces the frame fields entirely and marks the metadata as one that
                // must be generated.
                mcmeta = gson.fromJson(bbTexture.raw_mcmeta, BlueprintTexture.MCMeta.class);
                mcmeta.setMustGenerate(true);
            }

            var texture = new BlueprintTexture();
            texture.setId(i);
            texture.setFrameWidth(bbTexture.uvWidth);
            texture.setFrameHeight(bbTexture.uvHeight);

            // A folder "armor" with name "helm.png" gives "armor/helm.png"; a null or empty folder
            // uses the name alone.
            String path = bbTexture.folder != null && !bbTexture.folder.isEmpty()
                ? bbTexture.folder + "/" + bbTexture.name
                : bbTexture.name;
            texture.setPath(new ResourceLocation(bbTexture.namespace, path));
            texture.setMcMeta(mcmeta);
            texture.setSource(bbTexture.source);

            assets.getTextures().add(texture);
        }

        ItemModelWrapper javaItemModel = new ItemModelWrapper();
        if (this.getParent() != null) javaItemModel.setParent(this.getParent());
        if (this.isFront_gui_light()) javaItemModel.setGui_light("front");

        // Convert the visible cubes to item model elements; a listed shown bone overrides a hidden one
        for (var entry : this.getElements().entrySet()) {
            Element bbElement = entry.getValue();
            if (bbElement instanceof Cube bbCube) {
                var elementUUID = bbElement.getUuid();

                var shown = true;
                // Each hidden bone name clears visibility for cubes anywhere in its subtree; the
                // shown loop runs afterwards, so a cube under a bone listed in both ends up
                // visible.
                for (var hiddenBones : modelData.getHiddenElements()) {
                    var hiddenData = this.getBones().get(hiddenBones);
                    if (hiddenData == null) continue;
                    if (hiddenData.isElementOf(elementUUID)) {
                        shown = false;
                    }
                }
                for (var shownBones : modelData.getShownElements()) {
                    var boneData = this.getBones().get(shownBones);
                    if (boneData == null) continue;
                    if (boneData.isElementOf(elementUUID)) {
                        shown = true;
                    }
                }
                if (!shown) continue;

                ItemModelWrapper.JavaElement jElement = new ItemModelWrapper.JavaElement();
                // Corners are passed with a zero offset and the cube's inflate amount; the
                // rotation may be null for an unrotated cube.
                jElement.from(new float[]{0, 0, 0}, bbCube.from, bbCube.inflate);
                jElement.to(new float[]{0, 0, 0}, bbCube.to, bbCube.inflate);
                jElement.setRotation(bbCube.rotation());

                for (var faceEntry : bbCube.faces.entrySet()) {
                    String dir = faceEntry.getKey();
                    Cube.Face bbFace = faceEntry.getValue();
                    // Faces without a texture or with zero-area UVs are dropped, so a cube whose
                    // faces are all empty adds no element at all.
                    if (bbFace.isEmpty()) continue;

                    ItemModelWrapper.JavaElement.Face jFace = new ItemModelWrapper.JavaElement.Face();
                    jFace.setRotation(bbFace.rotation);

                    // Only face numbers below the texture list size resolve a texture; a larger
                    // number keeps the face but scales its UVs against a 16 by 16 default and sets
                    // no texture reference.
                    if (assets.getTextures().size() > bbFace.texture) {
                        BlueprintTexture texture = assets.getTextures().get(bbFace.texture);
                        if (texture != null) {
                            jFace.uv(texture.getFrameWidth(), texture.getFrameHeight(), bbFace.uv);
                            // The face names a texture variable after the texture id, and the same
                            // key goes into the model's texture map below, so many faces sharing a
                            // texture write one entry with the same path.
                            jFace.setTexture("#" + texture.getId());
                            if (bbFace.tintindex != null) jFace.setTintindex(bbFace.tintindex);

                            String resolvedTexturePath = texture.getPath().getPath();
                            // Both doubled and single backslashes become forward slashes, so a
                            // path written as items\sword becomes items/sword.
                            resolvedTexturePath = resolvedTexturePath.replace("\\\\", "/");
                            resolvedTexturePath = resolvedTexturePath.replace("\\", "/");
                            // Vanilla block and item textures keep the minecraft namespace; every
                            // other texture is prefixed with the pack's full namespace from
                            // PackGenerationManager. The test reads the path before backslashes
                            // were replaced.
                            if (texture.getPath().getNamespace().equals("minecraft") && (texture.getPath().getPath().startsWith("block/") || texture.getPath().getPath().startsWith("item/"))) {
                                resolvedTexturePath = "minecraft:" + resolvedTexturePath;
                            }
                            else {
                                resolvedTexturePath = PackGenerationManager.getFullNamespace() + resolvedTexturePath;
                            }
                            javaItemModel.getTextures().put(String.valueOf(texture.getId()), resolvedTexturePath);
                        }
                    }
                    else {
                        jFace.uv(16, 16, bbFace.uv);
                    }

                    jElement.getFaces().put(dir, jFace);
                }
                if (!jElement.getFaces().isEmpty()) {
                    javaItemModel.addElement(jElement);
                }
            }
        }

        javaItemModel.setDisplay(display);
        assets.setModel(javaItemModel);
    }

    @Getter
    @Setter
    @EqualsAndHashCode(callSuper = false)
    @ToString
    @RequiredArgsConstructor
    public static class Display {

        protected DisplayParameters thirdperson_righthand;
        protected DisplayParameters thirdperson_lefthand;
        protected DisplayParameters firstperson_righthand;
        protected DisplayParameters firstperson_lefthand;
        protected DisplayParameters ground;
        protected DisplayParameters gui;
        protected DisplayParameters head;
        protected DisplayParameters fixed;

        @Getter
        @Setter
        @EqualsAndHashCode
        @ToString
        @AllArgsConstructor
        public static class DisplayParameters {

            private List<Double> rotation;
            private List<Double> translation;
            private List<Double> scale;
        }

        /**
         * Fills every slot except head.
         */
        public static class DefaultShieldDisplay extends Display {
            public DefaultShieldDisplay() {
                super();

                this.thirdperson_righthand = new DisplayParameters(List.of(0.0, 90.0, 0.0), List.of(10.0, 6.0, -4.0), List.of(1.0, 1.0, 1.0));
                this.thirdperson_lefthand = new DisplayParameters(List.of(0.0, 90.0, 0.0), List.of(10.0, 6.0, 12.0), List.of(1.0, 1.0, 1.0));

                this.firstperson_righthand = new DisplayParameters(List.of(0.0, 180.0, 5.0), List.of(-10.0, 2.0, -10.0), List.of(1.25, 1.25, 1.25));
                this.firstperson_lefthand = new DisplayParameters(List.of(0.0, 180.0, 5.0), List.of(10.0, 0.0, -10.0), List.of(1.25, 1.25, 1.25));

                this.ground = new DisplayParameters(List.of(0.0, 0.0, 0.0), List.of(4.0, 4.0, 2.0), List.of(0.25, 0.25, 0.25));
                this.gui = new DisplayParameters(List.of(15.0, -25.0, -5.0), List.of(2.0, 3.0, 0.0), List.of(0.65, 0.65, 0.65));
                this.fixed = new DisplayParameters(List.of(0.0, 180.0, 0.0), List.of(-2.0, 4.0, -5.0), List.of(0.5, 0.5, 0.5));
            }
        }

        /**
         * Sets only the four hand positions; ground, gui, head and fixed stay null.
         */
        public static class DefaultBowDisplay extends Display {
            public DefaultBowDisplay() {
                super();

                this.thirdperson_righthand = new DisplayParameters(List.of(-80.0, 260.0, -40.0), List.of(-1.0, -2.0, 2.5), List.of(0.9, 0.9, 0.9));
                this.thirdperson_lefthand = new DisplayParameters(List.of(-80.0, -280.0, 40.0), List.of(-1.0, -2.0, 2.5), List.of(0.9, 0.9, 0.9));

                this.firstperson_righthand = new DisplayParameters(List.of(0.0, -90.0, 25.0), List.of(1.13, 3.2, 1.13), List.of(0.68, 0.68, 0.68));
                this.firstperson_lefthand = new DisplayParameters(List.of(0.0, 90.0, -25.0), List.of(1.13, 3.2, 1.13), List.of(0.68, 0.68, 0.68));
            }
        }

        /**
         * Like the bow defaults, covers only the four hand positions, with left and right
         * differing only in the z rotation and, in first person, nothing else.
         */
        @EqualsAndHashCode(callSuper = false)
        @ToString
        public static class DefaultCrossbowDisplay extends Display {
            public DefaultCrossbowDisplay() {
                super();

                this.thirdperson_righthand = new DisplayParameters(List.of(-90.0, 0.0, -60.0), List.of(2.0, 0.1, -3.0), List.of(0.9, 0.9, 0.9));
                this.thirdperson_lefthand = new DisplayParameters(List.of(-90.0, 0.0, 30.0), List.of(2.0, 0.1, -3.0), List.of(0.9, 0.9, 0.9));

                this.firstperson_righthand = new DisplayParameters(List.of(-90.0, 0.0, -55.0), List.of(1.13, 3.2, 1.13), List.of(0.68, 0.68, 0.68));
                this.firstperson_lefthand = new DisplayParameters(List.of(-90.0, 0.0, 35.0), List.of(1.13, 3.2, 1.13), List.of(0.68, 0.68, 0.68));
            }
        }
    }

    // Base for outliner entries stored in elements by UUID; populateAssets converts only the Cube
    // subtype.
    @Getter
    public static class Element {

        protected String name;
        protected UUID uuid;
        protected boolean export = true;
    }

    // Holds only a position and yields no item model geometry.
    @Getter
    public static class NullObject extends Element {

        protected final float[] position = new float[3];
    }

    @Getter
    public static class Cube extends Element {
        /**
         * Equals 1/22.5, turning an angle into a count of 22.5-degree steps.
         */
        private static final float ANGLE_FACTOR = 8f / 180f;
        protected final float[] from = new float[3];
        protected final float[] to = new float[3];
        protected final float[] rotation = new float[3];
        protected final float[] origin = new float[3];
        protected final Map<String, Face> faces = new HashMap<>();
        protected float inflate;

        /**
         * Sizes are absolute so they stay positive when from lies past to on an axis.
         */
        public float width() {
            return Math.abs(to[0] - from[0]);
        }

        public float height() {
            return Math.abs(to[1] - from[1]);
        }

        public float depth() {
            return Math.abs(to[2] - from[2]);
        }

        @Nullable
        public ItemModelWrapper.JavaElement.Rotation rotation() {
            int zeros = 0;
            for (float angle : rotation) {
                zeros += (angle == 0 ? 1 : 0);
            }

            if (zeros == 3) return null;
            if (zeros <= 1) Log.error("multiple rotations");
            ItemModelWrapper.JavaElement.Rotation javaRotation = new ItemModelWrapper.JavaElement.Rotation();

            // The returned index selects the component with the greatest magnitude, and the switch
            // maps 0, 1 and 2 to x, y and z.
            int i = Numbers.absMax(rotation[0], rotation[1], rotation[2]);
            String s = switch (i) {
                case 1 -> "y";
                case 2 -> "z";
                default -> "x";
            };
            javaRotation.setAxis(s);

            float angle = rotation[i];
            if (angle > 45 || angle < -45) Log.error("bad angle");
            angle = Numbers.clamp(angle, -45f, 45f);
            if (angle % 22.5f != 0) Log.error("bad angle");
            // snap to the nearest multiple of 22.5 degrees
            angle = Math.round(angle * ANGLE_FACTOR) * 22.5f;
            // A -10 degree angle rounds to 0 steps, so the rotation object is still returned but
            // with angle 0.
            javaRotation.setAngle(angle);

            // The pivot is the cube's origin taken against a zero offset.
            javaRotation.origin(new float[]{0, 0, 0}, origin);
            return javaRotation;
        }

        @Getter
        @Setter
        @EqualsAndHashCode(callSuper = false)
        @ToString
        public static class Face {

            /**
             * Two UV corners: indexes 0 and 2 are the horizontal bounds, 1 and 3 the vertical
             * ones.
             */
            protected final float[] uv = new float[4];
            protected int rotation;
            /**
             * Position in the model's texture list; -1 marks a face with no texture.
             */
            protected int texture;
            /**
             * Null means populateAssets sets no tint index for this face.
             */
            protected Integer tintindex = null;

            public boolean isEmpty() {
                // Bounds that Maths.isSimilar treats as equal give a zero-width or zero-height
                // face, which counts as empty.
                return texture == -1 || Maths.isSimilar(uv[0], uv[2]) || Maths.isSimilar(uv[1], uv[3]);
            }
        }
    }

    @Getter
    public static class Bone {

        /**
         * UUIDs of elements directly under this bone; isElementOf searches the child bones as
         * well.
         */
        protected final Set<UUID> element = new HashSet<>();
        protected final Map<String, Bone> childBone = new HashMap<>();
        protected String name;
        protected UUID uuid;
        protected boolean export = true;

        /**
         * Depth-first search that checks direct elements, then recurses through child bones and
         * stops at the first match; a bone with no elements and no children returns false.
         */
        public boolean isElementOf(UUID uuid) {
            if (element.contains(uuid)) return true;
            for (var child : childBone.values()) {
                boolean bool = child.isElementOf(uuid);
                if (bool) {
                    return true;
                }
            }
            return false;
        }
    }

    // Raw texture entry as read from the model; populateAssets reads its fields directly rather
    // than through these getters.
    @SuppressWarnings("DanglingJavadoc")
    public static class Texture {

        protected String name;
        protected String folder;
        protected String namespace;
        protected String id;
        protected int frame_time;
        /**
         * Frame indexes in play order; when null, no explicit frames are added to the metadata.
         */
        protected int[] frame_order;
        protected boolean frame_interpolate;
        protected UUID uuid;
        /**
         * When non-null, takes precedence over frame_time, frame_order and frame_interpolate.
         */
        protected String raw_mcmeta;
        protected String source;

        /**
         * Frame size handed to BlueprintTexture and later used to scale face UVs.
         */
        protected int uvWidth;
        protected int uvHeight;

        @SuppressWarnings("unused")
        public String getName() {
            return name;
        }


        public String getFolder() {
            return folder;
        }


        public String getNamespace() {
            return namespace;
        }


        public String getId() {
            return id;
        }


        public int getFrame_time() {
            return frame_time;
        }


        public int[] getFrame_order() {
            return frame_order;
        }


        public boolean isFrame_interpolate() {
            return frame_interpolate;
        }


        public UUID getUuid() {
            return uuid;
        }


        public String getRaw_mcmeta() {
            return raw_mcmeta;
        }


        public String getSource() {
            return source;
        }


        public int getUvWidth() {
            return uvWidth;
        }


        public int getUvHeight() {
            return uvHeight;
        }
    }
}
