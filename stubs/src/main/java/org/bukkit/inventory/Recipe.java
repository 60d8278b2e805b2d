// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

/** Any recipe: something that makes a result. */
public interface Recipe {
}
