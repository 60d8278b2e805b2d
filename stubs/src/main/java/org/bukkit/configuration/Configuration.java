// Stand-in for org.bukkit.configuration.Configuration (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.configuration;

/** The root section: may carry a second configuration that answers for unset paths. */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
