package io.lumine.mythiccrucible.generation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.commands.CommandHelper;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.EnumProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.IntProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringListProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.bukkit.utils.files.Folders;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersion;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.events.MythicCrucibleGeneratePackEvent;
import io.lumine.mythiccrucible.events.MythicCrucibleLoadedEvent;
import io.lumine.mythiccrucible.generation.armor.ComponentArmorGenerator;
import io.lumine.mythiccrucible.generation.armor.optifine.OptifineGenerator;
import io.lumine.mythiccrucible.generation.armor.trims.TrimGenerator;
import io.lumine.mythiccrucible.generation.blockbench.AtlasGenerator;
import io.lumine.mythiccrucible.generation.deploy.DeploymentManager;
import io.lumine.mythiccrucible.generation.generators.FontAssetGenerator;
import io.lumine.mythiccrucible.generation.generators.ItemModelGenerator;
import io.lumine.mythiccrucible.generation.generators.LegacyItemDefinitionGenerator;
import io.lumine.mythiccrucible.generation.generators.LegacyOverrideGenerator;
import io.lumine.mythiccrucible.generation.generators.MissingnoPatcher;
import io.lumine.mythiccrucible.generation.generators.PackMergeGenerator;
import io.lumine.mythiccrucible.generation.generators.PaintingGenerator;
import io.lumine.mythiccrucible.generation.generators.SoundAssetGenerator;
import io.lumine.mythiccrucible.generation.generators.SoundWrapperGenerator;
import io.lumine.mythiccrucible.generation.generators.TooltipGenerator;
import io.lumine.mythiccrucible.generation.serialization.AtlasWrapper;
import io.lumine.mythiccrucible.generation.serialization.FontsWrapper;
import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;
import io.lumine.mythiccrucible.generation.serialization.ItemDefinitionSelectTypeAdapter;
import io.lumine.mythiccrucible.generation.serialization.ItemDefinitionSpecialTypeAdapter;
import io.lumine.mythiccrucible.generation.serialization.ItemDefinitionTintTypeAdapter;
import io.lumine.mythiccrucible.generation.serialization.ItemDefinitionTypeAdapter;
import io.lumine.mythiccrucible.generation.serialization.ItemModelWrapper;
import io.lumine.mythiccrucible.generation.serialization.PackMCMetaWrapper;
import io.lumine.mythiccrucible.generation.serialization.SoundsWrapper;
import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;
import io.lumine.mythiccrucible.generation.serialization.items.SelectDef;
import io.lumine.mythiccrucible.generation.serialization.items.SpecialDef;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.items.blocks.CustomBlockItemContext;
import io.lumine.mythiccrucible.items.paintings.PaintingItemContext;
import io.lumine.mythiccrucible.utils.VersionHelper;
import io.lumine.mythiccrucible.utils.pack.VanillaResourcePackGetter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;

/**
 * Acts as both a reloadable module and a property holder whose node is "Generation". Properties
 * read with get(this) and the static getters that pass "Generation" therefore resolve under the
 * same node name.
 */
public class PackGenerationManager extends ReloadableModule<MythicCrucible> implements PropertyHolder {
	//region Global Properties
	private static final StringProp NAMESPACE = Property.String(Scope.GENERATION, "Namespace", "mythic");
	/**
	 * When true, the constructor subscribes to the Crucible loaded event and schedules one
	 * generation run from it.
	 */
	private static final BooleanProp STARTUP = Property.Boolean(Scope.GENERATION, "GenerateOnStartup", true);
	private static final BooleanProp COPY_MEG = Property.Boolean(Scope.GENERATION, "MergeModelEngine", true);
	private static final BooleanProp COPY_HHD = Property.Boolean(Scope.GENERATION, "MergeHappyHUD", true);
	/**
	 * The default is whatever MergeHappyHUD reads when this class is initialised, so this setting
	 * follows that one unless it is set explicitly.
	 */
	private static final BooleanProp COPY_MHD = Property.Boolean(Scope.GENERATION, "MergeMythicHUD", COPY_HHD.get());
	private static final BooleanProp COPY_EMO = Property.Boolean(Scope.GENERATION, "MergeEmojy", true);
	/**
	 * When false, no zip is written, but MythicCrucibleGeneratePackEvent is still fired with the
	 * zip path. Deployment is then refused with a message.
	 */
	private static final BooleanProp ZIP_PACK = Property.Boolean(Scope.GENERATION, "ZipPack", true);
	private static final BooleanProp SECURITY_OBFUSCATE_NAMES = Property.Boolean(Scope.GENERATION, "Generation.Security.ObfuscateFiles", false);
	private static final BooleanProp SECURITY_HASH_DEFS = Property.Boolean(Scope.GENERATION, "Generation.Security.HashItemDefinitions", false);
	/**
	 * Passed to OverlayVersionFilter.resolve together with PackFormatTable's known versions to
	 * pick which overlay versions get vanilla packs and pack.mcmeta entries.
	 */
	private static final StringListProp EXCLUDE_OVERLAYS = Property.StringList(Scope.GENERATION, "ExcludeOverlays");
	/**
	 * Consulted only in load, when the server is older than 1.21.3 and both the Trims and Shaders
	 * switches are true.
	 */
	private static final EnumProp<CustomArmorType> DEFAULT_ARMOR_METHOD = Property.Enum(Scope.GENERATION, CustomArmorType.class, "CustomArmor.DefaultMethod", CustomArmorType.TRIMS);
	private static final BooleanProp OPTIFINE = Property.Boolean(Scope.GENERATION, "CustomArmor.GenerateOptifineFiles", true);
	private static final BooleanProp ARMOR_METHOD_TRIMS = Property.Boolean(Scope.GENERATION, "CustomArmor.Trims.Enabled", false);
	private static final BooleanProp ARMOR_METHOD_SHADERS = Property.Boolean(Scope.GENERATION, "CustomArmor.Shaders.Enabled", false);
	/**
	 * Takes effect only inside the ZipPack branch, after the standard zip has already been
	 * written.
	 */
	private static final BooleanProp USE_PACKSQUASH = Property.Boolean(Scope.GENERATION, "PackSquash.Enabled", false);
	private static final StringProp PACKSQUASH_EXEC_PATH = Property.String(Scope.GENERATION, "PackSquash.ExecutablePath", "plugins/MythicCrucible/generation/packsquash/packsquash");
	private static final StringProp PACKSQUASH_SETTINGS_PATH = Property.String(Scope.GENERATION, "PackSquash.SettingsPath", "plugins/MythicCrucible/generation/packsquash/packsquash.toml");
	private static final IntProp PACKSQUASH_CACHE_SIZE = Property.Int(Scope.GENERATION, "PackSquash.CacheSize", 5);
	/**
	 * Requires ZipPack to be true, because deployment is handed the zip file.
	 */
	private static final BooleanProp DEPLOYMENT = Property.Boolean(Scope.GENERATION, "Deployment.Enabled", false);

	/**
	 * Pretty-prints all output. LONG_OR_DOUBLE makes untyped JSON numbers parse as Long when
	 * integral, so a value such as 3 is written back as 3 rather than 3.0 when merged JSON is
	 * re-serialised. The registered adapters handle the item-definition, atlas-source and
	 * overlay-format types.
	 */
	@Getter private static final Gson gson = new GsonBuilder().setPrettyPrinting()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.registerTypeAdapter(AtlasWrapper.Source.class, new AtlasWrapper.SourceDeserializer())
			.registerTypeAdapter(ItemDefinition.class, new ItemDefinitionTypeAdapter())
			.registerTypeAdapter(SelectDef.SelectItem.class, new ItemDefinitionSelectTypeAdapter())
			.registerTypeAdapter(ItemModelDef.TintEntry.class, new ItemDefinitionTintTypeAdapter())
			.registerTypeAdapter(SpecialDef.SpecialModelType.class, new ItemDefinitionSpecialTypeAdapter())
			.registerTypeAdapter(PackMCMetaWrapper.Overlays.Entry.Formats.class, new PackMCMetaWrapper.Overlays.Entry.Formats.Adapter())
			.create();
	//endregion

	private static final String PREFIX = "<gold>[<light_purple>Generation<gold>] <white>";
	@Getter private final ItemManager itemManager;

	// Deployment
	@Getter private final DeploymentManager deploymentManager;

	// Armor
	@Getter private CustomArmorType defaultArmorMethod;

	// File layout
	@Getter private final GenerationFileLayout layout;

	// Generation IO helpers
	@Getter private final GenerationIO generationIo;

	// Sub-generators
	private AtlasGenerator atlasGenerator;
	/**
	 * The sub-generators from the atlas through the item-model generator are recreated at the
	 * start of every generatePack, so each run starts with fresh instances. The tooltip,
	 * sound-asset, font-asset and pack-merge generators are built once in the constructor, and the
	 * sound wrapper generator is rebuilt on each load.
	 */
	private PaintingGenerator paintingGenerator;
	private MissingnoPatcher missingnoPatcher;
	private ComponentArmorGenerator armorGenerator;
	private OptifineGenerator optifineGenerator;
	private TrimGenerator trimGenerator;
	private ItemModelGenerator itemModelGenerator;
	private LegacyOverrideGenerator legacyOverrideGenerator;
	private LegacyItemDefinitionGenerator legacyItemDefinitionGenerator;
	private TooltipGenerator tooltipGenerator;
	private SoundWrapperGenerator soundWrapperGenerator;
	private SoundAssetGenerator soundAssetGenerator;
	private FontAssetGenerator fontAssetGenerator;
	private PackMergeGenerator packMergeGenerator;

	// Temporary state
	private final Collection<ItemGenerationData> itemGenerationData = Lists.newArrayList();
	/**
	 * A concurrent map handed by reference to GenerationIO, so GenerationIO's path assignments
	 * land here. It is cleared at the end of every generatePack and on unload, which means an
	 * assignment only lives for one run.
	 */
	private final Map<String, String> obfuscationTextureAssignments = Maps.newConcurrentMap();

	/**
	 * Set only when the fonts manager is generating files. Otherwise it keeps the previous run's
	 * value, or null if no run has built fonts.
	 */
	@Getter private FontsWrapper generatedFonts;
	/**
	 * Rebuilt on every load from the data folder and the default namespace, independent of
	 * generatePack.
	 */
	@Getter private SoundsWrapper generatedSounds;

	/**
	 * The fields are built in dependency order: the layout and GenerationIO first, because the
	 * tooltip, font and merge generators take them. Generation is triggered only from the loaded
	 * event or an explicit generatePack call, never directly here.
	 */
	public PackGenerationManager(MythicCrucible plugin) {
		super(plugin, false);
		this.itemManager = plugin.getItemManager();
		// The layout captures the default namespace once, at construction. A later namespace
		// change in config does not move these folders unless the manager itself is rebuilt.
		this.layout = new GenerationFileLayout(MythicCrucible.core().getDataFolder(), getDefaultNamespace());
		// The settings are passed as suppliers rather than values, so GenerationIO always sees the
		// currently loaded configuration.
		this.generationIo = new GenerationIO(
				gson,
				obfuscationTextureAssignments,
				SECURITY_OBFUSCATE_NAMES::get,
				SECURITY_HASH_DEFS::get,
				PackGenerationManager::getDefaultNamespace
		);
		// Receives this before the constructor finishes, so the deployment manager must not rely
		// on the generators assigned further down.
		this.deploymentManager = new DeploymentManager(plugin, this);
		this.tooltipGenerator = new TooltipGenerator(plugin, layout, generationIo);
		this.soundAssetGenerator = new SoundAssetGenerator(layout);
		this.fontAssetGenerator = new FontAssetGenerator(plugin, layout, generationIo);
		this.packMergeGenerator = new PackMergeGenerator(plugin, layout, generationIo);

		// Boolean.TRUE.equals treats an unset or null value as false instead of throwing on
		// unboxing.
		if (Boolean.TRUE.equals(STARTUP.get(this))) {
			// The handler terminates itself after the first event, so startup generation runs once
			// even if the loaded event fires again later.
			Events.subscribe(MythicCrucibleLoadedEvent.class)
					.biHandler((handler, event) -> {
						// Generate the pack 100 ticks after Crucible has loaded
						Schedulers.async().runLater(() -> {
							// The whole pipeline runs on an async thread. Events it fires are sent
							// back to the main thread through Schedulers.sync().
							generatePack(Bukkit.getConsoleSender());
						}, 100L);
						handler.terminate();
					});
		}
		// Called at the end so the armor method and sounds are ready. firstLoad is still true
		// here, so the freshly created item list is not cleared.
		this.load(plugin);
	}

	@Override
	public void load(MythicCrucible plugin) {
		// On reloads the registered item data is dropped so items can register again without
		// duplicates piling up. On the first load there is nothing to clear.
		if (!this.firstLoad) {
			this.itemGenerationData.clear();
		}
		this.firstLoad = false;

		boolean useTrims = ARMOR_METHOD_TRIMS.get(this);
		boolean useShaders = ARMOR_METHOD_SHADERS.get(this);

		// The armor method is chosen as follows. On 1.21.3 or later it is always COMPONENT.
		// Otherwise, both switches off gives NONE, only Trims gives TRIMS, and only Shaders gives
		// SHADERS. Both on defers to DefaultMethod; for example, on 1.20.4 with both on and
		// DefaultMethod SHADERS, the result is SHADERS.
		if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
			// Mandatory Component Armor for 1.21.3+
			this.defaultArmorMethod = CustomArmorType.COMPONENT;

		} else if (!useTrims && !useShaders) {
			// Disable Custom Armor
			this.defaultArmorMethod = CustomArmorType.NONE;

		} else if (useTrims && !useShaders) {
			// Default trims if only one is true
			this.defaultArmorMethod = CustomArmorType.TRIMS;

		} else if (!useTrims && useShaders) {
			// Default shaders if only one is true
			this.defaultArmorMethod = CustomArmorType.SHADERS;

		} else {
			// If both trims and shaders set true, use the setting to decide which to use
			this.defaultArmorMethod = DEFAULT_ARMOR_METHOD.get(this);
		}

		// A new wrapper generator is built on each load, so the sounds from the current data
		// folder replace the earlier result.
		soundWrapperGenerator = new SoundWrapperGenerator();
		this.generatedSounds = soundWrapperGenerator.build(getPlugin().getDataFolder(), getDefaultNamespace());
	}

	/**
	 * Only the per-run collections are cleared. firstLoad, generatedSounds and generatedFonts keep
	 * their values.
	 */
	public void unload() {
		this.itemGenerationData.clear();
		this.obfuscationTextureAssignments.clear();
	}

	/**
	 * Appends without checking for duplicates, so registering the same data twice builds its
	 * models twice and counts it twice in the summary.
	 */
	public void registerItemGenerationData(ItemGenerationData itemGenerationData) {
		this.itemGenerationData.add(itemGenerationData);
	}

	// Central generation pipeline

	public void generatePack(CommandSender output) {
		// Progress messages go to output, which may be the console. The steps are ordered so that
		// later stages read what earlier ones wrote: item models feed legacy assignments and atlas
		// sources, merging happens before paintings, the missingno patch and the atlas, and
		// pack.mcmeta is written before zipping.
		long startTime = System.currentTimeMillis();
		CommandHelper.send(output, PREFIX + "Starting Pack Generator...");

		// The session holds this run's vanilla pack, overlay packs and legacy model and definition
		// assignments. No state in it survives to the next run.
		var session = new GenerationSession();

		// Prepare output folder
		File outputFolder = layout.getOutputFolder();
		File mergedFolder = layout.getMergedFolder();
		File zippedOutput = layout.getZippedOutput();
		File packBaseAssetsFolder = layout.getPackBaseAssetsFolder();
		File packBaseNamespaceFolder = layout.getPackBaseNamespaceFolder();
		File mcModelsBase = layout.getMcModelsBase();
		File mcItemDefBase = layout.getMcItemDefBase();
		File crucibleItemDefBase = layout.getCrucibleItemDefBase();
		File crucibleModelsBase = layout.getCrucibleModelsBase();
		File crucibleTexturesBase = layout.getCrucibleTexturesBase();
		File crucibleSoundsBase = layout.getCrucibleSoundsBase();
		File crucibleTooltipsBase = layout.getCrucibleTooltipsBase();

		// Summary counters
		int itemCount = itemGenerationData.size();
		int modelCount = 0;
		int extraModelCount = 0;

		// A failed delete is only logged. The run continues into mkdirs, so files that could not
		// be deleted stay alongside the new output.
		if (outputFolder.exists()) {
			try {
				Folders.deleteDirectory(outputFolder);
			} catch (Exception ex) {
				GenerationLog.error("Failed to delete generation output folder " + outputFolder.getAbsolutePath(), ex);
			}
		}
		outputFolder.mkdirs();

		// Set up vanilla reference packs

		// Current server version
		MinecraftVersion serverVersion = ServerVersion.get();
		// The cached vanilla assets file for the server version is used when present; otherwise it
		// is downloaded and the session pack is replaced by the download result.
		session.setVanillaResourcePack(VanillaResourcePackGetter.getAssetsFile(serverVersion));
		if (!session.getVanillaResourcePack().exists()) {
			CommandHelper.send(output, PREFIX + "Downloading vanilla assets pack...");
			session.setVanillaResourcePack(VanillaResourcePackGetter.downloadResourcePack(serverVersion));
		}

		// Overlays
		Set<String> overlaysToGenerate = OverlayVersionFilter.resolve(
				PackFormatTable.knownVersions(),
				EXCLUDE_OVERLAYS.get(this),
				serverVersion == null ? null : serverVersion.getVersion()
		);
		// downloadResourcePack is called for every overlay version. The message only appears when
		// the cached file is missing or empty. A null result, or an IllegalStateException from
		// parsing or downloading, skips that version, so it gets no overlay entry in pack.mcmeta.
		for (String v : overlaysToGenerate) {
			try {
				MinecraftVersion version = MinecraftVersion.parse(v);
				File cachedFile = VanillaResourcePackGetter.getAssetsFile(version);
				if (!cachedFile.exists() || cachedFile.length() == 0L) {
					CommandHelper.send(output, PREFIX + "Downloading vanilla overlay assets pack for " + version.getVersion() + "...");
				}
				File packFile = VanillaResourcePackGetter.downloadResourcePack(version);
				if (packFile == null) {
					MythicLogger.error("Vanilla pack download for overlay '" + v + "' returned null (skipping; check earlier log lines for the cause)");
					continue;
				}
				session.getOverlayResourcePacks().put(version, packFile);
			} catch (IllegalStateException ex) {
				MythicLogger.error("Invalid overlay version '" + v + "' (skipping)");
			}
		}

		// Built per run because it captures this run's session, and it must receive the vanilla
		// and overlay packs before any item is processed.
		this.legacyItemDefinitionGenerator = new LegacyItemDefinitionGenerator(gson, layout, session);
		this.legacyItemDefinitionGenerator.setResourcePacks(session.getVanillaResourcePack(), session.getOverlayResourcePacks());

		// Merge optional plugin packs
		packMergeGenerator.mergeOptionalPacks(output);

		// Generators for atlas, armor, legacy, item models
		this.atlasGenerator = new AtlasGenerator(this);
		// These generators are constructed after the optional packs are merged and before any item
		// is built, because building items adds entries to them.
		this.paintingGenerator = new PaintingGenerator(getPlugin(), this);
		this.missingnoPatcher = new MissingnoPatcher();
		this.optifineGenerator = new OptifineGenerator(this);
		this.armorGenerator = new ComponentArmorGenerator(this);
		this.trimGenerator = new TrimGenerator(this);
		this.legacyOverrideGenerator = new LegacyOverrideGenerator(gson, layout, session, generationIo, PREFIX);
		// The item-model generator is handed the legacy override and atlas generators, which
		// connects model building to legacy material overrides and atlas sources.
		this.itemModelGenerator = new ItemModelGenerator(layout, generationIo, legacyOverrideGenerator, atlasGenerator);

		// setup mcModel folder
		mcModelsBase.mkdirs();
		// The folders are created up front so later writers and the merge step find them even when
		// no item writes into them.
		mcItemDefBase.mkdirs();
		crucibleItemDefBase.mkdirs();
		crucibleModelsBase.mkdirs();
		crucibleTexturesBase.mkdirs();
		crucibleSoundsBase.mkdirs();
		crucibleTooltipsBase.mkdirs();

		// The session is new, so these maps are already empty; clearing them keeps the legacy
		// passes starting from nothing.
		session.getLegacyModelAssignment().clear();
		session.getLegacyDefinitionAssignment().clear();

		CommandHelper.send(output, PREFIX + "Generating Custom Blocks...");
		Collection<CustomBlockItemContext> mushroomBlocks = getPlugin().getItemManager().getCustomBlockManager().getCustomMushroomBlocks().values();
		Collection<CustomBlockItemContext> noteBlocks = getPlugin().getItemManager().getCustomBlockManager().getCustomNoteBlocks().values();
		// Counts both block kinds for the summary before either is built.
		int customBlockCount = mushroomBlocks.size() + noteBlocks.size();
		itemModelGenerator.buildCustomBlocks(output, mushroomBlocks);
		itemModelGenerator.buildCustomBlocks(output, noteBlocks);

		CommandHelper.send(output, PREFIX + "Generating Items...");
		// Each item adds one to modelCount and each of its extra models adds one to
		// extraModelCount. For example, 3 items with 2 extras each give models=3 and
		// extraModels=6.
		for (var itemData : itemGenerationData) {
			modelCount++;
			itemModelGenerator.buildItemModel(output, itemData, itemData.getItemModelData());
			for (ItemModelConfig extraModel : itemData.getExtraModels()) {
				extraModelCount++;
				itemModelGenerator.buildItemModel(output, itemData, extraModel);
			}

			var material = itemData.getMaterial();
			var model = itemData.getCustomModelData();

			// Any armored item with a texture and a material goes to the OptiFine generator.
			// COMPONENT goes to the component generator, and TRIMS needs a material. Other methods
			// add nothing beyond OptiFine here.
			if (itemData.getArmorData() != null) {
				ItemArmorConfig armorData = itemData.getArmorData();
				if (armorData.getArmorTexture() != null) {
					if (material != null) {
						optifineGenerator.addArmorTexture(armorData, material, model);
					}

					if (armorData.getMethod() == CustomArmorType.COMPONENT) {
						armorGenerator.addArmorTexture(armorData);
					} else if (armorData.getMethod() == CustomArmorType.TRIMS && material != null) {
						trimGenerator.addArmorTexture(armorData, material, model);
					}
				}

			}

			// The definition path comes from the model name with one leading "item/" removed. For
			// example, "item/swords/ruby" becomes swords/ruby.json under the item's namespace
			// item-definition folder, with "/" turned into the platform separator.
			if (itemData.getItemDefinitionData() != null) {
				var itemDefName = itemData.getModel();
				if (itemDefName.startsWith("item/")) {
					itemDefName = itemDefName.substring("item/".length());
				}
				var definitionFile = new File(
						layout.getCrucibleItemDefBase(itemData.getNamespace()),
						itemDefName
								.replace("/", File.separator) + ".json"
				);
				definitionFile.getParentFile().mkdirs();
				try (var reader = new FileWriter(definitionFile)) {
					gson.toJson(itemData.getItemDefinitionData(), reader);
				} catch (IOException e) {
					// Item and pack names fall back to "none" so the error message can still be
					// built for items without a backing item or pack.
					var itemName = itemData.getItem() == null ? "none" : itemData.getItem().getInternalName();
					var packName = itemData.getItem() == null || itemData.getItem().getPack() == null
							? "none" : itemData.getItem().getPack().getName();
					GenerationLog.error("Failed to write item definition " + definitionFile.getAbsolutePath()
							+ " (item=" + itemName + ", pack=" + packName + ", model=" + itemData.getModel() + ")", e);
				}
			}

			// Legacy definitions are only processed on 1.21.3 and later. The flag tells the
			// generator whether any overlay packs were obtained for this run.
			if (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
				legacyItemDefinitionGenerator.processItemDefinition(output, itemData, material, model,
						!session.getOverlayResourcePacks().isEmpty());
			}
		}

		// Each armor output is written only when its generator is enabled and collected at least
		// one armor set during the item loop.
		if (optifineGenerator.isEnabled() && !optifineGenerator.getArmorSets().isEmpty()) {
			CommandHelper.send(output, PREFIX + "Generating Optifine Armor...");
			optifineGenerator.generateOptifineFiles(packBaseAssetsFolder);
		}

		if (armorGenerator.isEnabled() && !armorGenerator.getArmorSets().isEmpty()) {
			CommandHelper.send(output, PREFIX + "Generating Custom Armor...");
			armorGenerator.generateArmorFiles(packBaseNamespaceFolder);
		}

		if (trimGenerator.isEnabled() && !trimGenerator.getArmorSets().isEmpty()) {
			CommandHelper.send(output, PREFIX + "Generating Custom Armor Trims...");
			trimGenerator.generateTrimFiles(crucibleTexturesBase);
		}

		CommandHelper.send(output, PREFIX + "Assigning Legacy CMD Materials...");
		// Writes one vanilla item model per material that received legacy overrides. For example,
		// DIAMOND_SWORD becomes item/diamond_sword.json under the vanilla models folder, with its
		// overrides sorted before writing. A failed write is logged and the loop moves on.
		for (var materialEntry : session.getLegacyModelAssignment().entrySet()) {
			var material = materialEntry.getKey();
			String materialPath = "item" + File.separatorChar + material.toString()
					.toLowerCase(Locale.ROOT) + ".json";
			var materialFile = new File(mcModelsBase, materialPath);
			var materialBase = materialEntry.getValue();
			materialFile.getParentFile().mkdirs();
			materialBase.sortOverrides();
			try (var reader = new FileWriter(materialFile)) {
				gson.toJson(materialBase, reader);
			} catch (IOException e) {
				GenerationLog.error("Failed to write legacy model file " + materialFile.getAbsolutePath(), e);
			}
		}

		// Runs after the item loop, so every processItemDefinition call has already contributed.
		legacyItemDefinitionGenerator.writeLegacyDefinitions(output);

		// Only a fonts pass that generates files replaces generatedFonts.
		if (getPlugin().getFontsManager().isGeneratingFiles()) {
			CommandHelper.send(output, PREFIX + "Generating Font Images...");
			generatedFonts = fontAssetGenerator.buildFontImages(output);
		}

		if (getPlugin().getTooltipManager().isGeneratingFiles()) {
			CommandHelper.send(output, PREFIX + "Generating Tooltips...");
			tooltipGenerator.buildTooltips(output);
		}

		soundAssetGenerator.generateSounds(output);

		CommandHelper.send(output, PREFIX + "Linking Custom Blocks...");
		// Custom blocks are linked after their item models have been built.
		getPlugin().getItemManager().getCustomBlockManager().getGenerator().generate();

		// Copy base pack and merged folders
		packMergeGenerator.copyBaseAndMergeFolders(output);

		// Generate custom painting variants (no-op when no painting items registered)
		if (getPlugin().getPaintingManager() != null) {
			// The painting manager may be null, and an empty painting set skips the generator
			// entirely.
			var paintings = getPlugin().getPaintingManager().getAll();
			if (!paintings.isEmpty()) {
				CommandHelper.send(output, PREFIX + "Generating " + paintings.size() + " custom painting variant(s)...");
				paintingGenerator.generate(output, paintings, atlasGenerator);
			}
		}

		// Patch any "missingno" face references left in the generated models.
		var modelsRoot = new File(outputFolder,
				"assets" + File.separator + getDefaultNamespace() + File.separator + "models");
		// Only scans models under the default namespace in the output folder. The returned count
		// drives the message and is not otherwise used.
		int patched = missingnoPatcher.patch(modelsRoot);
		if (patched > 0) {
			CommandHelper.send(output, PREFIX + "Patched " + patched
					+ " model(s) with missingno face references.");
		}

		CommandHelper.send(output, PREFIX + "Generating Atlas...");
		// Both dedup passes run before the optional split and generateFile, so the atlas that is
		// written reflects their removals.
		int dedupedBlanket = atlasGenerator.dedupBlanketEntityDirectories();
		if (dedupedBlanket > 0) {
			CommandHelper.send(output, PREFIX + "Removed " + dedupedBlanket
					+ " blanket entity/armor Directory source(s) from imported atlas — they would duplicate vanilla's per-category atlases on 1.21.4+.");
		}
		int dedupedVanilla = atlasGenerator.dedupVanillaSources();
		if (dedupedVanilla > 0) {
			CommandHelper.send(output, PREFIX + "Removed " + dedupedVanilla
					+ " duplicate vanilla atlas source(s).");
		}
		// Split the atlas when the server version requires separate block and item atlases
		if (PackFormatTable.requiresSplitAtlases(serverVersion) && atlasGenerator.splitForModernClient()) {
			CommandHelper.send(output, PREFIX + "Split atlas into blocks.json + items.json for MC 1.21.11+ clients.");
		}
		// Writes the atlas after deduplication and the optional split into block and item atlases
		// for newer clients.
		atlasGenerator.generateFile();

		// Trim atlases and the data pack are produced whenever trim armor sets were collected.
		if (!trimGenerator.getArmorSets().isEmpty()) {
			trimGenerator.generateAtlases();
			CommandHelper.send(output, PREFIX + "Generating DataPack...");
			trimGenerator.generateDataPack();
		}

		// Ensure pack.mcmeta exists / normalize
		writeMergedPackMCMeta(output, serverVersion, session);

		// The check looks in the merged folder, but the bundled default image is saved to the
		// output folder, overwriting any pack.png already there.
		File megPackImageFile = new File(mergedFolder, "pack.png");
		if (!megPackImageFile.exists()) {
			File packImageFile = new File(outputFolder, "pack.png");
			//noinspection deprecation
			getPlugin().saveResource("pack/pack.png".replace("/", File.separator), packImageFile, true);
		}

		if (Boolean.TRUE.equals(ZIP_PACK.get(this))) {
			CommandHelper.send(output, PREFIX + "Zipping Pack...");
			zipResourcePack();

			if (Boolean.TRUE.equals(USE_PACKSQUASH.get(this))) {
				CommandHelper.send(output, PREFIX + "Running PackSquash...");
				var packSquash = new PackSquash(layout.getGenerationFolder(), PACKSQUASH_EXEC_PATH.get(this), PACKSQUASH_SETTINGS_PATH.get(this), PACKSQUASH_CACHE_SIZE.get(this));
				// When squash returns false, the standard zip written just before is kept as the
				// output.
				if (!packSquash.squash(layout.getOutputFolder(), layout.getZippedOutput())) {
					CommandHelper.send(output, PREFIX + "<red>PackSquash failed! Using standard zip instead.");
				}
			}
		} else {
			// Without zipping, the event still fires on the main thread with the zip path, even
			// though this run did not write that file.
			Schedulers.sync().run(() -> new MythicCrucibleGeneratePackEvent(zippedOutput).callEvent());
		}

		if (Boolean.TRUE.equals(DEPLOYMENT.get(this))) {
			if (Boolean.TRUE.equals(ZIP_PACK.get(this))) {
				CommandHelper.send(output, PREFIX + "Deploying Pack...");
				// The deployment manager is reloaded first so it deploys with its current
				// settings.
				deploymentManager.reload();
				deploymentManager.deployPack(zippedOutput);
			} else {
				CommandHelper.send(output, PREFIX + "ZipPack is set to false. Needed for deployment...");
			}
		}

		long endTime = System.currentTimeMillis();
		long totalTime = endTime - startTime;
		// legacyModels counts materials that received overrides, not individual overrides.
		CommandHelper.send(output, PREFIX + "Summary: items=" + itemCount
				+ ", models=" + modelCount
				+ ", extraModels=" + extraModelCount
				+ ", customBlocks=" + customBlockCount
				+ ", legacyModels=" + session.getLegacyModelAssignment().size());
		CommandHelper.send(output, PREFIX + "Generation Completed in " + totalTime + "ms");
		// Clears the assignments so the next run starts without them. unload also clears them.
		obfuscationTextureAssignments.clear();
	}

	/**
	 * 64 KiB (65536 bytes) is used both for stream buffering and as the copy chunk size.
	 */
	private static final int BUFFER_SIZE = 1024 * 64;
	/**
	 * Zips each top-level child of the output folder under its own name, so pack.mcmeta and assets
	 * sit at the zip root. If the folder cannot be listed, the method returns with an empty zip
	 * and no event is fired.
	 */
	private void zipResourcePack() {
		try (var zipOut = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(layout.getZippedOutput()), BUFFER_SIZE))) {

			var files = layout.getOutputFolder().listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				zipFile(file, file.getName(), zipOut);
			}

			zipOut.close();
			// The event fires on the main thread only after the zip has been fully written and
			// closed.
			Schedulers.sync().run(() -> new MythicCrucibleGeneratePackEvent(layout.getZippedOutput()).callEvent());
		} catch (IOException e) {
			GenerationLog.error("Failed to zip resource pack " + layout.getZippedOutput().getAbsolutePath(), e);
		}
	}

	/**
	 * Recursively adds entries with "/" separators regardless of platform; for example, the output
	 * folder assets/mythic/a.json yields "assets/", "assets/mythic/" and "assets/mythic/a.json".
	 * Hidden files and hidden folders are skipped, including a hidden folder's contents. Directory
	 * entries always end in "/".
	 */
	private void zipFile(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {
		if (fileToZip.isHidden()) {
			return;
		}
		if (fileToZip.isDirectory()) {
			if (fileName.endsWith("/")) {
				zipOut.putNextEntry(new ZipEntry(fileName));
			} else {
				zipOut.putNextEntry(new ZipEntry(fileName + "/"));
			}
			zipOut.closeEntry();
			var children = fileToZip.listFiles();
			if (children != null) {
				for (var childFile : children) {
					zipFile(childFile, fileName + "/" + childFile.getName(), zipOut);
				}
			}
			return;
		}
		try (var fis = new BufferedInputStream(new FileInputStream(fileToZip), BUFFER_SIZE)) {
			var zipEntry = new ZipEntry(fileName);
			zipOut.putNextEntry(zipEntry);
			final byte[] bytes = new byte[BUFFER_SIZE];
			int length;
			// read returns -1 at end of stream, so the loop copies every chunk, including a short
			// final one.
			while ((length = fis.read(bytes)) >= 0) {
				zipOut.write(bytes, 0, length);
			}
		}
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * The merge switches are read statically with the node name, so they can be checked without an
	 * instance.
	 */
	public static boolean isMergingModelEngine() {
		return Boolean.TRUE.equals(COPY_MEG.get("Generation"));
	}

	public static boolean isMergingHappyHud() {
		return Boolean.TRUE.equals(COPY_HHD.get("Generation"));
	}

	public static boolean isMergingMythicHud() {
		return Boolean.TRUE.equals(COPY_MHD.get("Generation"));
	}

	public static boolean isMergingEmojy() {
		return Boolean.TRUE.equals(COPY_EMO.get("Generation"));
	}

	public String getObfuscatedPath(String path) {
		return generationIo.getObfuscatedPath(path);
	}

	/**
	 * Normalises pack.mcmeta in the output folder, which may already exist from merged packs. It
	 * sets pack_format and a two-value supported_formats span, adds or widens one "crucible_"
	 * overlay entry per overlay pack, lowers the oldest Crucible overlay to format 1, and writes
	 * the file back.
	 */
	private void writeMergedPackMCMeta(CommandSender output, MinecraftVersion serverVersion, GenerationSession session) {
		var outFile = new File(layout.getOutputFolder(), "pack.mcmeta");

		PackMCMetaWrapper mcmeta;
		if (outFile.exists()) {
			// Any failure, including malformed JSON, discards the file's contents and starts from
			// an empty wrapper.
			try (var r = new FileReader(outFile, StandardCharsets.UTF_8)) {
				mcmeta = gson.fromJson(r, PackMCMetaWrapper.class);
			} catch (Throwable t) {
				MythicLogger.error("Failed reading existing pack.mcmeta, recreating: {0}", t.getMessage());
				mcmeta = new PackMCMetaWrapper();
			}
		} else {
			mcmeta = new PackMCMetaWrapper();
		}

		if (mcmeta.getPack() == null) {
			mcmeta.setPack(new PackMCMetaWrapper.Pack());
		}

		var pack = mcmeta.getPack();

		// Cap pack_format when ViaBackwards is present.
		boolean viaBackwardsLoaded = VersionHelper.isViaBackwardsLoaded();
		// The raw format comes from the local table and the effective one from PackFormatTable.
		// They differ only when ViaBackwards caps the value, and only then is the cap logged.
		int rawServerFormat = packFormatFor(serverVersion);
		int serverPackFormat = PackFormatTable.effectiveFormatFor(serverVersion, viaBackwardsLoaded);
		if (viaBackwardsLoaded && rawServerFormat != serverPackFormat) {
			Log.info("MythicCrucible: ViaBackwards detected; capping pack_format from "
					+ rawServerFormat + " to " + serverPackFormat
					+ " for legacy client compatibility.");
		}
		pack.setPack_format(serverPackFormat);

		// Compute the span of the existing supported_formats: [min, max].
		// Start with our own server-version pack_format so we always include that.
		int spanMin = serverPackFormat;
		// The span starts at the server format and widens to the existing values, skipping nulls.
		// For example, server 46 with existing [34, 64] gives [34, 64], and no existing list gives
		// [46, 46].
		int spanMax = serverPackFormat;
		List<Integer> existingFormats = pack.getSupported_formats();
		if (existingFormats != null) {
			for (Integer v : existingFormats) {
				if (v == null) continue;
				if (v < spanMin) spanMin = v;
				if (v > spanMax) spanMax = v;
			}
		}

		// Set supported_formats to [spanMin, spanMax].
		// This replaces any existing supported_formats with the normalized [min, max] form.
		pack.setSupported_formats(new ArrayList<>(List.of(spanMin, spanMax)));

		// Mirror the span into the top-level min/max fields.
		pack.setMin_format(spanMin);
		pack.setMax_format(spanMax);

		// Each overlay directory is "crucible_" plus the version with dots replaced by
		// underscores; for example, 1.21.4 becomes crucible_1_21_4 with format 46 from
		// packFormatFor.
		if (session.getOverlayResourcePacks() != null && !session.getOverlayResourcePacks().isEmpty()) {
			if (mcmeta.getOverlays() == null) {
				mcmeta.setOverlays(new PackMCMetaWrapper.Overlays());
			}
			if (mcmeta.getOverlays().getEntries() == null) {
				mcmeta.getOverlays().setEntries(new ArrayList<>());
			}
			List<PackMCMetaWrapper.Overlays.Entry> entries = mcmeta.getOverlays().getEntries();

			for (var e : session.getOverlayResourcePacks().entrySet()) {
				var ver = e.getKey();
				String dir = "crucible_" + ver.getVersion().replace(".", "_");

				int pf = packFormatFor(ver);

				// overlay entry
				PackMCMetaWrapper.Overlays.Entry existing = null;
				for (PackMCMetaWrapper.Overlays.Entry en : entries) {
					if (dir.equals(en.getDirectory())) {
						existing = en;
						break;
					}
				}

				// A new entry covers exactly its own format in both the top-level min/max fields
				// and the formats object.
				if (existing == null) {
					existing = new PackMCMetaWrapper.Overlays.Entry();
					existing.setDirectory(dir);
					existing.setMin_format(pf);
					existing.setMax_format(pf);

					PackMCMetaWrapper.Overlays.Entry.Formats fmts = new PackMCMetaWrapper.Overlays.Entry.Formats();
					fmts.setMin_inclusive(pf);
					fmts.setMax_inclusive(pf);
					existing.setFormats(fmts);

					entries.add(existing);
				} else {
					//Existing entry: expand to span both.
					if (existing.getFormats() == null) {
						PackMCMetaWrapper.Overlays.Entry.Formats fmts = new PackMCMetaWrapper.Overlays.Entry.Formats();
						fmts.setMin_inclusive(pf);
						fmts.setMax_inclusive(pf);
						existing.setFormats(fmts);
					}
					PackMCMetaWrapper.Overlays.Entry.Formats fmts = existing.getFormats();

					// expand top-level integer min/max
					if (existing.getMin_format() == 0 || pf < existing.getMin_format()) {
						existing.setMin_format(pf);
					}
					if (existing.getMax_format() == 0 || pf > existing.getMax_format()) {
						existing.setMax_format(pf);
					}
					// expand formats range
					if (fmts.getMinInclusive() == 0 || pf < fmts.getMinInclusive()) {
						fmts.setMin_inclusive(pf);
					}
					if (fmts.getMaxInclusive() == 0 || pf > fmts.getMaxInclusive()) {
						fmts.setMax_inclusive(pf);
					}
				}
			}

			// Lower the minimum format of the Crucible overlay with the lowest
			// existing `formats.min_inclusive` / `min_format` to 1.
			if (mcmeta.getOverlays() != null && mcmeta.getOverlays().getEntries() != null) {
				// Picks the "crucible_" entry with the smallest positive minimum, preferring
				// formats.min_inclusive over min_format, and sets its minimum to 1 so the oldest
				// overlay also covers every older format. Entries without a positive minimum stay
				// at MAX_VALUE and are never chosen. For example, with crucible_1_21 at 34 and
				// crucible_1_21_4 at 46, crucible_1_21 becomes 1..34.
				PackMCMetaWrapper.Overlays.Entry lowest = null;
				int lowestPf = Integer.MAX_VALUE;
				for (PackMCMetaWrapper.Overlays.Entry en : mcmeta.getOverlays().getEntries()) {
					String dirName = en.getDirectory();
					if (dirName == null || !dirName.startsWith("crucible_")) continue;

					// Parse existing min
					int pf = Integer.MAX_VALUE;
					if (en.getFormats() != null && en.getFormats().getMinInclusive() > 0) {
						pf = en.getFormats().getMinInclusive();
					} else if (en.getMin_format() > 0) {
						pf = en.getMin_format();
					}
					// Pick the lowest
					if (pf < lowestPf) {
						lowestPf = pf;
						lowest = en;
					}
				}
				if (lowest != null) {
					if (lowest.getFormats() == null) lowest.setFormats(new PackMCMetaWrapper.Overlays.Entry.Formats());
					lowest.setMin_format(1);
					if (lowest.getFormats().getMinInclusive() == 0 || lowest.getFormats().getMinInclusive() > 1) {
						lowest.getFormats().setMin_inclusive(1);
					}
				}
			}
		}

		// Normalize overlay formats
		mcmeta.normalizeOverlayFormats();

		// Write file
		try (var w = new FileWriter(outFile, StandardCharsets.UTF_8, false)) {
			// The writer opens with append false, so the whole file is replaced with the
			// normalised JSON.
			gson.toJson(mcmeta, w);
		} catch (IOException ioe) {
			GenerationLog.error("Failed to write pack.mcmeta " + outFile.getAbsolutePath(), ioe);
		}
	}

	/**
	 * Maps versions to pack formats from this table. For example, 1.21.5 gives 55 and 1.21.7 gives
	 * 64. Any version not matched, including ones older than 1.21, falls through to 69.
	 */
	private static int packFormatFor(MinecraftVersion v) {
		if (v.isBetween(MinecraftVersions.v1_21, MinecraftVersions.v1_21_1)) return 34;
		if (v.isBetween(MinecraftVersions.v1_21_2, MinecraftVersions.v1_21_3)) return 42;
		if (v.equals(MinecraftVersions.v1_21_4)) return 46;
		if (v.equals(MinecraftVersions.v1_21_5)) return 55;
		if (v.equals(MinecraftVersions.v1_21_6)) return 63;
		if (v.isBetween(MinecraftVersions.v1_21_7, MinecraftVersions.v1_21_8)) return 64;
		// Any other version
		return 69;
	}

	/**
	 * Inclusive at both ends: true when lo <= v <= hi.
	 */
	private static boolean isBetween(MinecraftVersion v, MinecraftVersion lo, MinecraftVersion hi) {
		return v.isAfterOrEq(lo) && v.isBeforeOrEq(hi);
	}

	// Property implementation

	@Override
	public String getPropertyNode() {
		// The node all instance-scoped properties of this holder are read under.
		return "Generation";
	}

	/**
	 * The generation folder.
	 */
	public File getGenerationFolder() {
		return layout.getGenerationFolder();
	}

	/**
	 * The pre-generation output made up of the items, plugin, default, etc.
	 * packs.
	 */
	public File getOutputFolder() {
		return layout.getOutputFolder();
	}

	/**
	 * The merge folder used by crucible for merging in other plugin packs.
	 */
	public File getMergedFolder() {
		return layout.getMergedFolder();
	}

	/**
	 * The final output zip file.
	 */
	public File getZippedOutput() {
		return layout.getZippedOutput();
	}

	/**
	 * The assets folder of the pack base.
	 */
	public File getPackBaseAssetsFolder() {
		return layout.getPackBaseAssetsFolder();
	}

	/**
	 * The minecraft namespace folder of the pack base.
	 * <p>
	 * Path: assets/minecraft
	 */
	public File getPackBaseMinecraftFolder() {
		return layout.getPackBaseMinecraftFolder();
	}

	/**
	 * The generation namespace folder of the pack base.
	 */
	public File getPackBaseNamespaceFolder() {
		return layout.getPackBaseNamespaceFolder();
	}

	// Vanilla MC model folders

	public File getMcModelsBase() {
		return layout.getMcModelsBase();
	}

	public File getMcItemDefBase() {
		return layout.getMcItemDefBase();
	}

	// Crucible generation subfolders

	public File getCrucibleFontsBase() {
		return layout.getCrucibleFontsBase();
	}

	public File getCrucibleFontsFile() {
		return layout.getCrucibleFontsFile();
	}

	/**
	 * The item definition folder in the generation output.
	 */
	public File getCrucibleItemDefBase() {
		return layout.getCrucibleItemDefBase();
	}

	/**
	 * The models folder in the generation output.
	 */
	public File getCrucibleModelsBase() {
		return layout.getCrucibleModelsBase();
	}

	public File getCrucibleTexturesBase() {
		return layout.getCrucibleTexturesBase();
	}

	/**
	 * The sounds folder.
	 */
	public File getCrucibleSoundsBase() {
		return layout.getCrucibleSoundsBase();
	}

	/**
	 * The resource pack's sounds.json file.
	 */
	public File getCrucibleSoundsFile() {
		return layout.getCrucibleSoundsFile();
	}

	/**
	 * The tooltip folder.
	 */
	public File getCrucibleTooltipsBase() {
		return layout.getCrucibleTooltipsBase();
	}

	/**
	 * Replaces spaces with underscores and "/" with the platform separator; for example, "My
	 * Models/sword" becomes My_Models/sword on Unix and My_Models\sword on Windows.
	 */
	public static String normalizePath(String input) {
		return input.replace(' ', '_').replace('/', File.separatorChar);
	}

	/**
	 * Only the platform separator is turned into dots, so "swords/ruby" becomes "swords.ruby" on
	 * Unix, while on Windows a "/" in the input is left as is.
	 */
	public static String pathToKey(String path) {
		return path.replace(File.separatorChar, '.');
	}

	/**
	 * The configured Namespace, or "mythic" when it is unset.
	 */
	public static String getDefaultNamespace() {
		return NAMESPACE.get("Generation");
	}

	/**
	 * Resolution order is the override, then the pack's GenerationNamespace, then the default. A
	 * null or empty result at either earlier step falls through, and exceptions while reading the
	 * pack config are ignored.
	 */
	private static String resolveNamespace(Pack pack, String override) {
		String generationNamespace = null;
		if (override != null) {
			generationNamespace = override;
		} else {
			try {
				if (pack != null && pack.getConfig() != null && pack.getConfig().isSet("GenerationNamespace")) {
					generationNamespace = pack.getConfig().getString("GenerationNamespace");
				}
			} catch (Throwable ignored) {
				// fallback
			}
		}
		if (generationNamespace != null && !generationNamespace.isEmpty()) {
			return generationNamespace;
		}
		return getDefaultNamespace();
	}

	/**
	 * With the default namespace, prependNamespace() returns "mythic:"; prependNamespace("foo")
	 * returns "foo:", while prependNamespace("") falls back to "mythic:".
	 */
	public static String prependNamespace() {
		return resolveNamespace(null, null) + ":";
	}

	public static String prependNamespace(String ns) {
		return resolveNamespace(null, ns) + ":";
	}

	public static String prependNamespace(Pack pack) {
		return resolveNamespace(pack, null) + ":";
	}

	public static String prependNamespace(Pack pack, String override) {
		return resolveNamespace(pack, override) + ":";
	}

	/**
	 * Files.walk visits a directory before its contents, so target folders exist before files are
	 * copied into them. Existing .json and .mcmeta targets are merged rather than replaced, and
	 * all other files overwrite. An IOException on one path is logged and the walk continues.
	 */
	public static void copyDirectory(Path source, Path target) throws IOException {
		try (var paths = Files.walk(source)) {
			paths.forEach(sourcePath -> {
			// Calculate the target path
			Path targetPath = target.resolve(source.relativize(sourcePath));

			try {
				if (Files.isDirectory(sourcePath)) {
					// Create the directory in the target location if it doesn't exist
					if (!Files.exists(targetPath)) {
						Files.createDirectories(targetPath);
					}
				} else {
					// If the file already exists in the target, attempt to merge JSON files
					if (Files.exists(targetPath) && (targetPath.toString().endsWith(".json") || targetPath.toString().endsWith(".mcmeta"))) {
						mergeJsonFiles(sourcePath, targetPath);
					} else {
						// Copy the file, replacing if it exists
						Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} catch (IOException e) {
				GenerationLog.error("Failed to copy file " + sourcePath + " -> " + targetPath, e);
			}
			});
		}
	}

	/**
	 * Both files must hold a JSON object at the top level. Otherwise getAsJsonObject throws
	 * IllegalStateException, which is not an IOException. The merged result replaces the target
	 * file.
	 */
	public static void mergeJsonFiles(Path sourcePath, Path targetPath) throws IOException {
		// Read source and target JSON content
		JsonObject sourceJson;
		JsonObject targetJson;
		try (var sourceReader = Files.newBufferedReader(sourcePath, StandardCharsets.UTF_8);
			 var targetReader = Files.newBufferedReader(targetPath, StandardCharsets.UTF_8)) {
			sourceJson = parser.parse(sourceReader).getAsJsonObject();
			targetJson = parser.parse(targetReader).getAsJsonObject();
		}

		// Merge source and target JSON
		JsonObject mergedJson = merge(sourceJson, targetJson);

		// Write the merged JSON back to the target file
		Files.write(targetPath, gson.toJson(mergedJson).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Mutates and returns the target object. Arrays are concatenated, target elements first and
	 * without deduplication, and nested objects merge recursively. Any other clash lets the source
	 * win. For example, target {"a":[1],"b":{"x":1}} and source {"a":[2],"b":{"y":2},"c":3} give
	 * {"a":[1,2],"b":{"x":1,"y":2},"c":3}.
	 */
	private static JsonObject merge(JsonObject sourceJson, JsonObject targetJson) {
		for (String key : sourceJson.keySet()) {
			JsonElement sourceValue = sourceJson.get(key);

			if (targetJson.has(key)) {
				JsonElement targetValue = targetJson.get(key);
				// Merge arrays
				if (sourceValue.isJsonArray() && targetValue.isJsonArray()) {
					JsonArray mergedArray = new JsonArray();
					// Add elements from both the source and target arrays
					for (JsonElement element : targetValue.getAsJsonArray()) {
						mergedArray.add(element); // Add target elements first
					}
					for (JsonElement element : sourceValue.getAsJsonArray()) {
						mergedArray.add(element); // Add source elements after target elements
					}
					targetJson.add(key, mergedArray);
				} else if (sourceValue.isJsonObject() && targetValue.isJsonObject()) {
					// Recursively merge nested objects
					merge(sourceValue.getAsJsonObject(), targetValue.getAsJsonObject());
				} else {
					// Source value overrides target for non-array non-object types
					targetJson.add(key, sourceValue);
				}
			} else {
				// If key doesn't exist in the target, just add the source value
				targetJson.add(key, sourceValue);
			}
		}

		return targetJson;
	}

	/**
	 * Reads the property without a holder, unlike the instance supplier that GenerationIO
	 * receives.
	 */
	public static boolean isObfuscatingFileNames() {
		return SECURITY_OBFUSCATE_NAMES.get();
	}

	public static boolean isHashingItemDefinitions() {
		return SECURITY_HASH_DEFS.get();
	}

	/**
	 * Field initialisers run before the constructor body, so this is already true when the
	 * constructor calls load.
	 */
	private boolean firstLoad = true;
	/**
	 * A single parser shared by all mergeJsonFiles calls.
	 */
	private static final JsonParser parser = new JsonParser();

}
