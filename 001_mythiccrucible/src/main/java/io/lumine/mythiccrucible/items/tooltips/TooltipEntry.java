/*
 * Describes one tooltip defined in a pack: where its background and frame source images sit under
 * the textures directory of the pack's Assets folder, and the lowercase names used for its
 * outputs.
 */
package io.lumine.mythiccrucible.items.tooltips;

import io.lumine.mythic.api.packs.Pack;

import java.io.File;

import lombok.Getter;

@Getter
public class TooltipEntry {
    private final Pack pack;
    private final String id;
    private final String sourcePath;

    public TooltipEntry(Pack pack, String id, String sourcePath) {
        this.pack = pack;
        this.id = id;
        this.sourcePath = sourcePath;
    }

    /**
     * Example: a sourcePath of gui/fancy resolves to textures/gui/fancy_background.png inside the
     * pack's Assets folder.
     */
    public File getBackgroundFile() {
        File assetsPath = new File(pack.getPackFolder("Assets"), "textures");
        return new File(assetsPath, sourcePath + "_background.png");
    }

    public File getFrameFile() {
        File assetsPath = new File(pack.getPackFolder("Assets"), "textures");
        return new File(assetsPath, sourcePath + "_frame.png");
    }

    /**
     * Output names use the lowercased id, so an id of Fancy gives fancy_background.
     */
    public String getOutputBackgroundPath() {
        return id.toLowerCase() + "_background";
    }

    public String getOutputFramePath() {
        return id.toLowerCase() + "_frame";
    }
}
