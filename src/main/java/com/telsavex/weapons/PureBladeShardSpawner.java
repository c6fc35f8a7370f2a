/*
 * Drives a repeating shard effect around a player. Each run spawns one randomly scaled and offset
 * item display near the player, adds it to the shared list under its lock, and hands it to a
 * ShardShrinkTask. That task shrinks and removes the shard, then schedules this spawner again, so
 * the chain continues until active[0] is false or the player goes offline.
 */
package com.telsavex.weapons;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Transformation;

class PureBladeShardSpawner implements Runnable {

    final PureBladeWeapon weapon;
    /**
     * A one-element array used as a mutable flag that is shared with ShardShrinkTask and whoever
     * started the chain.
     */
    final boolean[] active;
    final Player player;
    final Random random;
    final List<ItemDisplay> shards;

    PureBladeShardSpawner(PureBladeWeapon weapon, boolean[] active, Player player,
                 Random random, List<ItemDisplay> shards) {
        this.active = active;
        this.player = player;
        this.random = random;
        this.shards = shards;
        this.weapon = weapon;
    }

    @Override
    public void run() {
        if (!this.active[0] || !this.player.isOnline()) {
            return;
        }

        // The scale ranges from 0.3 to 1.1, the horizontal offsets from −1.25 to +1.25, and the
        // vertical offset from 0 to 2 blocks above the player's feet.
        float scale = 0.3F + this.random.nextFloat() * 0.8F;
        double offsetX = (this.random.nextDouble() - 0.5) * 2.5;
        double offsetY = this.random.nextDouble() * 2.0;
        double offsetZ = (this.random.nextDouble() - 0.5) * 2.5;
        Location location = this.player.getLocation().add(offsetX, offsetY, offsetZ);
        ItemStack stack = new ItemStack(Material.CLAY_BALL);
        ItemMeta meta = stack.getItemMeta();
        BaseWeapon.setItemCmd(meta, 6);
        stack.setItemMeta(meta);
        ItemDisplay display = this.player.getWorld()
                .spawn(location, ItemDisplay.class, spawned -> {
            spawned.setItemStack(stack);
            Transformation transformation = spawned.getTransformation();
            transformation.getScale().set(scale, scale, scale);
            spawned.setTransformation(transformation);
        });
        synchronized (this.shards) {
            this.shards.add(display);
        }

        // Shrink this shard away, then spawn the next one
        (new ShardShrinkTask(this, scale, display, this.shards, this.active,
                this.player, this)).runTaskTimer(weapon.plugin, 0L, 2L);
    }
}
