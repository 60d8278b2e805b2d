// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.drops;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.drops.DropMetadata;
import io.lumine.mythic.api.skills.SkillCaster;
import org.bukkit.inventory.ItemStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Who dropped (a caster, may be null) and who caused the drop (may be null). */
public class DropMetadataImpl implements DropMetadata {
    private final SkillCaster dropper;
    private final AbstractEntity cause;
    private final Map<String, Object> metadata = new HashMap<>();

    public DropMetadataImpl(SkillCaster dropper, AbstractEntity cause) {
        this.dropper = dropper;
        this.cause = cause;
    }

    @Override
    public SkillCaster getCaster() {
        return dropper;
    }

    @Override
    public AbstractEntity getTrigger() {
        return cause;
    }

    @Override
    public Optional<ItemStack> getItem() {
        Object o = metadata.get("item");
        return o instanceof ItemStack s ? Optional.of(s) : Optional.empty();
    }

    @Override
    public Optional<Object> getMetadata(String key) {
        return Optional.ofNullable(metadata.get(key));
    }

    @Override
    public void setMetadata(String key, Object value) {
        if (value == null) metadata.remove(key);
        else metadata.put(key, value);
    }
}
