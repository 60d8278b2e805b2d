/*
 * Writes the resource-pack model files for Crucible items and custom blocks, copies or renders
 * their textures into the output tree, and registers each model with the legacy override
 * generator. For an item, buildItemModel picks one of three paths by its source file: no file (a
 * model is built from the configured textures), a .json model (rewritten in place), or a .bbmodel
 * (converted by BlockbenchModelParser). When transformation data is present, the model file, its
 * texture paths and matching item-definition leaves all get the same "_<uuid>" suffix, so they
 * keep pointing at each other. Texture source directories are reported to atlasGenerator as files
 * are written. buildCustomBlocks follows a simpler path for block models.
 */
package io.lumine.mythiccrucible.generation.generators;

import com.google.common.io.Files;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.commands.CommandHelper;
import io.lumine.mythic.bukkit.utils.numbers.Maths;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.generation.GenerationFeedbackProvider;
import io.lumine.mythiccrucible.generation.GenerationFileLayout;
import io.lumine.mythiccrucible.generation.GenerationIO;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.ItemGenerationData;
import io.lumine.mythiccrucible.generation.ItemModelConfig;
import io.lumine.mythiccrucible.generation.ItemTextureConfig;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.blockbench.AtlasGenerator;
import io.lumine.mythiccrucible.generation.blockbench.BlockbenchModelParser;
import io.lumine.mythiccrucible.generation.blockbench.BlueprintTexture;
import io.lumine.mythiccrucible.generation.blockbench.ModelAssets;
import io.lumine.mythiccrucible.generation.serialization.ItemDefWrapper;
import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;
import io.lumine.mythiccrucible.generation.serialization.ItemModelWrapper;
import io.lumine.mythiccrucible.generation.serialization.items.CompositeDef;
import io.lumine.mythiccrucible.generation.serialization.items.ConditionDef;
import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;
import io.lumine.mythiccrucible.generation.serialization.items.RangedDispatchDef;
import io.lumine.mythiccrucible.generation.serialization.items.SelectDef;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.blocks.CustomBlockItemContext;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;

/**
 * Holds no mutable state of its own; all shared state lives in the four collaborators passed to
 * the constructor, so one instance can serve many items in turn.
 */
public final class ItemModelGenerator {
    private final GenerationFileLayout layout;
    private final GenerationIO generationIo;
    /**
     * Collects overrides and numeric model ids per material; both public build methods end by
     * registering their model here.
     */
    private final LegacyOverrideGenerator legacyOverrideGenerator;
    /**
     * Receives the base directory of each texture written, so the atlas can later include it.
     */
    private final AtlasGenerator atlasGenerator;

    public ItemModelGenerator(GenerationFileLayout layout,
                              GenerationIO generationIo,
                              LegacyOverrideGenerator legacyOverrideGenerator,
                              AtlasGenerator atlasGenerator) {
        this.layout = layout;
        this.generationIo = generationIo;
        this.legacyOverrideGenerator = legacyOverrideGenerator;
        this.atlasGenerator = atlasGenerator;
    }

    /**
     * Null-safe, so the callers below can pass a missing item and get a null namespace, which
     * prependNamespace then handles.
     */
    private String namespace(ItemGenerationData itemData) {
        return itemData == null ? null : itemData.getNamespace();
    }

    /**
     * Resolves a block's namespace in priority order: the item's own "Generation.Namespace"
     * setting, then the pack's "GenerationNamespace", otherwise null. A missing item, config or
     * pack at any step yields null rather than an exception.
     */
    private String namespace(CustomBlockItemContext customBlock) {
        if (customBlock == null || customBlock.getCrucibleItem() == null) {
            return null;
        }

        CrucibleItem item = customBlock.getCrucibleItem();
        MythicConfig itemConfig = item.getConfig();
        // isSet is checked first so that an item that leaves the key unset falls through to the
        // pack value, instead of stopping at a null item value.
        if (itemConfig != null && itemConfig.isSet("Generation.Namespace")) {
            return itemConfig.getString("Generation.Namespace", null);
        }

        Pack pack = item.getPack();
        return pack == null || pack.getConfig() == null ? null : pack.getConfig().getString("GenerationNamespace", null);
    }

    private GenerationFeedbackProvider feedback(ItemGenerationData itemData) {
        return GenerationFeedbackProvider.fromItem(itemData);
    }

    private GenerationFeedbackProvider feedback(CustomBlockItemContext customBlock) {
        return GenerationFeedbackProvider.fromBlock(customBlock);
    }

    /**
     * Rebases a texture id onto the item's namespace. With item prefix P and default prefix D:
     * "item/sword" becomes P+"item/sword"; P+"item/sword" is kept; D+"item/sword" becomes
     * P+"item/sword"; "other:item/sword" is kept as it is. A null path gives null, which callers
     * treat as "leave this layer out".
     */
    private String resolveTextureReference(String texturePath, String namespacePrefix, String defaultNamespacePrefix) {
        if (texturePath == null) {
            return null;
        }
        if (!texturePath.contains(":")) {
            return namespacePrefix + texturePath;
        }
        if (texturePath.startsWith(namespacePrefix)) {
            return texturePath;
        }
        if (texturePath.startsWith(defaultNamespacePrefix)) {
            return namespacePrefix + texturePath.substring(defaultNamespacePrefix.length());
        }
        return texturePath;
    }

    /**
     * Builds the parent model path for a model
     *
     * @param itemData The item data for a single material
     */
    String buildParentModel(ItemGenerationData itemData) {
        String parent = itemData.getParent();
        String namespace = namespace(itemData);
        if (!parent.contains(":")) {
            parent = generationIo.prependNamespace(namespace) + parent;
        }

        String[] splitParent = parent.split(":");
        String parentNamespace = splitParent[0];
        String parentPath = splitParent[1];

        // Only parents in the default or the item's own namespace are copied from the item's
        // models folder into the output tree; parents in any other namespace are referenced but
        // not copied.
        if (parentNamespace.equals(generationIo.getDefaultNamespace()) ||
                (namespace != null && parentNamespace.equals(namespace))) {
            File parentFile = new File(itemData.getItemModelData().getModelsFolder(), parentPath + ".json");
            File parentOut = new File(layout.getCrucibleModelsBase(parentNamespace), parentPath + ".json");
            parentOut.getParentFile().mkdirs();
            try {
                Files.copy(parentFile, parentOut);
            } catch (Exception ex) {
                GenerationLog.error("Failed to copy parent model " + parentFile.getAbsolutePath() + " -> " + parentOut.getAbsolutePath(), feedback(itemData), ex);
            }
        }

        return parent;
    }

    /**
     * Builds an item model for a material
     *
     * @param output    The output channel the results will be communicated to
     * @param itemData  The item data for a single material
     * @param modelData The model data object associated with the model ingredient
     */
    public void buildItemModel(CommandSender output, ItemGenerationData itemData, ItemModelConfig modelData) {
        // Every branch below writes to modelOut, and the override registration at the end runs
        // whichever branch was taken, including a source file whose extension matches none of
        // them.
        File modelFile = modelData.getFileIn();
        String namespace = namespace(itemData);
        String namespacePrefix = generationIo.prependNamespace(namespace);
        // With transformation data, the output name is removeExtension of the configured path plus
        // "_<uuid>.json"; for path "item/sword.json" and id U this gives "item/sword_U.json".
        // Without it, the configured path is used as is.
        File modelOut = new File(layout.getCrucibleModelsBase(namespace), itemData.getTransformationData() == null ? modelData.getFilePathOut() : io.lumine.mythiccrucible.generation.generators.TextureCopyGenerator.removeExtension(modelData.getFilePathOut()) + "_" + itemData.getTransformationData().getUniqueId().toString() + ".json");
        // The no-argument prefix is the default namespace, which resolveTextureReference rewrites
        // onto namespacePrefix.
        String defaultNamespacePrefix = this.generationIo.prependNamespace();

        // A missing source file is an error only when there are also no textures to build from;
        // with textures, it falls through to the generated-model branch below.
        if (modelFile == null || !modelFile.exists()) {
            if (modelData.getTextures().isEmpty()) {
                CommandHelper.send(output, PackGenerationManager.getPrefix() + "<red>Model not found: <yellow>" + (modelFile == null ? itemData.getModel() : modelFile.getPath()));
                return;
            }
        }

        // The id given to the override generator carries the same "_<uuid>" suffix as the file
        // written above, so the override points at the variant.
        String modelPath = itemData.getTransformationData() == null ? modelData.getPath() : modelData.getPath() + "_" + itemData.getTransformationData().getUniqueId().toString();
        // The item definition must name the variant too, or it points at a model file that is never written.
        if (itemData.getTransformationData() != null && itemData.getItemDefinitionData() != null && modelData.getPath() != null) {
            String baseModel = new ItemModelDef(modelData.getPath(), namespace).getModel();
            // Mutates the item's shared definition tree, and only leaves whose model equals the
            // unsuffixed base id; leaves naming other models are left untouched.
            forEachModelDef(itemData.getItemDefinitionData().getModel(), def -> {
                if (baseModel.equals(def.getModel())) def.setModel(baseModel + "_" + itemData.getTransformationData().getUniqueId());
            });
        }

        Material material = itemData.getMaterial();

        int customModelData = itemData.getCustomModelData();

        // Created once here because every branch below writes modelOut without creating its
        // folder.
        modelOut.getParentFile().mkdirs();

        if (modelFile == null || !modelFile.exists()) {

            // Generated-model branch: the material seeds the wrapper, then each configured texture
            // layer is copied and referenced.
            ItemModelWrapper model = new ItemModelWrapper(material);

            if (itemData.getParent() != null) {
                String parent = buildParentModel(itemData);
                model.setParent(parent);
            }

            for (Map.Entry<String, ItemTextureConfig> entry : modelData.getTextures().entrySet()) {
                String textureLayer = entry.getKey();
                ItemTextureConfig itemTexture = entry.getValue();
                File textureSourceFile = itemTexture.getSourceFile();
                File textureDestinationFile = new File(layout.getCrucibleTexturesBase(namespace), itemTexture.getDestinationFilePath());
                String texturePath = itemTexture.getPath();

                // The suffix keeps the reference in step with copyTextureFiles, which is given the
                // same transformation data.
                texturePath = itemData.getTransformationData() == null || texturePath == null ? texturePath : texturePath + "_" + itemData.getTransformationData().getUniqueId().toString();

                String resolvedTexture = resolveTextureReference(texturePath, namespacePrefix, defaultNamespacePrefix);
                // Unqualified paths and paths in the default or item namespace are copied;
                // textures from any other namespace are only referenced, as
                // resolveTextureReference returns them unchanged.
                boolean shouldCopy = texturePath != null
                    && (!texturePath.contains(":")
                        || texturePath.startsWith(defaultNamespacePrefix)
                        || texturePath.startsWith(namespacePrefix));

                try {
                    if (shouldCopy) {
                        io.lumine.mythiccrucible.generation.generators.TextureCopyGenerator.copyTextureFiles(textureSourceFile, textureDestinationFile, itemData.getTransformationData(), feedback(itemData));
                        atlasGenerator.addBaseDirectory(itemTexture.getSourceFilePath());
                    }
                    // A null texture path is logged but does not stop the loop; resolvedTexture is
                    // then null, so that layer is simply left out of the model.
                    if (itemTexture.getPath() == null) {
                        GenerationLog.error("Item texture path is null for model " + modelOut.getAbsolutePath(), feedback(itemData));
                    }
                    if (resolvedTexture != null) {
                        model.getTextures().put(textureLayer, resolvedTexture);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            try {
                Files.asCharSink(modelOut, StandardCharsets.UTF_8).write(PackGenerationManager.getGson().toJson(model));
            } catch (Throwable e) {
                GenerationLog.error("Failed to write model file " + modelOut.getAbsolutePath(), feedback(itemData), e);
            }
        } else if (modelFile.getPath().endsWith(".json")) {

            try {
                String jsonContent = Files.asCharSource(modelFile, StandardCharsets.UTF_8).read();
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(jsonContent).getAsJsonObject();

                if (itemData.getParent() != null) {
                    String parent = buildParentModel(itemData);
                    jsonObject.addProperty("parent", parent);
                }

                if (jsonObject.has("textures")) {
                    JsonObject texturesObject = jsonObject.getAsJsonObject("textures");
                    for (String key : texturesObject.keySet()) {
                        // Texture values are normalized before the lookup, so they compare against
                        // each config's getOriginalPath in the same form.
                        String originalPath = ItemTextureConfig.normalizeTexturePath(texturesObject.get(key).getAsString());
                        String path = null;
                        // When this generationIo flag is set, texture files get new paths, so the
                        // reference is swapped for the path of the config whose original path
                        // matches. If nothing matches and there is no transformation data, the key
                        // keeps the value it was read with.
                        if (this.generationIo.isObfuscatingFileNames()) {
                            for (Map.Entry<String, ItemTextureConfig> entry : modelData.getTextures().entrySet()) {
                                ItemTextureConfig itemTexture = entry.getValue();
                                if (itemTexture.getOriginalPath().equals(originalPath)) {
                                    path = itemTexture.getPath();
                                    break;
                                }
                            }
                        } else {
                            path = originalPath;
                        }
                        String texturePath = itemData.getTransformationData() == null ? path : path + "_" + itemData.getTransformationData().getUniqueId().toString();
                        String resolvedTexture = resolveTextureReference(texturePath, namespacePrefix, defaultNamespacePrefix);
                        if (resolvedTexture != null) {
                            texturesObject.addProperty(key, resolvedTexture);
                        }
                    }
                }
                // Written only after every texture key is rewritten; any parse or write failure in
                // this block is logged and the texture copy loop still runs.
                Files.asCharSink(modelOut, StandardCharsets.UTF_8).write(PackGenerationManager.getGson().toJson(jsonObject));
            } catch (Throwable e) {
                GenerationLog.error("Failed to update model JSON " + modelOut.getAbsolutePath(), feedback(itemData), e);
            }

            // Copies the textures separately from the JSON rewrite. Paths with a ':' that belongs
            // neither to the item's prefix nor to the default prefix are skipped, matching the
            // generated branch's rule.
            for (Map.Entry<String, ItemTextureConfig> entry : modelData.getTextures().entrySet()) {
                ItemTextureConfig itemTexture = entry.getValue();
                if (itemTexture.getPath().contains(":") && !itemTexture.getPath().contains(namespacePrefix)
                        && !itemTexture.getPath().startsWith(defaultNamespacePrefix)) continue;
                File textureFile = itemTexture.getSourceFile();
                File textureOut;
                // The destination follows the same flag as above: the configured path plus ".png"
                // when it is set, otherwise the source-relative file path.
                if (this.generationIo.isObfuscatingFileNames()) {
                    textureOut = new File(layout.getCrucibleTexturesBase(namespace), itemTexture.getPath().replace("/", File.separator) + ".png");
                }else {
                    textureOut = new File(layout.getCrucibleTexturesBase(namespace), itemTexture.getSourceFilePath());
                }
                textureOut.getParentFile().mkdirs();
                try {
                    io.lumine.mythiccrucible.generation.generators.TextureCopyGenerator.copyTextureFiles(textureFile, textureOut, itemData.getTransformationData(), feedback(itemData));
                    atlasGenerator.addBaseDirectory(itemTexture.getSourceFilePath());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } else if (modelFile.getPath().endsWith(".bbmodel")) {

            try {
                ModelAssets asset = BlockbenchModelParser.generate(modelData, modelFile);
                ItemModelWrapper model = asset.getModel();
                // Tints are applied to the item definition before texture handling, using the tint
                // indexes found on the parsed model's faces.
                applyModelTints(itemData, modelData, model);
                // A model without elements is handled as a flat sprite. Each texture is then put
                // on "layer0", so with two textures the second one's path is what remains.
                boolean sprite = model.getElements() == null ? true : model.getElements().isEmpty();

                for (BlueprintTexture texture : asset.getTextures()) {
                    // Vanilla block and item textures are neither written nor re-pointed, since
                    // the pack already supplies them.
                    if ("minecraft".equals(texture.getPath().getNamespace()) && (texture.getPath().getPath().startsWith("block/") || texture.getPath().getPath().startsWith("item/"))) continue;

                    String texturePath;
                    if (this.generationIo.isObfuscatingFileNames()) {
                        // A fresh random name is drawn for each texture on every run. Map.replace
                        // with three arguments changes "particle" only if it currently names this
                        // texture's original path.
                        texturePath = "item/" + UUID.randomUUID().toString();
                        model.getTextures().replace("particle", PackGenerationManager.prependNamespace() + texture.getPath().getPath(), namespacePrefix + texturePath);
                    } else {
                        texturePath = texture.getPath().getPath();
                    }
                    
                    if (sprite) {
                        model.getTextures().put("layer0", namespacePrefix + texturePath);
                    } else {
                        if (this.generationIo.isObfuscatingFileNames()) {
                            model.getTextures().put(String.valueOf(texture.getId()), namespacePrefix + texturePath);
                        } else {
                            model.getTextures().put(String.valueOf(texture.getId()), namespacePrefix + texturePath);
                        }
                    }

                    // The on-disk location mirrors the texture id: "item/abc" is written as
                    // "item/abc.png" under the namespace's texture base.
                    File outputFile = new File(layout.getCrucibleTexturesBase(namespace), texturePath.replace("/", File.separator) + ".png");

                    outputFile.getParentFile().mkdirs();

                    BufferedImage image = io.lumine.mythic.bukkit.utils.files.Files.toImage(texture.getSource());

                    try {
                        ImageIO.write(image, "png", outputFile);
                        // Only reached after a successful write, so failed images are not added to
                        // the atlas.
                        atlasGenerator.addBaseDirectory(texturePath);
                    } catch (Throwable ex) {
                        GenerationLog.error("Failed to write texture image " + outputFile.getAbsolutePath(), feedback(itemData), ex);
                    }

                    // An .mcmeta file next to the .bbmodel, named after the texture's original
                    // file name, is copied in preference to generating one.
                    String textureFileName = new File(texture.getPath().getPath()).getName();
                    File externalMeta = new File(modelFile.getParentFile(), textureFileName + ".png.mcmeta");
                    File mcmetaFile = new File(layout.getCrucibleTexturesBase(namespace), texturePath + ".png.mcmeta");

                    if (externalMeta.exists()) {
                        try {
                            mcmetaFile.getParentFile().mkdirs();
                            java.nio.file.Files.copy(externalMeta.toPath(), mcmetaFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            GenerationLog.error("Failed to copy texture mcmeta " + externalMeta.getAbsolutePath() + " -> " + mcmetaFile.getAbsolutePath(), feedback(itemData), e);
                        }
                    } else {
                        // Generation needs both parsed animation data and shouldGenerateMCMeta's
                        // approval. The data is wrapped under an "animation" key to form the JSON
                        // object.
                        if (texture.getMcMeta() != null && shouldGenerateMCMeta(image, texture)) {
                            try (FileWriter writer = new FileWriter(mcmetaFile)) {
                                HashMap<String, BlueprintTexture.MCMeta> lazyMCMeta = new HashMap<>();
                                lazyMCMeta.put("animation", texture.getMcMeta());
                                writer.write(PackGenerationManager.getGson().toJson(lazyMCMeta));
                            } catch (IOException e) {
                                GenerationLog.error("Failed to write texture mcmeta " + mcmetaFile.getAbsolutePath(), feedback(itemData), e);
                            }
                        }
                    }

                }

                // Written after the loop, so the file includes every texture reference put on the
                // model above.
                try (FileWriter writer = new FileWriter(modelOut)) {
                    writer.write(PackGenerationManager.getGson().toJson(model));
                } catch (IOException e) {
                    GenerationLog.error("Failed to write bbmodel output " + modelOut.getAbsolutePath(), feedback(itemData), e);
                }
            } catch (Throwable e) {
                GenerationLog.error("Failed to build bbmodel output for " + modelOut.getAbsolutePath(), feedback(itemData), e);
            }
        }

        // Items without a material get a model file but no override entry. The predicate is merged
        // again onto the override that addOverride returns.
        if (material != null) {
            ItemModelWrapper.JavaOverride override = legacyOverrideGenerator.addOverride(output, material, modelPath, customModelData, modelData.getPredicate(), namespace);
            override.getPredicate().putAll(modelData.getPredicate());
        }
    }

    /**
     * For each block, writes the model JSON into the block pack's own Assets/models folder (not
     * the crucible output layout), copies its textures, then registers the block id on the
     * material's wrapper. The model file and textures are written before the duplicate-id check,
     * so a skipped duplicate still leaves its files behind.
     */
    public void buildCustomBlocks(CommandSender output, Iterable<CustomBlockItemContext> blocks) {
        for (CustomBlockItemContext customBlock : blocks) {
            String modelPath = customBlock.getBlockModel();
            String namespace = namespace(customBlock);
            String namespacePrefix = generationIo.prependNamespace(namespace);
            Pack blockPack = customBlock.getCrucibleItem().getMythicItem().getPack();
            File packFolder = blockPack.getPackFolder("Assets");
            // For model path "block/ore", the result is <Assets>/models/block/ore.json.
            File modelFile = new File(packFolder, "models" + File.separatorChar + modelPath + ".json");
            modelFile.getParentFile().mkdirs();

            Material material = customBlock.getBlockData().getMaterial();
            int model = customBlock.getBlockId();

            ItemModelWrapper modelWrapper = new ItemModelWrapper(material);
            modelWrapper.setParent(customBlock.getParent());
            // Texture keys are lower-cased; the values are stored as configured, without the
            // namespace rebasing used for items.
            customBlock.getBlockTextures().forEach((name, textureConfig) -> modelWrapper.getTextures().put(name.toLowerCase(), textureConfig.getPath()));

            try (FileWriter reader = new FileWriter(modelFile)) {
                PackGenerationManager.getGson().toJson(modelWrapper, reader);
            } catch (IOException e) {
                GenerationLog.error("Failed to write custom block model " + modelFile.getAbsolutePath(), feedback(customBlock), e);
            }

            customBlock.getBlockTextures().forEach((key, textureConfig) -> {
                File textureOut;
                if (this.generationIo.isObfuscatingFileNames()) {
                    // The destination follows the same flag rule as item textures: the configured
                    // path plus ".png", or the source-relative file path.
                    textureOut = new File(layout.getCrucibleTexturesBase(namespace), textureConfig.getPath().replace("/", File.separator) + ".png");
                }else {
                    textureOut = new File(layout.getCrucibleTexturesBase(namespace), textureConfig.getSourceFilePath());
                }
                textureOut.getParentFile().mkdirs();
                try {
                    // Blocks have no transformation data, so textures are copied without a variant
                    // suffix.
                    io.lumine.mythiccrucible.generation.generators.TextureCopyGenerator.copyTextureFiles(textureConfig.getSourceFile(), textureOut, null, feedback(customBlock));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });

            ItemModelWrapper wrapper = legacyOverrideGenerator.getOrCreateWrapper(output, material);

            // Model ids must be unique per material; a repeated id is logged and the block is
            // skipped without a model entry.
            if (wrapper.getUsedModels().contains(model)) {
                MythicLogger.error("Duplicate Block Model Detected: " + material + ":" + model + " (" + feedback(customBlock).toContextString() + ")");
                continue;
            }

            // The registered id is qualified with the block's namespace prefix.
            wrapper.addModel(namespacePrefix + modelPath, model);
        }
    }

    /**
     * Generates when the metadata insists. Otherwise it compares height/width of the image with
     * that of one frame. For a 16x64 image and 16x16 frames, 4.0 against 1.0 is not similar and
     * 4.0/1.0 > 1, so it generates. For a 16x16 image and 16x16 frames the ratios match, so it
     * does not.
     */
    private boolean shouldGenerateMCMeta(BufferedImage image, BlueprintTexture texture) {
        if (texture.getMcMeta().isMustGenerate()) return true;

        float textureRatio = (float) image.getHeight() / image.getWidth();
        float uvRatio = (float) texture.getFrameHeight() / texture.getFrameWidth();
        if (Maths.isSimilar(textureRatio, uvRatio)) return false;

        return textureRatio / uvRatio > 1;
    }

    /**
     * Gives each tint index that the model's faces use an entry in the item definition, so tinted
     * faces have a tint to read. It does nothing when any input is null, when no face has a tint
     * index, or when there is no definition.
     */
    private void applyModelTints(ItemGenerationData itemData, ItemModelConfig modelData, ItemModelWrapper model) {
        if (itemData == null || modelData == null || model == null) {
            return;
        }

        Set<Integer> tintIndexes = collectTintIndexes(model);
        if (tintIndexes.isEmpty()) {
            return;
        }

        ItemDefWrapper definitionWrapper = itemData.getItemDefinitionData();
        if (definitionWrapper == null || definitionWrapper.getModel() == null) {
            return;
        }

        String modelPath = modelData.getPath();
        String namespace = namespace(itemData);
        // Uses the model path as written: with transformation data the definition names the
        // variant ("<model>_<uuid>"). When it is null, every model leaf in the definition is tinted.
        String expectedModel = modelPath == null ? null : new ItemModelDef(modelPath, namespace).getModel()
                + (itemData.getTransformationData() == null ? "" : "_" + itemData.getTransformationData().getUniqueId());
        applyTintIndexes(definitionWrapper.getModel(), expectedModel, tintIndexes);
    }

    /**
     * The TreeSet drops duplicates and keeps indexes ascending: faces tagged 0, 1 and 0 give {0,
     * 1}. Null elements, face maps and indexes are skipped.
     */
    private Set<Integer> collectTintIndexes(ItemModelWrapper model) {
        Set<Integer> tintIndexes = new TreeSet<>();
        if (model == null || model.getElements() == null) {
            return tintIndexes;
        }
        for (ItemModelWrapper.JavaElement element : model.getElements()) {
            if (element == null || element.getFaces() == null) {
                continue;
            }
            for (ItemModelWrapper.JavaElement.Face face : element.getFaces().values()) {
                if (face == null || face.getTintindex() == null) {
                    continue;
                }
                tintIndexes.add(face.getTintindex());
            }
        }
        return tintIndexes;
    }

    /**
     * Walks condition, select, ranged-dispatch and composite nodes down to their model leaves;
     * null nodes and any other definition type end the walk there. An index that a leaf already
     * has is not added again, so repeated calls leave existing tints as they are.
     */
    private void applyTintIndexes(ItemDefinition definition, String expectedModel, Collection<Integer> tintIndexes) {
        if (definition == null) {
            return;
        }
        if (definition instanceof ItemModelDef modelDef) {
            for (Integer tintIndex : tintIndexes) {
                if (hasTintIndex(modelDef, tintIndex)) {
                    continue;
                }
                if (expectedModel == null || expectedModel.equals(modelDef.getModel())) {
                    // Adds a dye tint with the fixed value 16777215 for this index.
                    modelDef.addDyeTint(tintIndex, 16777215);
                }
            }
            return;
        }
        if (definition instanceof ConditionDef condition) {
            applyTintIndexes(condition.getOn_true(), expectedModel, tintIndexes);
            applyTintIndexes(condition.getOn_false(), expectedModel, tintIndexes);
            return;
        }
        if (definition instanceof SelectDef select) {
            for (SelectDef.SelectItem selectItem : select.getCases()) {
                applyTintIndexes(selectItem.getModel(), expectedModel, tintIndexes);
            }
            applyTintIndexes(select.getFallback(), expectedModel, tintIndexes);
            return;
        }
        if (definition instanceof RangedDispatchDef ranged) {
            for (RangedDispatchDef.RangedDispatchEntry entry : ranged.getEntries()) {
                applyTintIndexes(entry.model(), expectedModel, tintIndexes);
            }
            applyTintIndexes(ranged.getFallback(), expectedModel, tintIndexes);
            return;
        }
        if (definition instanceof CompositeDef composite) {
            for (ItemDefinition model : composite.getModels()) {
                applyTintIndexes(model, expectedModel, tintIndexes);
            }
        }
    }

    /**
     * Same tree walk as applyTintIndexes, but it hands every model leaf to the action. A null
     * definition matches no instanceof test, so it is ignored.
     */
    private void forEachModelDef(ItemDefinition definition, java.util.function.Consumer<ItemModelDef> action) {
        if (definition instanceof ItemModelDef modelDef) {
            action.accept(modelDef);
        } else if (definition instanceof ConditionDef condition) {
            forEachModelDef(condition.getOn_true(), action);
            forEachModelDef(condition.getOn_false(), action);
        } else if (definition instanceof SelectDef select) {
            select.getCases().forEach(selectItem -> forEachModelDef(selectItem.getModel(), action));
            forEachModelDef(select.getFallback(), action);
        } else if (definition instanceof RangedDispatchDef ranged) {
            ranged.getEntries().forEach(entry -> forEachModelDef(entry.model(), action));
            forEachModelDef(ranged.getFallback(), action);
        } else if (definition instanceof CompositeDef composite) {
            composite.getModels().forEach(model -> forEachModelDef(model, action));
        }
    }

    /**
     * Linear scan of the leaf's tint list; a missing list counts as no tints.
     */
    private boolean hasTintIndex(ItemModelDef modelDef, int index) {
        if (modelDef == null || modelDef.getTints() == null) {
            return false;
        }
        for (ItemModelDef.TintEntry tint : modelDef.getTints()) {
            if (tint.getIndex() == index) {
                return true;
            }
        }
        return false;
    }
}
