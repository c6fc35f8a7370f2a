// Stand-in server: an attribute's base value and its modifiers (add, then scalar, then multiply).
package com.telsavex.standin;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandinAttributeInstance implements AttributeInstance {
    private double baseValue;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public StandinAttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    @Override
    public double getBaseValue() {
        return baseValue;
    }

    @Override
    public void setBaseValue(double value) {
        baseValue = value;
    }

    @Override
    public Collection<AttributeModifier> getModifiers() {
        return new ArrayList<>(modifiers.values());
    }

    // A key may be applied once, as on a real server.
    @Override
    public void addModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.getKey())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute: " + modifier.getKey());
        }
        modifiers.put(modifier.getKey(), modifier);
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        modifiers.remove(modifier.getKey());
    }

    @Override
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) {
                value += m.getAmount();
            }
        }
        double scalar = 1;
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) {
                scalar += m.getAmount();
            }
        }
        value *= scalar;
        for (AttributeModifier m : modifiers.values()) {
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) {
                value *= 1 + m.getAmount();
            }
        }
        // Unlike a real server, the result is not clamped to the attribute's minimum and maximum.
        return value;
    }
}
