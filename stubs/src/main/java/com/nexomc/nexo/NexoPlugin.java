// Stand-in for the Nexo plug-in, written from the plug-in's calls.
package com.nexomc.nexo;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Nexo as a server plug-in. It is not loaded by default; a run that wants Nexo present declares it
 * in a plugin.yml named Nexo with this main class.
 */
public class NexoPlugin extends JavaPlugin {
}
