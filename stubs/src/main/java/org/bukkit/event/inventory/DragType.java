// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.inventory;


/** How items are spread by a drag. */
public enum DragType {
    SINGLE, EVEN
}
