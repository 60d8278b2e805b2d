// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.terminable.composite;

import io.lumine.mythic.bukkit.utils.terminable.Terminable;
import io.lumine.mythic.bukkit.utils.terminable.TerminableConsumer;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Holds bound closeables and closes them all, newest first, on close. It can be reused after
 * closing: later binds are held again until the next close.
 */
public class CompositeTerminable implements Terminable, TerminableConsumer {
    private final Deque<AutoCloseable> closeables = new ArrayDeque<>();

    public static CompositeTerminable create() {
        return new CompositeTerminable();
    }

    @Override
    public <T extends AutoCloseable> T bind(T terminable) {
        if (terminable == null) throw new NullPointerException("terminable");
        synchronized (closeables) {
            closeables.push(terminable);
        }
        return terminable;
    }

    @Override
    public void close() throws Exception {
        Exception first = null;
        while (true) {
            AutoCloseable next;
            synchronized (closeables) {
                next = closeables.poll();
            }
            if (next == null) break;
            try {
                next.close();
            } catch (Exception e) {
                if (first == null) first = e; else first.addSuppressed(e);
            }
        }
        if (first != null) throw first;
    }
}
