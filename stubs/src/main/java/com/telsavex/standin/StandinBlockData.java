// Stand-in server: block data, which here is the block's material and its properties (such as axis=x), if any.
package com.telsavex.standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class StandinBlockData implements BlockData {
    private final Material material;
    private final String properties;

    public StandinBlockData(Material material) {
        this(material, "");
    }

    // Properties as in a block-state string, without the brackets: "axis=x", "facing=east,half=top".
    public StandinBlockData(Material material, String properties) {
        this.material = material;
        this.properties = properties;
    }

    public Material getMaterial() {
        return material;
    }

    public String getProperties() {
        return properties;
    }

    @Override
    public BlockData clone() {
        return new StandinBlockData(material, properties);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlockData d && d.material == material && d.properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        return "minecraft:" + material.name().toLowerCase() + (properties.isEmpty() ? "" : "[" + properties + "]");
    }
}
