// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.constants;

import java.util.List;

/** The kinds of config folders in the host's data folder and in each pack (names matched ignoring case). */
public enum ConfigFileType {
    ITEM("items"),
    SKILL("skills"),
    DROPTABLE("droptables"),
    STAT("stats"),
    AUGMENT("augments"),
    EQUIPMENT_SET("equipmentsets", "equipment-sets", "sets"),
    TOOLTIP("tooltips");

    private final List<String> folders;

    ConfigFileType(String... folders) {
        this.folders = List.of(folders);
    }

    public List<String> getFolderNames() {
        return folders;
    }
}
