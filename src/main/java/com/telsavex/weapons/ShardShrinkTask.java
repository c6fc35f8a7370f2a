/*
 * Shrinks one shard display linearly to zero over ten runs, which at the 2-tick period is about 20
 * ticks. It then removes the display from the world and the shared list and, if the effect is
 * still active and the player is online, schedules onDone for the next tick.
 */
package com.telsavex.weapons;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;

class ShardShrinkTask extends BukkitRunnable {

    final float startScale;
    private float scale;
    private int ticks;
    final ItemDisplay display;
    final List<ItemDisplay> shards;
    final boolean[] active;
    final Player player;
    final Runnable onDone;
    final PureBladeShardSpawner spawner;

    ShardShrinkTask(PureBladeShardSpawner spawner, float startScale, ItemDisplay display,
                    List<ItemDisplay> shards, boolean[] active, Player player, Runnable onDone) {
        this.startScale = startScale;
        this.display = display;
        this.shards = shards;
        this.active = active;
        this.player = player;
        this.onDone = onDone;
        this.spawner = spawner;
        this.scale = this.startScale;
        this.ticks = 0;
    }

    @Override
    public void run() {
        // A display that was removed elsewhere also ends the task early, and the chain is still
        // rescheduled in that case.
        if (this.ticks >= 10 || !this.display.isValid()) {
            if (this.display.isValid()) {
                synchronized (this.shards) {
                    this.shards.remove(this.display);
                }

                this.display.remove();
            }

            this.cancel();
            if (this.active[0] && this.player.isOnline()) {
                // The next spawn goes through the scheduler instead of being called directly,
                // which delays it to a later tick.
                Bukkit.getScheduler()
                        .runTask(this.spawner.weapon.plugin, this.onDone);
            }

        } else {
            // The scale drops by a fixed tenth of the start each run; a start of 0.8 gives 0.72,
            // then 0.64, and so on. The clamp catches float rounding below zero.
            this.scale -= this.startScale / 10.0F;
            if (this.scale < 0.0F) {
                this.scale = 0.0F;
            }

            Transformation transformation = this.display.getTransformation();
            transformation.getScale().set(this.scale, this.scale, this.scale);
            // The 2-tick interpolation matches the task period, so the client animates smoothly
            // between steps.
            this.display.setInterpolationDuration(2);
            this.display.setInterpolationDelay(0);
            this.display.setTransformation(transformation);
            ++this.ticks;
        }
    }
}
