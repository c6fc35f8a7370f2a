// Stand-in server: the PotionMeta of a potion (the common meta plus its base potion type).
package com.telsavex.standin;

import java.util.Map;
import java.util.Objects;

import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

public class StandinPotionMeta extends StandinItemMeta implements PotionMeta {

    private PotionType basePotionType;

    @Override
    public void setBasePotionType(PotionType type) {
        this.basePotionType = type;
    }

    public PotionType getBasePotionType() {
        return basePotionType;
    }

    @Override
    protected StandinItemMeta forEmptyCheck() {
        return new StandinPotionMeta();
    }

    @Override
    public StandinPotionMeta clone() {
        return (StandinPotionMeta) super.clone();
    }

    @Override
    protected void serializeExtra(Map<String, Object> map) {
        if (basePotionType != null) {
            map.put("potion-type", basePotionType.name());
        }
    }

    @Override
    protected void deserializeExtra(Map<String, Object> map) {
        Object type = map.get("potion-type");
        basePotionType = type == null ? null : PotionType.valueOf(String.valueOf(type));
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && basePotionType == ((StandinPotionMeta) o).basePotionType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), basePotionType);
    }
}
