// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.terminable;

/** Accepts terminables and closes them when it ends. */
@FunctionalInterface
public interface TerminableConsumer {

    <T extends AutoCloseable> T bind(T terminable);
}
