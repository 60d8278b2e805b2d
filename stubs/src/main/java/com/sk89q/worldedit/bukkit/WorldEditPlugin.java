// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * WorldEdit as a server plug-in. It is not loaded by default; a run that wants WorldEdit present
 * declares it in a plugin.yml named WorldEdit with this main class.
 */
public class WorldEditPlugin extends JavaPlugin {
}
