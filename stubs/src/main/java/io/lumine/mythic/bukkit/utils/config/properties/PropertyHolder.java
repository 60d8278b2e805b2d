// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config.properties;

/** Owner of config properties: its node is the key prefix its properties are read under. */
public interface PropertyHolder {

    String getPropertyNode();
}
