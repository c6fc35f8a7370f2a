// Stand-in for Paper's org.bukkit.entity.Player: a connected player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.WorldBorder;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    boolean isSneaking();

    float getExp();

    void setExp(float exp);

    int getLevel();

    void setLevel(int level);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void setWorldBorder(WorldBorder border);

    void updateInventory();
}
