package io.lumine.mythiccrucible.items.recipes.crafting.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A mutable holder, used as an out-parameter: the callee may replace the value it was given.
 */
@Getter
@Setter
public class Ref<T> {
    private T value;

    public Ref(T value) {
        this.value = value;
    }
}
