// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders.types;

/** Marks the value type a generic placeholder produces. */
public final class GenericPlaceholderTypes {
    private GenericPlaceholderTypes() {
    }

    public interface StringPlaceholder {
    }

    public interface IntegerPlaceholder {
    }
}
