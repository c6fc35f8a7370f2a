// Stand-in for Paper's org.bukkit.attribute.AttributeModifier: a keyed change to an attribute's value.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

import java.util.Objects;

public class AttributeModifier {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && Objects.equals(m.key, key) && m.amount == amount
                && m.operation == operation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, amount, operation);
    }

    public enum Operation {
        ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1
    }
}
