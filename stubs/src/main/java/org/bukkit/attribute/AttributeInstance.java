// Stand-in for Paper's org.bukkit.attribute.AttributeInstance: a base value plus modifiers.
package org.bukkit.attribute;

import java.util.Collection;

public interface AttributeInstance {
    double getBaseValue();

    void setBaseValue(double value);

    Collection<AttributeModifier> getModifiers();

    void addModifier(AttributeModifier modifier);

    void removeModifier(AttributeModifier modifier);

    double getValue();
}
