// Stand-in for Paper's org.bukkit.persistence.PersistentDataHolder: something that carries a data container.
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
