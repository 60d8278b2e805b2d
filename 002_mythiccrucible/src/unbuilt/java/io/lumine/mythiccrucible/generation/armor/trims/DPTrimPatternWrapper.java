/*
 * Holds one trim pattern entry that TrimGenerator writes with Gson into the data pack. The
 * constructor prefixes the asset id with the full namespace and replaces the field defaults.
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
        this.asset_id = PackGenerationManager.getFullNamespace() + asset;
        this.description = "";
        this.template_item = "minecraft:barrier";
    }


}
