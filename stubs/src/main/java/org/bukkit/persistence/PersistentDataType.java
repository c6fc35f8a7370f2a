// Stand-in for Paper's org.bukkit.persistence.PersistentDataType: the value types a data container holds.
package org.bukkit.persistence;

import com.telsavex.standin.StandinDataType;

public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new StandinDataType<>("BYTE", Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new StandinDataType<>("INTEGER", Integer.class);
    PersistentDataType<String, String> STRING = new StandinDataType<>("STRING", String.class);
}
