// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.terminable;

/** Something that can be closed once and bound to a consumer that closes it later. */
@FunctionalInterface
public interface Terminable extends AutoCloseable {

    @Override
    void close() throws Exception;

    /** Closes, reporting (not throwing) any failure. */
    default void terminate() {
        try {
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    default void bindWith(TerminableConsumer consumer) {
        consumer.bind(this);
    }
}
