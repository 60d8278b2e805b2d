/*
 * Holds a trim pattern whose asset_id is the given asset name with the PackGenerationManager
 * namespace prepended.
 */
package io.lumine.mythiccrucible.generation.armor.trims;

import io.lumine.mythiccrucible.generation.PackGenerationManager;

import lombok.Data;

@Data
public class DPTrimPatternWrapper {

	private String asset_id;
	private String description = "";
	private String template_item = "minecraft:book";

	public DPTrimPatternWrapper(String asset) {
		this.asset_id = PackGenerationManager.prependNamespace() + asset;
		this.description = "";
		// The constructor replaces the field default, so a constructed instance uses
		// minecraft:barrier, not minecraft:book.
		this.template_item = "minecraft:barrier";
	}

}
