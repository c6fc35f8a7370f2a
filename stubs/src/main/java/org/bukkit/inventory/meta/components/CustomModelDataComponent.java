// Stand-in for Paper's org.bukkit.inventory.meta.components.CustomModelDataComponent: the model data floats.
package org.bukkit.inventory.meta.components;

import java.util.List;

public interface CustomModelDataComponent {

    void setFloats(List<Float> floats);
}
