package io.lumine.mythiccrucible.generation;

import java.io.File;

import lombok.Getter;

/**
 * Every folder and file the pack generator reads or writes, under {@code <data folder>/generation}.
 * <ul>
 *   <li>{@code resource_pack/} - the output pack (cleared on every run), zipped to
 *       {@code resource_pack.zip}.</li>
 *   <li>{@code merged_pack/} - the pack base: files placed here or merged in from other plugins are
 *       copied over the output.</li>
 * </ul>
 * The namespace is fixed when the layout is built; the per-namespace getters take any other.
 */
@Getter
public class GenerationFileLayout {
    private final String namespace;

    private final File generationFolder;
    private final File outputFolder;
    private final File mergedFolder;
    private final File zippedOutput;

    private final File packBaseAssetsFolder;
    private final File packBaseMinecraftFolder;
    private final File packBaseNamespaceFolder;

    private final File mcModelsBase;
    private final File mcItemDefBase;

    private final File crucibleFontsBase;
    private final File crucibleFontsFile;
    private final File crucibleSoundsBase;
    private final File crucibleSoundsFile;
    private final File crucibleTooltipsBase;

    public GenerationFileLayout(File dataFolder, String namespace) {
        this.namespace = namespace;

        this.generationFolder = new File(dataFolder, "generation");
        this.outputFolder = new File(generationFolder, "resource_pack");
        this.mergedFolder = new File(generationFolder, "merged_pack");
        this.zippedOutput = new File(generationFolder, "resource_pack.zip");

        this.packBaseAssetsFolder = new File(mergedFolder, "assets");
        this.packBaseMinecraftFolder = new File(packBaseAssetsFolder, "minecraft");
        this.packBaseNamespaceFolder = new File(packBaseAssetsFolder, namespace);

        File outputAssets = new File(outputFolder, "assets");
        File minecraft = new File(outputAssets, "minecraft");
        this.mcModelsBase = new File(minecraft, "models");
        this.mcItemDefBase = new File(minecraft, "items");

        // Glyphs go into the default font, so they show in chat and item names without a font tag.
        this.crucibleFontsBase = new File(minecraft, "font");
        this.crucibleFontsFile = new File(crucibleFontsBase, "default.json");

        File own = namespaceFolder(namespace);
        this.crucibleSoundsBase = new File(own, "sounds");
        this.crucibleSoundsFile = new File(own, "sounds.json");
        // Where the client looks up the sprites of a tooltip_style "ns:id".
        this.crucibleTooltipsBase = new File(new File(own, "textures"), "gui" + File.separator + "sprites" + File.separator + "tooltip");
    }

    /**
     * assets/&lt;ns&gt; of the output; a null or empty namespace means the layout's own.
     */
    public File namespaceFolder(String ns) {
        return new File(new File(outputFolder, "assets"), ns == null || ns.isEmpty() ? namespace : ns);
    }

    public File getCrucibleItemDefBase() {
        return getCrucibleItemDefBase(null);
    }

    public File getCrucibleItemDefBase(String ns) {
        return new File(namespaceFolder(ns), "items");
    }

    public File getCrucibleModelsBase() {
        return getCrucibleModelsBase(null);
    }

    public File getCrucibleModelsBase(String ns) {
        return new File(namespaceFolder(ns), "models");
    }

    public File getCrucibleTexturesBase() {
        return getCrucibleTexturesBase(null);
    }

    public File getCrucibleTexturesBase(String ns) {
        return new File(namespaceFolder(ns), "textures");
    }

    /**
     * The tooltip sprite folder of any namespace.
     */
    public File getCrucibleTooltipsBase(String ns) {
        return new File(getCrucibleTexturesBase(ns), "gui" + File.separator + "sprites" + File.separator + "tooltip");
    }
}
