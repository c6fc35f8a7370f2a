// Stand-in server: a PersistentDataType that names its type and the Java class of its values.
package com.telsavex.standin;

import org.bukkit.persistence.PersistentDataType;

public final class StandinDataType<P, C> implements PersistentDataType<P, C> {

    private final String name;
    private final Class<C> valueClass;

    public StandinDataType(String name, Class<C> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<C> getValueClass() {
        return valueClass;
    }

    // The type whose values are of this value's class.
    public static StandinDataType<?, ?> of(Object value) {
        // Only three types here; Bukkit also has LONG, DOUBLE and others.
        for (PersistentDataType<?, ?> type : new PersistentDataType<?, ?>[] {BYTE, INTEGER, STRING}) {
            StandinDataType<?, ?> standin = (StandinDataType<?, ?>) type;
            if (standin.valueClass.isInstance(value)) {
                return standin;
            }
        }
        throw new IllegalArgumentException("No data type for " + value.getClass().getName());
    }

    @Override
    public String toString() {
        return name;
    }
}
