/*
 * Builds the texture atlas source lists for a generated resource pack. blocks.json under
 * assets/minecraft/atlases is loaded or created at construction. Texture paths are then added as
 * directory or single sources, and a shared set drops repeats, until generateFile writes the lists
 * back. The paintings and items atlases exist, and are written, only after their getOrCreate
 * method has been called. The dedup, split and warn methods edit the blocks source list in place,
 * so they only affect output if run before generateFile.
 */
package io.lumine.mythiccrucible.generation.blockbench;

import io.lumine.mythic.bukkit.utils.files.Files;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.serialization.AtlasWrapper;
import io.lumine.mythiccrucible.utils.ResourceLocation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.Getter;

public class AtlasGenerator {
	private final PackGenerationManager generator;
	private final File atlases;
	/**
	 * Holds keys already added by any add method. Directory names, unprefixed single paths and
	 * full ResourceLocation strings all share this one set, so no key is added twice.
	 */
	private final Set<String> registeredDirectories = new HashSet<>();
	@Getter
	private File atlasFile;
	@Getter
	private AtlasWrapper atlas;
	private File paintingsAtlasFile;
	private AtlasWrapper paintingsAtlas;
	private File itemsAtlasFile;
	private AtlasWrapper itemsAtlas;

	public AtlasGenerator(PackGenerationManager generationManager) {
		this.generator = generationManager;
		this.atlases = Files.createDirectory(generationManager.getOutputFolder(), "assets", "minecraft", "atlases");
		this.atlasFile = new File(atlases, "blocks.json");
		if (atlasFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(atlasFile), 65536)) {
				this.atlas = PackGenerationManager.getGson().fromJson(reader, AtlasWrapper.class);
			} catch (IOException e) {
				this.atlas = new AtlasWrapper();
				GenerationLog.error("Failed to read atlas file " + atlasFile.getAbsolutePath(), e);
			}
			// An empty atlas file parses to null
			if (this.atlas == null) {
				this.atlas = new AtlasWrapper();
			}
		} else {
			this.atlas = new AtlasWrapper();
			// A missing file is only created empty here; it gets its contents when generateFile
			// runs.
			Files.createFile(atlases, "blocks.json");
		}
		// Remove entity/armor directory sources left in blocks.json
		dedupBlanketEntityDirectories();
	}

	/**
	 * Clears the blocks atlas and the duplicate set so a new build starts empty; the paintings and
	 * items atlases are left as they are.
	 */
	public void reset(){
		registeredDirectories.clear();
		atlas.getSources().clear();
	}

	/**
	 * Skips exactly "entity" and any name that begins with "item" or "block", so "items" or
	 * "blocks_old" are skipped too. Otherwise it adds a directory source the first time a name is
	 * seen.
	 */
	public void addDirectory(String path) {
		if (path.equals("entity")) {
			return;
		}

		if (path.startsWith("item") || path.startsWith("block")) {
			return;
		}

		if (!registeredDirectories.add(path)) {
			return;
		}
		AtlasWrapper.Directory directory = new AtlasWrapper.Directory(path);
		atlas.getSources().add(directory);
	}

	/**
	 * The duplicate key is the path as given, while the stored resource gets the namespace prefix
	 * from PackGenerationManager. Unlike the ResourceLocation overload, no prefix filter runs
	 * here, which lets addBaseDirectory register entity/ and armor/ textures.
	 */
	public void addSingle(String path){
		if (!registeredDirectories.add(path)) {
			return;
		}
		AtlasWrapper.Single single = new AtlasWrapper.Single(PackGenerationManager.prependNamespace() + path);
		atlas.getSources().add(single);
	}

	/**
	 * Skips paths starting with entity, item or block. Duplicates are keyed on the full namespaced
	 * string, so the same path under two namespaces is kept twice.
	 */
	public void addSingle(ResourceLocation path){
		String p = path.getPath();
		if (p.startsWith("entity") || p.startsWith("item") || p.startsWith("block")) {
			return;
		}
		if (!registeredDirectories.add(path.toString())) {
			return;
		}
		AtlasWrapper.Single single = new AtlasWrapper.Single(path.toString());
		atlas.getSources().add(single);
	}

	/**
	 * The blocks atlas is always written; the other two are written only once their getOrCreate
	 * method has set their file.
	 */
	public void generateFile() {
		writeAtlas(atlasFile, atlas);
		if (paintingsAtlas != null) {
			writeAtlas(paintingsAtlasFile, paintingsAtlas);
		}
		if (itemsAtlas != null) {
			writeAtlas(itemsAtlasFile, itemsAtlas);
		}
	}

	/**
	 * Overwrites the whole file with the Gson form of the atlas; a failure is logged, not
	 * rethrown, so generation continues.
	 */
	private void writeAtlas(File file, AtlasWrapper data) {
		if (file == null || data == null) return;
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file), 65536)) {
			writer.write(PackGenerationManager.getGson().toJson(data));
		} catch (Exception e) {
			GenerationLog.error("Failed to write atlas file " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Made on first call and reused afterwards; any existing paintings.json is never read, so
	 * writing replaces it.
	 */
	public AtlasWrapper getOrCreatePaintingsAtlas() {
		if (paintingsAtlas == null) {
			this.paintingsAtlasFile = new File(atlases, "paintings.json");
			this.paintingsAtlas = new AtlasWrapper();
		}
		return paintingsAtlas;
	}

	public AtlasWrapper getOrCreateItemsAtlas() {
		if (itemsAtlas == null) {
			this.itemsAtlasFile = new File(atlases, "items.json");
			this.itemsAtlas = new AtlasWrapper();
		}
		return itemsAtlas;
	}

	/**
	 * Removes blanket "entity" and "armor" directory sources from blocks.json.
	 * All other sources are kept.
	 * @return number of directory sources removed
	 */
	public int dedupBlanketEntityDirectories() {
		if (atlas == null) return 0;
		List<AtlasWrapper.Source> sources = atlas.getSources();
		int removed = 0;
		Iterator<AtlasWrapper.Source> it = sources.iterator();
		while (it.hasNext()) {
			AtlasWrapper.Source s = it.next();
			// Only Directory sources named exactly entity or armor are removed; Single sources
			// such as entity/foo stay.
			if (s instanceof AtlasWrapper.Directory dir) {
				if ("entity".equals(dir.source) || "armor".equals(dir.source)) {
					it.remove();
					removed++;
				}
			}
		}
		return removed;
	}

	/**
	 * Removes {@code minecraft:} Single sources. Only non-vanilla sources are kept.
	 * @return number of sources removed
	 */
	public int dedupVanillaSources() {
		if (atlas == null) return 0;
		List<AtlasWrapper.Source> sources = atlas.getSources();
		int removed = 0;
		Iterator<AtlasWrapper.Source> it = sources.iterator();
		while (it.hasNext()) {
			AtlasWrapper.Source s = it.next();
			if (s instanceof AtlasWrapper.Single single
					&& single.resource != null
					&& single.resource.startsWith("minecraft:")) {
				it.remove();
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Moves Single sources whose path is under {@code item/} from blocks.json
	 * into {@code atlases/items.json}.
	 *
	 * @return {@code true} if any entries were moved into the items atlas
	 */
	public boolean splitForModernClient() {
		if (atlas == null) return false;

		List<AtlasWrapper.Source> sources = atlas.getSources();
		List<AtlasWrapper.Source> movedToItems = new ArrayList<>();
		List<AtlasWrapper.Source> keptInBlocks = new ArrayList<>();

		// Partitions in one pass and keeps the relative order. For example, "mythic:item/sword"
		// moves to items, while "mythic:block/stone" and every Directory source stay in blocks.
		for (AtlasWrapper.Source s : sources) {
			if (s instanceof AtlasWrapper.Single single) {
				String path = resourcePath(single.resource);
				if (path.startsWith("item/")) {
					movedToItems.add(single);
					continue;
				}
			}
			keptInBlocks.add(s);
		}

		// Only do work if there is something to move.
		if (movedToItems.isEmpty()) return false;

		sources.clear();
		sources.addAll(keptInBlocks);

		// Creating the items atlas here also sets its file, so generateFile will write items.json.
		AtlasWrapper items = getOrCreateItemsAtlas();
		items.getSources().addAll(movedToItems);
		return true;
	}

	/**
	 * Logs an error for atlas Single entries whose path is not under a
	 * recognized texture subdirectory.
	 * @return number of errors logged
	 */
	public int warnOnCrossReferenceTextures() {
		if (atlas == null) return 0;
		int warned = 0;
		for (AtlasWrapper.Source src : atlas.getSources()) {
			if (src instanceof AtlasWrapper.Single single) {
				String path = resourcePath(single.resource);
				// A resource without a namespace is checked whole. For example,
				// "mythic:custom/gem" gives "custom/gem", which matches none of these prefixes and
				// is logged.
				if (!path.startsWith("item/")
						&& !path.startsWith("block/")
						&& !path.startsWith("entity/")
						&& !path.startsWith("armor/")
						&& !path.startsWith("painting/")
						&& !path.startsWith("gui/")
						&& !path.startsWith("font/")
						&& !path.startsWith("trims/")
						&& !path.startsWith("particle/")
						&& !path.startsWith("map/")
						&& !path.startsWith("mob_effect/")
						&& !path.startsWith("misc/")) {
					MythicLogger.error(
						"Atlas source '" + single.resource +
						"' is not under a recognized texture subdirectory; it will " +
						"land in BLOCKS but may fail to render on 1.21.11+ if used " +
						"by an item model. Consider placing the texture under " +
						"item/ or block/ to match its use.");
					warned++;
				}
			}
		}
		return warned;
	}

	/**
	 * Extracts the path portion after the namespace (e.g. "minecraft:item/fin" -> "item/fin").
	 */
	private static String resourcePath(String resource) {
		if (resource == null) return "";
		int idx = resource.indexOf(':');
		// Cuts at the first colon; input without a colon comes back unchanged.
		return idx >= 0 ? resource.substring(idx + 1) : resource;
	}

	public void addBaseDirectory(String value) {
		// Strips the extension from the last dot, e.g. "custom/gem.png" becomes "custom/gem".
		int dotIndex = value.lastIndexOf('.');
		if (dotIndex >= 0) {
			value = value.substring(0, dotIndex);
		}

		// Entity and armor textures are added one by one as singles, since addDirectory drops
		// "entity" and the constructor strips blanket entity and armor directories.
		if (value.startsWith("entity/") || value.startsWith("armor/")) {
			addSingle(value);
			return;
		}

		// Otherwise only the top folder is kept: "custom/gem" adds directory "custom", while a
		// bare "gem" with no slash becomes a single source.
		int index = value.indexOf('/');
		if (index >= 0) {
			value = value.substring(0, index);
		}
		if (index == -1) {
			addSingle(value);
		} else {
			addDirectory(value);
		}
	}

}
