// Stand-in for ModelEngine (ModelEngine), written from the plug-in's calls.
package com.ticxo.modelengine;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * ModelEngine as a server plug-in. It is not loaded by default; a run that wants ModelEngine
 * present puts a jar holding modelengine/plugin.yml (named ModelEngine, with this main class) in plugins/.
 */
public class ModelEnginePlugin extends JavaPlugin {
}
