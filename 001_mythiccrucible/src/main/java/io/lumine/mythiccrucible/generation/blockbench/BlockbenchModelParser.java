/*
 * Turns a Blockbench model file into ModelAssets named after the lower-cased file name, reusing
 * parsed models from a static cache keyed by absolute path. An entry is trusted outright when both
 * modified time and size match. Otherwise the bytes are read and their CRC32 compared, and only a
 * changed checksum causes a new Gson parse.
 */
package io.lumine.mythiccrucible.generation.blockbench;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.lumine.mythic.bukkit.utils.files.Files;
import io.lumine.mythiccrucible.generation.ItemModelConfig;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class BlockbenchModelParser {
	private static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(BlockbenchModel.class, new BlockbenchDeserializer<>(BlockbenchModel::new, true))
			.create();

	// Cache for parsed bbmodels: file path -> (lastModified, size, hash, model)
	private static final ConcurrentHashMap<String, CachedBBModel> bbmodelCache = new ConcurrentHashMap<>();

	private record CachedBBModel(long lastModified, long size, long hash, BlockbenchModel model) {
	}

	public static ModelAssets generate(ItemModelConfig modelData, File file) throws Exception {
		String modelName = Files.removeExtension(file.getName()).toLowerCase(Locale.ENGLISH);

		// Check cache first
		String cacheKey = file.getAbsolutePath();
		long lastModified = file.lastModified();
		long size = file.length();

		BlockbenchModel blockbenchModel;
		CachedBBModel cached = bbmodelCache.get(cacheKey);
		// On this fast path the file is not read at all.
		if (cached != null && cached.lastModified == lastModified && cached.size == size) {
			blockbenchModel = cached.model;
		} else {
			// Read the file bytes and hash their content
			byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
			CRC32 crc = new CRC32();
			crc.update(bytes);
			long hash = crc.getValue();

			if (cached != null && cached.hash == hash) {
				// Content unchanged, reuse parsed model
				blockbenchModel = cached.model;
			} else {
				// Content changed or new file, parse from bytes
				blockbenchModel = gson.fromJson(new String(bytes), BlockbenchModel.class);
			}

			// The entry is stored even when the checksum matched, so the new modified time lets
			// the next call take the fast path without reading.
			bbmodelCache.put(cacheKey, new CachedBBModel(lastModified, size, hash, blockbenchModel));
		}

		ModelAssets data = new ModelAssets();
		data.setName(modelName);
		blockbenchModel.populateAssets(modelData, data);
		return data;
	}
}
