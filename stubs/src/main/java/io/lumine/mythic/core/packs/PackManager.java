// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.packs;

/** The host's pack manager (the pack executor under the name the host plug-in's main class uses). */
public class PackManager extends PackExecutor {
    public PackManager() {
    }
}
