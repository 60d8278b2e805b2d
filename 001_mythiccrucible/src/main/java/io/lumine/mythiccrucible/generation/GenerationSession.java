package io.lumine.mythiccrucible.generation;

import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.utils.version.MinecraftVersion;
import io.lumine.mythiccrucible.generation.serialization.ItemDefWrapper;
import io.lumine.mythiccrucible.generation.serialization.ItemModelWrapper;

import java.io.File;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Material;

/**
 * State of one pack generation run: the vanilla asset archives it reads and the legacy models and
 * item definitions it collects per material. A new session is made for every run.
 */
@Getter
@Setter
public class GenerationSession {
    private File vanillaResourcePack;
    private Map<MinecraftVersion, File> overlayResourcePacks = Maps.newConcurrentMap();
    private final Map<Material, ItemModelWrapper> legacyModelAssignment = Maps.newConcurrentMap();
    private final Map<Material, ItemDefWrapper> legacyDefinitionAssignment = Maps.newConcurrentMap();
    private final Map<MinecraftVersion, Map<Material, ItemDefWrapper>> legacyOverlayDefinitionAssignment = Maps.newConcurrentMap();

    /**
     * A null map is stored as an empty one, so callers can always add to it.
     */
    public void setOverlayResourcePacks(Map<MinecraftVersion, File> overlayResourcePacks) {
        this.overlayResourcePacks = overlayResourcePacks == null ? Maps.newConcurrentMap() : overlayResourcePacks;
    }
}
