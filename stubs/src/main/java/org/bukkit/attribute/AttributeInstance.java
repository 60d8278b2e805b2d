// Stand-in for org.bukkit.attribute.AttributeInstance (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.attribute;

/** One attribute of one entity: a base value (modifiers are not modelled, so the value is the base). */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.getDefaultValue();
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        this.baseValue = value;
    }
}
