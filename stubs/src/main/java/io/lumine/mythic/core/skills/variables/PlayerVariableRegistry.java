// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.variables;

import java.util.UUID;

/** The variables kept for one player. */
public class PlayerVariableRegistry extends VariableRegistry {
    private final UUID owner;

    public PlayerVariableRegistry(UUID owner) {
        this.owner = owner;
    }
}
