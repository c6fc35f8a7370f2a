// Stand-in server: the food component of an item meta (nutrition, saturation, can always eat).
package com.telsavex.standin;

import java.util.Objects;

import org.bukkit.inventory.meta.components.FoodComponent;

public class StandinFood implements FoodComponent {

    private int nutrition;
    private float saturation;
    private boolean canAlwaysEat;

    @Override
    public void setNutrition(int nutrition) {
        // No check here; the server refuses a negative nutrition.
        this.nutrition = nutrition;
    }

    public int getNutrition() {
        return nutrition;
    }

    @Override
    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setCanAlwaysEat(boolean canAlwaysEat) {
        this.canAlwaysEat = canAlwaysEat;
    }

    public boolean canAlwaysEat() {
        return canAlwaysEat;
    }

    public StandinFood copy() {
        StandinFood copy = new StandinFood();
        copy.nutrition = nutrition;
        copy.saturation = saturation;
        copy.canAlwaysEat = canAlwaysEat;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinFood other && nutrition == other.nutrition
                && saturation == other.saturation && canAlwaysEat == other.canAlwaysEat;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nutrition, saturation, canAlwaysEat);
    }

    @Override
    public String toString() {
        return "nutrition=" + nutrition + ", saturation=" + saturation + ", canAlwaysEat=" + canAlwaysEat;
    }
}
