/*
 * Turns an item's model settings into a tree of item model definitions (plain model, condition,
 * select, range dispatch, composite, empty or special head) for resource pack output.
 * buildForConfig reads a config section and, for crossbows, bows, fishing rods, shields and
 * tridents, adds use-state branches when the section names a variant or a matching model or
 * texture file exists in the pack. buildForModel builds the same material branches from file
 * lookups alone, with no tints and no user blocks. Every variant model config it creates gets a
 * predicate entry and is appended to the caller's models collection, so that collection gathers
 * all extra models to emit. After the material branch, buildForConfig may wrap it in a
 * user-defined Condition, Select, Composite or RangeDispatch block, recursing with the current
 * tints as inherited tints.
 */
package io.lumine.mythiccrucible.generation;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;
import io.lumine.mythiccrucible.generation.serialization.items.CompositeDef;
import io.lumine.mythiccrucible.generation.serialization.items.ConditionDef;
import io.lumine.mythiccrucible.generation.serialization.items.EmptyDef;
import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;
import io.lumine.mythiccrucible.generation.serialization.items.RangedDispatchDef;
import io.lumine.mythiccrucible.generation.serialization.items.SelectDef;
import io.lumine.mythiccrucible.generation.serialization.items.SpecialDef;
import io.lumine.mythiccrucible.generation.serialization.items.tints.ConstantTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.CustomModelDataTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.DyeTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.FireworkTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.GrassTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.MapColorTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.PotionTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.TeamTintEntry;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

// Builds item model definitions, including variant models for bows, crossbows, shields and similar items
final class ItemDefinitionFactory {
    private ItemDefinitionFactory() {
        // Static factory only
    }

    /**
     * Top-level entry for a config section; it starts the recursion with an empty inherited tint
     * list, so only tints declared in this section apply here. The models collection must accept
     * add, because variant configs are appended to it.
     */
    static ItemDefinition buildForConfig(CrucibleItem item, Pack pack, Material baseMaterial, int baseCustomModelData, ItemModelConfig baseModelConfig, MythicConfig configuration, Collection<ItemModelConfig> models, String namespaceOverride) {
        return buildForConfig(item, pack, baseMaterial, baseCustomModelData, baseModelConfig, configuration, models, namespaceOverride, List.of());
    }

    /**
     * Returns null when the base model path is missing, or when Empty is set and the server cannot
     * express it; otherwise it returns a definition. Checks run in a fixed order: Empty, base
     * path, tints, the material switch, then the first set key among Condition, Select, Composite
     * and RangeDispatch. Only that first block is applied, because each one returns.
     */
    private static ItemDefinition buildForConfig(CrucibleItem item, Pack pack, Material baseMaterial, int baseCustomModelData, ItemModelConfig baseModelConfig, MythicConfig configuration, Collection<ItemModelConfig> models, String namespaceOverride, Collection<ItemModelDef.TintEntry> inheritedTints) {
        // These null-safe names feed only the ctx string, which is appended to every error message
        // so a log line identifies the item, pack, model, material and custom model data.
        String safeItem = item == null ? "none" : item.getInternalName();
        String safePack = (item == null || item.getPack() == null) ? "none" : item.getPack().getName();
        String ctx = "item=" + safeItem + ", pack=" + safePack + ", model=" + (baseModelConfig == null ? "null" : baseModelConfig.getOriginalPath()) + ", material=" + baseMaterial + ", cmd=" + baseCustomModelData;
        // Computed once per call; only the Empty flag and the four user blocks below check it,
        // while the material branches build their condition and select trees regardless.
        boolean itemModelDefinitionSupported = PackFormatTable.supportsItemModelDefinition(ServerVersion.get());
        // Empty item: an item model definition without any model
        if (configuration != null && configuration.getBoolean("Empty", false)) {
            // Here the caller gets null rather than a fallback model, so nothing is produced for
            // this section.
            if (!itemModelDefinitionSupported) {
                MythicLogger.error("'Empty: true' requires MC 1.21.4 or newer; cannot be expressed in the legacy override format (" + ctx + ")");
                return null;
            }
            // Returned before the base path check, so an Empty section needs no model path, and
            // its tints and user blocks are not read.
            return EmptyDef.INSTANCE;
        }
        if (baseModelConfig == null || baseModelConfig.getPath() == null) {
            MythicLogger.error("Missing base model path for item definition (" + ctx + ")");
            return null;
        }
        // Local tints replace inherited ones that share an index. Example: inherited index 0 and 1
        // plus local index 1 gives index 0 from the parent and index 1 from this section, in the
        // parent's order.
        List<ItemModelDef.TintEntry> activeTints = mergeTints(inheritedTints, parseConfiguredTints(configuration, ctx));
        // With no material there is nothing to switch on, and the user blocks are skipped as well;
        // the result is a plain model carrying the merged tints.
        if (baseMaterial == null) {
            return newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
        }
        ItemDefinition modelDef;
        // Each case must assign modelDef; the user blocks below use it as their fallback or false
        // branch, and Composite discards it.
        switch (baseMaterial) {
            case CROSSBOW -> {
                    // Variant names and file checks use the original path with a suffix appended,
                    // while the definitions themselves point at getPath().
                    String basePath = baseModelConfig.getOriginalPath();
                    // A set config key forces a branch even when no file exists; otherwise the
                    // branch depends on a file with the default suffix being present in the pack.
                    boolean hasCharged = configuration.isSet("Charged") || defaultVariantExists(pack, basePath, "_arrow");
                    boolean hasFirework = configuration.isSet("Firework") || defaultVariantExists(pack, basePath, "_firework");
                    boolean hasPulling = configuration.isSet("Pulling") || defaultPullingExists(pack, basePath);
                    // No variant at all: the crossbow renders like an ordinary item.
                    if (!hasCharged && !hasFirework && !hasPulling)
                        modelDef = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                    else {
                        ItemDefinition chargedDef;
                        // With pulling but no charged variants, the non-using state is just the
                        // base model rather than a select on charge type.
                        if (!hasCharged && !hasFirework) {
                            chargedDef = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                        } else {
                            // The select picks a model from the loaded projectile: the case value
                            // "arrow" for arrows and "rocket" for fireworks, with the base model
                            // as fallback when the crossbow is uncharged.
                            SelectDef selectDef = new SelectDef("minecraft:charge_type");
                            if (hasCharged) {
                                // The name comes from either the Charged or Charged.Model key,
                                // defaulting to the original path plus _arrow; the nested Charged
                                // section is passed on so the variant's own settings reach its
                                // model config.
                                String chargedModel = configuration.getString(new String[] { "Charged", "Charged.Model" }, basePath + "_arrow");
                                ItemModelConfig chargedArrowData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, configuration.getNestedConfig("Charged"), chargedModel, namespaceOverride);
                                // The charged predicate is stored on the variant config before it
                                // joins the models collection, so the caller has it when it writes
                                // the variant.
                                chargedArrowData.getPredicate().put("charged", 1L);
                                models.add(chargedArrowData);
                                ItemModelDef arrowChargedDef = newModelDef(chargedArrowData.getPath(), namespace(chargedArrowData, namespaceOverride), activeTints);
                                selectDef.addCase(arrowChargedDef, "arrow");
                            }
                            if (hasFirework) {
                                // Same lookup as the arrow branch, using the Firework keys and the
                                // _firework default suffix.
                                String chargedModel = configuration.getString(new String[] { "Firework", "Firework.Model" }, basePath + "_firework");
                                ItemModelConfig chargedFireworkData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, configuration.getNestedConfig("Firework"), chargedModel, namespaceOverride);
                                chargedFireworkData.getPredicate().put("firework", 1L);
                                models.add(chargedFireworkData);
                                ItemModelDef fireWorkChargedDef = newModelDef(chargedFireworkData.getPath(), namespace(chargedFireworkData, namespaceOverride), activeTints);
                                selectDef.addCase(fireWorkChargedDef, "rocket");
                            }
                            selectDef.setFallback(newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints));
                            chargedDef = selectDef;
                        }
                        if (hasPulling) {
                            // A configured Pulling list replaces the three default names; each
                            // list entry may carry a strength after a space, which parseBowPulling
                            // reads.
                            List<String> pullingModels = configuration.isSet("Pulling") ? configuration.getStringList("Pulling") : List.of(basePath + "_pulling_0", basePath + "_pulling_1", basePath + "_pulling_2");
                            Map<String, Double> pull = parseBowPulling(pullingModels);
                            // Created with a null fallback; the fallback is set after the loop
                            // once the strength-0.0 model is known.
                            RangedDispatchDef onTrueModel = new RangedDispatchDef(null, "minecraft:use_duration", 0.05D);
                            // Starts as the base model so there is a fallback even when no entry
                            // gets strength 0.0.
                            ItemModelConfig bowPulling0 = baseModelConfig;
                            for (Map.Entry<String, Double> entry : pull.entrySet()) {
                                // Pulling variants get no nested config, so they take no
                                // per-variant settings from the section.
                                ItemModelConfig extraModelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, entry.getKey(), namespaceOverride);
                                extraModelData.getPredicate().put("pulling", 1L);
                                if (entry.getValue() != null)
                                    extraModelData.getPredicate().put("pull", entry.getValue());
                                models.add(extraModelData);
                                ItemModelDef extraDef = newModelDef(extraModelData.getPath(), namespace(extraModelData, namespaceOverride), activeTints);
                                // A 0.0 entry becomes the fallback instead of a threshold. If
                                // several entries resolve to 0.0, the last one wins and the
                                // earlier ones still sit in the models collection. Duplicate names
                                // collapse in the map, so the later strength is used.
                                if (entry.getValue().doubleValue() == 0.0D) {
                                    bowPulling0 = extraModelData;
                                } else {
                                    onTrueModel.addEntry(extraDef, entry.getValue().doubleValue());
                                }
                            }
                            // The fallback is the strength-0.0 model, so it shows from the first
                            // tick of use until the lowest threshold is reached. With the default
                            // three models that is ticks 0 to 12, then pulling_1 from tick 13 (13
                            // × 0.05 = 0.65) and pulling_2 from tick 18 (0.9). If no entry
                            // resolves to 0.0, the base model is the fallback.
                            onTrueModel.setFallback(newModelDef(bowPulling0.getPath(), namespace(bowPulling0, namespaceOverride), activeTints));
                            // While the item is in use the pulling dispatch applies; otherwise the
                            // charge-type select or the base model applies.
                            modelDef = new ConditionDef("minecraft:using_item", onTrueModel, chargedDef);
                        } else {
                            modelDef = chargedDef;
                        }
                    }
                }
            // Same pulling construction as the crossbow, but the not-in-use branch is always the
            // base model, since bows have no charged state.
            case BOW -> {
                    String basePath = baseModelConfig.getOriginalPath();
                    boolean hasPulling = configuration.isSet("Pulling") || defaultPullingExists(pack, basePath);
                    if (!hasPulling) {
                        modelDef = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                    } else {
                        // Example with no Pulling key: base/bow gives base/bow_pulling_0, _1 and
                        // _2 at strengths 0.0, 0.65 and 0.9, and pulling_0 becomes the fallback.
                        List<String> pullingModels = configuration.isSet("Pulling") ? configuration.getStringList("Pulling") : List.of(basePath + "_pulling_0", basePath + "_pulling_1", basePath + "_pulling_2");
                        Map<String, Double> pull = parseBowPulling(pullingModels);
                        RangedDispatchDef onTrueModel = new RangedDispatchDef(null, "minecraft:use_duration", 0.05D);
                        ItemModelConfig bowPulling0 = baseModelConfig;
                        for (Map.Entry<String, Double> entry : pull.entrySet()) {
                            ItemModelConfig extraModelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, entry.getKey(), namespaceOverride);
                            extraModelData.getPredicate().put("pulling", 1L);
                            if (entry.getValue() != null)
                                extraModelData.getPredicate().put("pull", entry.getValue());
                            models.add(extraModelData);
                            ItemModelDef extraDef = newModelDef(extraModelData.getPath(), namespace(extraModelData, namespaceOverride), activeTints);
                            if (entry.getValue().doubleValue() == 0.0D) {
                                bowPulling0 = extraModelData;
                            } else {
                                onTrueModel.addEntry(extraDef, entry.getValue().doubleValue());
                            }
                        }
                        onTrueModel.setFallback(newModelDef(bowPulling0.getPath(), namespace(bowPulling0, namespaceOverride), activeTints));
                        ItemModelDef onFalseModel = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                        modelDef = new ConditionDef("minecraft:using_item", onTrueModel, onFalseModel);
                    }
                }
            // Detection follows the same pattern: a Casting key, or a _cast file in the pack.
            case FISHING_ROD -> {
                    String basePath = baseModelConfig.getOriginalPath();
                    boolean hasCasting = configuration.isSet("Casting") || defaultVariantExists(pack, basePath, "_cast");
                    if (!hasCasting) {
                        modelDef = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                    } else {
                        String castingModel = configuration.getString(new String[] { "Casting", "Casting.Model" }, basePath + "_cast");
                        ItemModelConfig fishingCastModelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, configuration.getNestedConfig("Casting"), castingModel, namespaceOverride);
                        fishingCastModelData.getPredicate().put("cast", 1L);
                        models.add(fishingCastModelData);
                        ItemModelDef fishingCast = newModelDef(fishingCastModelData.getPath(), namespace(fishingCastModelData, namespaceOverride), activeTints);
                        ItemModelDef fishingRod = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                        // The cast property selects the cast model while the line is out, and the
                        // base model otherwise.
                        modelDef = new ConditionDef("minecraft:fishing_rod/cast", fishingCast, fishingRod);
                    }
                }
            case POTION, LINGERING_POTION, SPLASH_POTION, TIPPED_ARROW -> {
                    ItemModelDef potionDef = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                    // The potion tint at layer index 0 is added after any configured tints, with
                    // 16777215 as its default value.
                    potionDef.addPotionTint(0, 16777215);
                    modelDef = potionDef;
                }
            case SHIELD -> {
                    String basePath = baseModelConfig.getOriginalPath();
                    // A Blocking key, or a _blocking file in the pack, turns on the blocking
                    // variant.
                    boolean hasBlocking = configuration.isSet("Blocking") || defaultVariantExists(pack, basePath, "_blocking");
                    if (!hasBlocking)
                        modelDef = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                    else {
                        String blockingModel = configuration.getString(new String[] { "Blocking", "Blocking.Model" }, basePath + "_blocking");
                        ItemModelConfig shieldBlockModelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, configuration.getNestedConfig("Blocking"), blockingModel, namespaceOverride);
                        shieldBlockModelData.getPredicate().put("blocking", 1L);
                        models.add(shieldBlockModelData);
                        ItemModelDef onTrue = newModelDef(shieldBlockModelData.getPath(), namespace(shieldBlockModelData, namespaceOverride), activeTints);
                        ItemModelDef onFalse = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                        // The using_item condition shows the blocking model while the shield is
                        // raised.
                        modelDef = new ConditionDef("minecraft:using_item", onTrue, onFalse);
                    }
                }
            case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS, LEATHER_HORSE_ARMOR, WOLF_ARMOR -> {
                    ItemModelDef leatherDef = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                    // The dye tint at layer index 0 lets dyed colour show on these items; it is
                    // added after the configured tints.
                    leatherDef.addDyeTint(0, 16777215);
                    modelDef = leatherDef;
                }
            case PLAYER_HEAD -> {
                    // Newer versions use a dedicated player head special model
                    modelDef = ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_6)
                            ? SpecialDef.playerHead(baseModelConfig.getPath(), namespaceOverride)
                            : SpecialDef.head(baseModelConfig.getPath(), "player", namespaceOverride);
                }
            case TRIDENT -> {
                    String basePath = baseModelConfig.getOriginalPath();
                    // A Throwing key, or a _throwing file in the pack, turns on the throwing
                    // variant.
                    boolean hasThrowing = configuration.isSet("Throwing") || defaultVariantExists(pack, basePath, "_throwing");
                    if (!hasThrowing)
                        modelDef = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                    else {
                        String throwingModel = configuration.getString(new String[]{"Throwing", "Throwing.Model"}, basePath + "_throwing");
                        // Switching on display context keeps the base model in the gui, ground and
                        // fixed contexts; other contexts fall through to the in-use condition
                        // below.
                        SelectDef tridentModelData = new SelectDef("minecraft:display_context");
                        ItemModelDef tridentRegularData = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
                        tridentModelData.addCase(tridentRegularData, new String[]{"gui","ground","fixed"});
                        ItemModelConfig throwingModelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, configuration.getNestedConfig("Throwing"), throwingModel, namespaceOverride);
                        throwingModelData.getPredicate().put("throwing", 1L);
                        models.add(throwingModelData);
                        // For those other contexts, the throwing model shows while the trident is
                        // being charged, and the base model shows otherwise.
                        ConditionDef tridentHeldData = new ConditionDef("minecraft:using_item",
                                newModelDef(throwingModelData.getPath(), namespace(throwingModelData, namespaceOverride), activeTints),
                                newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints));
                        tridentModelData.setFallback(tridentHeldData);
                        modelDef = tridentModelData;
                    }
                }
            default -> modelDef = newModelDef(baseModelConfig.getPath(), namespace(baseModelConfig, namespaceOverride), activeTints);
        }
        // Condition takes priority over Select, Composite and RangeDispatch. Its false branch is
        // the material result built above.
        if (configuration.isSet("Condition")) {
            if (!itemModelDefinitionSupported) {
                MythicLogger.error("'Condition:' requires MC 1.21.4 or newer; ignoring user-defined Condition block (" + ctx + ")");
                // Without support the block is dropped and the material result is returned
                // unchanged.
                return modelDef;
            }
            String conditionProperty = configuration.getString("Condition.Property", null);
            String conditionModelName = configuration.getString("Condition.Model", null);
            boolean conditionEmpty = configuration.getBoolean("Condition.Empty", false);
            // A property is required, together with either a model name or Condition.Empty; if
            // either is missing the material result is returned.
            if (conditionProperty == null || (conditionModelName == null && !conditionEmpty)) {
                MythicLogger.error("Missing condition property or condition model (" + ctx + ")");
                return modelDef;
            }
            // An empty condition branch uses no model
            ItemDefinition onTrueModelDef;
            if (conditionEmpty) {
                onTrueModelDef = EmptyDef.INSTANCE;
            } else {
                // The true branch is built by recursion on the nested Condition section, so it can
                // have its own material variants, tints and nested blocks, and it inherits this
                // section's tints.
                ItemModelConfig onTrueModel = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, conditionModelName, namespaceOverride);
                onTrueModelDef = buildForConfig(item, pack, baseMaterial, baseCustomModelData, onTrueModel, configuration.getNestedConfig("Condition"), models, namespaceOverride, activeTints);
                // Added after the recursion, so any variants created inside the branch come before
                // it in the collection.
                models.add(onTrueModel);
            }
            return new ConditionDef(conditionProperty, onTrueModelDef, modelDef);
        }
        if (configuration.isSet("Select")) {
            if (!itemModelDefinitionSupported) {
                MythicLogger.error("'Select:' requires MC 1.21.4 or newer; ignoring user-defined Select block (" + ctx + ")");
                return modelDef;
            }
            // Without a Property key the select switches on display context.
            String selectProperty = configuration.getString("Select.Property", "minecraft:display_context");
            SelectDef selectDef = new SelectDef(selectProperty);
            for (MythicConfig selectConfig : configuration.getConfigurationList("Select.Cases")) {
                String value = selectConfig.getString("Value");
                // When a When list is given, it supplies all the case values and the single Value
                // is ignored.
                String[] when = selectConfig.getStringList("When").toArray(new String[0]);
                boolean selectEmpty = selectConfig.getBoolean("Empty", false);
                ItemDefinition selectModelDef;
                if (selectEmpty) {
                    selectModelDef = EmptyDef.INSTANCE;
                } else {
                    String baseModel = selectConfig.getString("Model");
                    ItemModelConfig selectModelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, baseModel, namespaceOverride);
                    // Each case is built by recursion on its own list entry, inheriting this
                    // section's tints, so a case can carry its own tints and nested blocks.
                    selectModelDef = buildForConfig(item, pack, baseMaterial, baseCustomModelData, selectModelData, selectConfig, models, namespaceOverride, activeTints);
                    models.add(selectModelData);
                }
                if (when.length > 0) {
                    selectDef.addCase(selectModelDef, when);
                } else {
                    selectDef.addCase(selectModelDef, value);
                }
            }
            // The material result is what renders when no case matches.
            selectDef.setFallback(modelDef);
            return selectDef;
        }
        if (configuration.isSet("Composite")) {
            if (!itemModelDefinitionSupported) {
                MythicLogger.error("'Composite:' requires MC 1.21.4 or newer; ignoring user-defined Composite block (" + ctx + ")");
                return modelDef;
            }
            // The composite holds only the listed entries; the material result built above is not
            // part of it.
            CompositeDef compositeDef = new CompositeDef();
            for (MythicConfig compositeConfig : configuration.getConfigurationList("Composite")) {
                boolean compositeEmpty = compositeConfig.getBoolean("Empty", false);
                ItemDefinition compositeModelDef;
                if (compositeEmpty) {
                    compositeModelDef = EmptyDef.INSTANCE;
                } else {
                    String baseModel = compositeConfig.getString("Model");
                    // An entry with neither Empty nor Model is logged and skipped, and the rest of
                    // the list is still processed.
                    if (baseModel == null) {
                        MythicLogger.error("Composite entry missing 'Model' (" + ctx + ")");
                        continue;
                    }
                    ItemModelConfig modelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, baseModel, namespaceOverride);
                    compositeModelDef = buildForConfig(item, pack, baseMaterial, baseCustomModelData, modelData, compositeConfig, models, namespaceOverride, activeTints);
                    models.add(modelData);
                }
                compositeDef.addModel(compositeModelDef);
            }
            return compositeDef;
        }
        if (configuration.isSet("RangeDispatch")) {
            if (!itemModelDefinitionSupported) {
                MythicLogger.error("'RangeDispatch:' requires MC 1.21.4 or newer; ignoring user-defined RangeDispatch block (" + ctx + ")");
                return modelDef;
            }
            // The dispatch property comes from RangeDispatch.Property, and Scale defaults to 1.0.
            // The material result is the fallback below the lowest threshold.
            String range = configuration.getString("RangeDispatch.Property", "null");
            double scale = configuration.getDouble("RangeDispatch.Scale", 1.0D);
            RangedDispatchDef rangeDispatchDef = new RangedDispatchDef(modelDef, range, scale);
            for (MythicConfig rangeConfig : configuration.getConfigurationList("RangeDispatch.Entries")) {
                // Each entry's threshold and model are read as given, and the entry's model is
                // built by recursion with inherited tints.
                double threshold = rangeConfig.getDouble("Threshold");
                String baseModel = rangeConfig.getString("Model");
                ItemModelConfig modelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, baseModel, namespaceOverride);
                ItemDefinition rangeDef = buildForConfig(item, pack, baseMaterial, baseCustomModelData, modelData, rangeConfig, models, namespaceOverride, activeTints);
                models.add(modelData);
                rangeDispatchDef.addEntry(rangeDef, threshold);
            }
            return rangeDispatchDef;
        }
        return modelDef;
    }

    /**
     * Same material handling as buildForConfig but driven only by files in the pack: variants
     * exist only when the suffixed model or texture is present, no tints are applied, and trident
     * and player head fall to the plain default. Returns null when the model path is missing.
     */
    static ItemDefinition buildForModel(CrucibleItem item, Pack pack, Material baseMaterial, int baseCustomModelData, ItemModelConfig itemModelData, String baseModel, Collection<ItemModelConfig> models, String namespaceOverride) {
        if (itemModelData == null || itemModelData.getPath() == null) {
            String safeItem = item == null ? "none" : item.getInternalName();
            String safePack = (item == null || item.getPack() == null) ? "none" : item.getPack().getName();
            MythicLogger.error("Missing base model path for item definition (item=" + safeItem + ", pack=" + safePack +
                    ", model=" + baseModel + ", material=" + baseMaterial + ", cmd=" + baseCustomModelData + ")");
            return null;
        }
        if (baseMaterial == null) {
            return newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
        }
        ItemDefinition modelDef;
        switch (baseMaterial) {
            case CROSSBOW -> {
                    boolean hasCharged = defaultVariantExists(pack, baseModel, "_arrow");
                    boolean hasFirework = defaultVariantExists(pack, baseModel, "_firework");
                    // Pulling is detected when any one of the three default files exists, but all
                    // three names are still registered below.
                    boolean hasPulling = defaultPullingExists(pack, baseModel);
                    if (!hasCharged && !hasFirework && !hasPulling)
                        modelDef = newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
                    else {
                        ItemDefinition chargedDef;
                        if (!hasCharged && !hasFirework) {
                            chargedDef = newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
                        }
                        else {
                            SelectDef selectDef = new SelectDef("minecraft:charge_type");
                            if (hasCharged) {
                                ItemModelConfig chargedArrowData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, baseModel + "_arrow", namespaceOverride);
                                chargedArrowData.getPredicate().put("charged", 1L);
                                models.add(chargedArrowData);
                                ItemModelDef arrowChargedDef = newModelDef(chargedArrowData.getPath(), namespace(chargedArrowData, namespaceOverride), List.of());
                                selectDef.addCase(arrowChargedDef, "arrow");
                            }
                            if (hasFirework) {
                                ItemModelConfig chargedFireworkData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, baseModel + "_firework", namespaceOverride);
                                chargedFireworkData.getPredicate().put("firework", 1L);
                                models.add(chargedFireworkData);
                                ItemModelDef fireWorkChargedDef = newModelDef(chargedFireworkData.getPath(), namespace(chargedFireworkData, namespaceOverride), List.of());
                                selectDef.addCase(fireWorkChargedDef, "rocket");
                            }
                            selectDef.setFallback(newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of()));
                            chargedDef = selectDef;
                        }
                        if (hasPulling) {
                            // The fixed three-name list makes parseBowPulling give base_pulling_0
                            // strength 0.0, so bowPulling0 is set before the fallback uses it.
                            List<String> pullingModels = List.of(baseModel + "_pulling_0", baseModel + "_pulling_1", baseModel + "_pulling_2");
                            Map<String, Double> pull = parseBowPulling(pullingModels);
                            RangedDispatchDef onTrueModel = new RangedDispatchDef(null, "minecraft:use_duration", 0.05D);
                            // Starts null, unlike in buildForConfig; the default strengths above
                            // ensure it is replaced during the loop.
                            ItemModelConfig bowPulling0 = null;
                            for (Map.Entry<String, Double> entry : pull.entrySet()) {
                                ItemModelConfig extraModelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, entry.getKey(), namespaceOverride);
                                extraModelData.getPredicate().put("pulling", 1L);
                                if (entry.getValue() != null)
                                    extraModelData.getPredicate().put("pull", entry.getValue());
                                models.add(extraModelData);
                                ItemModelDef extraDef = newModelDef(extraModelData.getPath(), namespace(extraModelData, namespaceOverride), List.of());
                                if (entry.getValue().doubleValue() == 0.0D) {
                                    bowPulling0 = extraModelData;
                                } else {
                                    onTrueModel.addEntry(extraDef, entry.getValue().doubleValue());
                                }
                            }
                            onTrueModel.setFallback(newModelDef(bowPulling0.getPath(), namespace(bowPulling0, namespaceOverride), List.of()));
                            // The using_item condition shows the pulling dispatch while the
                            // crossbow is drawn, and the charge-type select or base model
                            // otherwise.
                            modelDef = new ConditionDef("minecraft:using_item", onTrueModel, chargedDef);
                        } else {
                            modelDef = chargedDef;
                        }
                    }
                }
            case BOW -> {
                    boolean hasPulling = defaultPullingExists(pack, baseModel);
                    if (!hasPulling) {
                        modelDef = newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
                    } else {
                        List<String> pullingModels = List.of(baseModel + "_pulling_0", baseModel + "_pulling_1", baseModel + "_pulling_2");
                        Map<String, Double> pull = parseBowPulling(pullingModels);
                        RangedDispatchDef onTrueModel = new RangedDispatchDef(null, "minecraft:use_duration", 0.05D);
                        ItemModelConfig bowPulling0 = null;
                        for (Map.Entry<String, Double> entry : pull.entrySet()) {
                            ItemModelConfig extraModelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, entry.getKey(), namespaceOverride);
                            extraModelData.getPredicate().put("pulling", 1L);
                            if (entry.getValue() != null)
                                extraModelData.getPredicate().put("pull", entry.getValue());
                            models.add(extraModelData);
                            ItemModelDef extraDef = newModelDef(extraModelData.getPath(), namespace(extraModelData, namespaceOverride), List.of());
                            if (entry.getValue().doubleValue() == 0.0D) {
                                bowPulling0 = extraModelData;
                            } else {
                                onTrueModel.addEntry(extraDef, entry.getValue().doubleValue());
                            }
                        }
                        onTrueModel.setFallback(newModelDef(bowPulling0.getPath(), namespace(bowPulling0, namespaceOverride), List.of()));
                        ItemModelDef onFalseModel = newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
                        // Pulling dispatch while drawn; base model otherwise.
                        modelDef = new ConditionDef("minecraft:using_item", onTrueModel, onFalseModel);
                    }
                }
            case FISHING_ROD -> {
                    boolean hasCasting = defaultVariantExists(pack, baseModel, "_cast");
                    if (!hasCasting) {
                        modelDef = newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
                    } else {
                        String castingModel = baseModel + "_cast";
                        ItemModelConfig fishingCastModelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, castingModel, namespaceOverride);
                        fishingCastModelData.getPredicate().put("cast", 1L);
                        models.add(fishingCastModelData);
                        ItemModelDef fishingCast = newModelDef(fishingCastModelData.getPath(), namespace(fishingCastModelData, namespaceOverride), List.of());
                        ItemModelDef fishingRod = newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
                        // The cast model shows while the line is out.
                        modelDef = new ConditionDef("minecraft:fishing_rod/cast", fishingCast, fishingRod);
                    }
                }
            case POTION, LINGERING_POTION, SPLASH_POTION, TIPPED_ARROW -> {
                    ItemModelDef potionDef = newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
                    potionDef.addPotionTint(0, 16777215);
                    modelDef = potionDef;
                }
            case SHIELD -> {
                    boolean hasBlocking = defaultVariantExists(pack, baseModel, "_blocking");
                    if (!hasBlocking)
                        modelDef = newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
                    else {
                        String blockingModel = baseModel + "_blocking";
                        ItemModelConfig shieldBlockModelData = modelConfigFor(item, pack, baseMaterial, baseCustomModelData, null, blockingModel, namespaceOverride);
                        shieldBlockModelData.getPredicate().put("blocking", 1L);
                        models.add(shieldBlockModelData);
                        ItemModelDef onTrue = newModelDef(shieldBlockModelData.getPath(), namespace(shieldBlockModelData, namespaceOverride), List.of());
                        ItemModelDef onFalse = newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
                        // The blocking model shows while the shield is in use.
                        modelDef = new ConditionDef("minecraft:using_item", onTrue, onFalse);
                    }
                }
            case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS, LEATHER_HORSE_ARMOR, WOLF_ARMOR -> {
                    ItemModelDef leatherDef = newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
                    leatherDef.addDyeTint(0, 16777215);
                    modelDef = leatherDef;
                }
            default -> modelDef = newModelDef(itemModelData.getPath(), namespace(itemModelData, namespaceOverride), List.of());
        }
        return modelDef;
    }

    /**
     * A null collection or null entries are skipped, so callers can pass List.of() or a merged
     * list directly.
     */
    private static ItemModelDef newModelDef(String model, String modelNamespace, Collection<ItemModelDef.TintEntry> tints) {
        ItemModelDef def = new ItemModelDef(model, modelNamespace);
        if (tints != null) {
            for (ItemModelDef.TintEntry tint : tints) {
                if (tint != null)
                    def.addTint(tint);
            }
        }
        return def;
    }
    private static ItemModelConfig modelConfigFor(CrucibleItem item, Pack pack, Material material, int customModelData, MythicConfig config, String baseModel, String namespaceOverride) {
        // With an item, the config comes from the item; without one, from pack, material and
        // custom model data. The config and base model name are passed in either case.
        ItemModelConfig modelConfig = item != null ? new ItemModelConfig(item, config, baseModel) : new ItemModelConfig(pack, material, customModelData, config, baseModel);
        if (namespaceOverride == null || modelConfig == null)
            return modelConfig;
        // With an override, the namespaced key is rebuilt in the override namespace. Example: path
        // item/sword_pull and override abc give abc:sword_pull; a path without the item/ prefix is
        // used whole.
        String path = modelConfig.getPath();
        String prefix = "item/";
        String shortKey = path != null && path.startsWith(prefix) ? path.substring(prefix.length()) : path;
        if (shortKey != null)
            modelConfig.setNamespacedKey(new NamespacedKey(namespaceOverride, shortKey));
        return modelConfig;
    }

    private static String namespace(ItemModelConfig modelConfig, String namespaceOverride) {
        // The override takes precedence; otherwise the model config's own key namespace is used,
        // and null results when neither exists.
        return namespaceOverride != null ? namespaceOverride : (modelConfig != null && modelConfig.getNamespacedKey() != null ? modelConfig.getNamespacedKey().getNamespace() : null);
    }

    private static List<ItemModelDef.TintEntry> mergeTints(Collection<ItemModelDef.TintEntry> inherited, Collection<ItemModelDef.TintEntry> local) {
        // Keyed by tint index, so a later entry replaces an earlier one while keeping the earlier
        // entry's position in the output order.
        Map<Integer, ItemModelDef.TintEntry> merged = new LinkedHashMap<>();
        if (inherited != null) {
            for (ItemModelDef.TintEntry tint : inherited) {
                if (tint != null)
                    merged.put(tint.getIndex(), tint);
            }
        }
        if (local != null) {
            for (ItemModelDef.TintEntry tint : local) {
                if (tint != null)
                    merged.put(tint.getIndex(), tint);
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * Two layouts are read: a single Tint section with a Type key, and a list of tint sections
     * under Tint. Both checks run, and entries found by each are collected. Entries that fail to
     * parse are dropped after their error is logged.
     */
    private static List<ItemModelDef.TintEntry> parseConfiguredTints(MythicConfig configuration, String ctx) {
        List<ItemModelDef.TintEntry> tints = new ArrayList<>();
        if (configuration == null)
            return tints;
        if (configuration.isSet("Tint.Type")) {
            ItemModelDef.TintEntry single = parseTintEntry(configuration.getNestedConfig("Tint"), ctx);
            if (single != null)
                tints.add(single);
        }
        if (configuration.isSet("Tint")) {
            for (MythicConfig tintConfig : configuration.getConfigurationList("Tint")) {
                ItemModelDef.TintEntry entry = parseTintEntry(tintConfig, ctx);
                if (entry != null)
                    tints.add(entry);
            }
        }
        return tints;
    }

    private static ItemModelDef.TintEntry parseTintEntry(MythicConfig tintConfig, String ctx) {
        if (tintConfig == null)
            return null;
        String typeRaw = tintConfig.getString("Type", null);
        if (typeRaw == null || typeRaw.isBlank()) {
            MythicLogger.error("Missing tint type (" + ctx + ")");
            return null;
        }
        // Normalization lets several spellings match. Example: "minecraft:map-color" becomes
        // MINECRAFT_MAP_COLOR, and " dye " becomes DYE.
        String type = typeRaw.trim().toUpperCase(Locale.ROOT).replace(':', '_').replace('-', '_');
        // Every tint type needs an Index; if it is missing the entry is rejected before the type
        // is checked.
        Integer index = requiredInt(tintConfig, "Index", typeRaw, ctx);
        if (index == null)
            return null;
        return switch (type) {
            case "CONSTANT", "MINECRAFT_CONSTANT" -> {
                Integer value = requiredColor(tintConfig, "Value", typeRaw, ctx);
                yield value == null ? null : new ConstantTintEntry(index, value);
            }
            case "DYE", "MINECRAFT_DYE" -> {
                Integer def = requiredColor(tintConfig, "Default", typeRaw, ctx);
                yield def == null ? null : new DyeTintEntry(index, def);
            }
            case "GRASS", "MINECRAFT_GRASS" -> {
                // Grass reads temperature and downfall as whole numbers, and both must be set.
                Integer temperature = requiredInt(tintConfig, "Temperature", typeRaw, ctx);
                Integer downfall = requiredInt(tintConfig, "Downfall", typeRaw, ctx);
                yield temperature == null || downfall == null ? null : new GrassTintEntry(index, temperature, downfall);
            }
            case "FIREWORK", "MINECRAFT_FIREWORK" -> {
                Integer def = requiredColor(tintConfig, "Default", typeRaw, ctx);
                yield def == null ? null : new FireworkTintEntry(index, def);
            }
            case "MAP_COLOR", "MAPCOLOR", "MINECRAFT_MAP_COLOR" -> {
                Integer def = requiredColor(tintConfig, "Default", typeRaw, ctx);
                yield def == null ? null : new MapColorTintEntry(index, def);
            }
            case "POTION", "MINECRAFT_POTION" -> {
                Integer def = requiredColor(tintConfig, "Default", typeRaw, ctx);
                yield def == null ? null : new PotionTintEntry(index, def);
            }
            case "TEAM", "MINECRAFT_TEAM" -> {
                Integer def = requiredColor(tintConfig, "Default", typeRaw, ctx);
                yield def == null ? null : new TeamTintEntry(index, def);
            }
            case "CUSTOM_MODEL_DATA", "CUSTOMMODELDATA", "MINECRAFT_CUSTOM_MODEL_DATA" -> {
                Integer def = requiredColor(tintConfig, "Default", typeRaw, ctx);
                yield def == null ? null : new CustomModelDataTintEntry(index, def);
            }
            default -> {
                MythicLogger.error("Unknown tint type " + typeRaw + " (" + ctx + ")");
                yield null;
            }
        };
    }

    private static Integer requiredInt(MythicConfig config, String key, String type, String ctx) {
        // Missing keys are logged with the tint type and context and reported as null, so the
        // entry is dropped.
        if (!config.isSet(key)) {
            MythicLogger.error("Missing tint property " + key + " for tint type " + type + " (" + ctx + ")");
            return null;
        }
        return config.getInt(key);
    }

    /**
     * A non-blank string is parsed as a colour literal, and a bad literal is logged and gives
     * null. When no non-blank string is obtained, the value is read with getInt.
     */
    private static Integer requiredColor(MythicConfig config, String key, String type, String ctx) {
        if (!config.isSet(key)) {
            MythicLogger.error("Missing tint property " + key + " for tint type " + type + " (" + ctx + ")");
            return null;
        }
        String raw = config.getString(key, null);
        if (raw != null && !raw.isBlank()) {
            try {
                return parseColorLiteral(raw.trim());
            } catch (NumberFormatException ex) {
                MythicLogger.error("Invalid color '" + raw + "' for tint type " + type + "." + key + " (" + ctx + ")");
                return null;
            }
        }
        return config.getInt(key);
    }

    /**
     * Accepts #RGB, #RRGGBB, 0x-prefixed hex or decimal. Example: "#abc" expands to "aabbcc" and
     * gives 11189196; "0xFF0000" gives 16711680; "255" gives 255. Integer.parseInt throws
     * NumberFormatException for hex above 7FFFFFFF, such as "#FFFFFFFF", and for a bare "0x".
     */
    static int parseColorLiteral(String raw) {
        if (raw.startsWith("#")) {
            String hex = raw.substring(1);
            if (hex.length() == 3) {
                StringBuilder expanded = new StringBuilder(6);
                for (int i = 0; i < 3; i++) {
                    char c = hex.charAt(i);
                    expanded.append(c).append(c);
                }
                hex = expanded.toString();
            }
            return Integer.parseInt(hex, 16);
        }
        // The length check stops a bare "0x" from being read as hex; it falls through to decimal
        // parsing, which throws.
        if (raw.length() > 2 && raw.charAt(0) == '0' && (raw.charAt(1) == 'x' || raw.charAt(1) == 'X'))
            return Integer.parseInt(raw.substring(2), 16);
        return Integer.parseInt(raw);
    }


    /**
     * Checks the pack's Assets folder for models/<name>.json, then models/<name>.bbmodel, then
     * textures/<name>.png. Example: base weapons/bow with suffix _pulling_0 matches
     * Assets/models/weapons/bow_pulling_0.json. A null pack, name, suffix or folder gives false.
     */
    private static boolean defaultVariantExists(Pack pack, String baseModel, String suffix) {
        if (pack == null || baseModel == null || suffix == null)
            return false;
        File assetFolder = pack.getPackFolder("Assets");
        if (assetFolder == null)
            return false;
        String relative = (baseModel + suffix).replace('/', File.separatorChar);
        File modelsDir = new File(assetFolder, "models");
        if (new File(modelsDir, relative + ".json").exists())
            return true;
        if (new File(modelsDir, relative + ".bbmodel").exists())
            return true;
        File texturesDir = new File(assetFolder, "textures");
        return new File(texturesDir, relative + ".png").exists();
    }

    /**
     * Pulling counts as present if any one of the three default pulling files exists.
     */
    private static boolean defaultPullingExists(Pack pack, String baseModel) {
        return defaultVariantExists(pack, baseModel, "_pulling_0")
                || defaultVariantExists(pack, baseModel, "_pulling_1")
                || defaultVariantExists(pack, baseModel, "_pulling_2");
    }

    /**
     * Maps each model name to a pull strength, keeping list order; an empty list gives an empty
     * map.
     */
    static Map<String, Double> parseBowPulling(List<String> models) {
        Map<String, Double> pullMap = Maps.newLinkedHashMap();
        double defaultFirst = 0.0D;
        double defaultSecond = 0.65D;
        double defaultThird = 0.9D;
        double defaultTwoEntry = 0.8D;
        double defaultMin = 0.2D;
        double defaultMax = 0.9D;
        int modelCount = models.size();
        for (int i = 0; i < modelCount; i++) {
            String model = models.get(i);
            // Each line is "name" or "name strength". An unparsable strength is reported on
            // standard error and left at 0.0, and tokens after the second are ignored.
            String[] parts = model.split(" ");
            String modelName = parts[0];
            double strength = 0.0D;
            if (parts.length > 1) {
                try {
                    strength = Double.parseDouble(parts[1]);
                } catch (NumberFormatException e) {
                    System.err.println("Error parsing pull strength: " + parts[1]);
                }
            } else if (modelCount == 1) {
                strength = 0.0D;
            } else if (modelCount == 2) {
                // For two models the defaults are 0.0 and 0.8.
                if (i == 1)
                    strength = 0.8D;
            } else if (modelCount == 3) {
                // For three models the defaults are 0.0, 0.65 and 0.9.
                if (i == 1) {
                    strength = 0.65D;
                } else if (i == 2) {
                    strength = 0.9D;
                }
            } else {
                // From four models on, the first gets 0.0 and the rest rise evenly from 0.2, with
                // the last at 0.9. Example: four models give 0.0, 0.2, 0.55 and 0.9, using an
                // increment of 0.7 / 2 = 0.35.
                double interpolationIncrement = 0.7D / (modelCount - 2);
                if (i == 0) {
                    strength = 0.0D;
                } else {
                    strength = 0.2D + interpolationIncrement * (i - 1);
                }
            }
            // A repeated name overwrites the earlier strength but keeps its first position, so the
            // earlier entry disappears.
            pullMap.put(modelName, Double.valueOf(strength));
        }
        return pullMap;
    }
}
