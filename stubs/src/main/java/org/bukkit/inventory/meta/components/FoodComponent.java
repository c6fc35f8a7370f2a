// Stand-in for Paper's org.bukkit.inventory.meta.components.FoodComponent: what eating an item gives.
package org.bukkit.inventory.meta.components;

public interface FoodComponent {

    void setNutrition(int nutrition);

    void setSaturation(float saturation);

    void setCanAlwaysEat(boolean canAlwaysEat);
}
