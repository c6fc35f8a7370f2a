// Stand-in server: the custom model data component of an item meta (its list of floats).
package com.telsavex.standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.meta.components.CustomModelDataComponent;

public class StandinCustomModelData implements CustomModelDataComponent {

    private List<Float> floats = new ArrayList<>();

    @Override
    public void setFloats(List<Float> floats) {
        this.floats = new ArrayList<>(floats);
    }

    public List<Float> getFloats() {
        return new ArrayList<>(floats);
    }

    public StandinCustomModelData copy() {
        StandinCustomModelData copy = new StandinCustomModelData();
        copy.floats = new ArrayList<>(floats);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinCustomModelData other && floats.equals(other.floats);
    }

    @Override
    public int hashCode() {
        return floats.hashCode();
    }

    @Override
    public String toString() {
        return "floats=" + floats;
    }
}
