/*
 * Runs two repeating server tasks that watch online players for a Copper Fragment anywhere in
 * their inventory. Holders get a Glowing effect that is refreshed often, and less often their
 * coordinates are broadcast to the whole server; both tasks use holdsCopperFragment for the check.
 * The tasks start in the constructor and keep running until stop is called.
 */
package altar.crafting;

import com.telsavex.TelsaVex;
import com.telsavex.items.CopperFragment;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class CopperFragmentWatcher {
    private final TelsaVex plugin;
    private BukkitTask broadcastTask;
    /**
     * 3600 ticks is three minutes at 20 ticks per second.
     */
    private static final long BROADCAST_PERIOD = 3600L;
    private BukkitTask glowTask;
    /**
     * 40 ticks is shorter than the 100-tick Glowing duration, so the glow never lapses between
     * runs.
     */
    private static final long GLOW_PERIOD = 40L;

    public CopperFragmentWatcher(TelsaVex plugin) {
        this.plugin = plugin;
        this.startBroadcastTask();
        this.startGlowTask();
    }

    /**
     * Cancels both tasks; the null checks cover a task field that was never assigned.
     */
    public void stop() {
        if (this.broadcastTask != null) {
            this.broadcastTask.cancel();
        }
        if (this.glowTask != null) {
            this.glowTask.cancel();
        }
    }

    private void startBroadcastTask() {
        this.broadcastTask = new BukkitRunnable(){

            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!CopperFragmentWatcher.this.holdsCopperFragment(player)) continue;
                    CopperFragmentWatcher.this.broadcastHolder(player, "Copper Fragment", ChatColor.GOLD);
                }
            }
        }.runTaskTimer(this.plugin, BROADCAST_PERIOD, BROADCAST_PERIOD);
    }

    private void startGlowTask() {
        this.glowTask = new BukkitRunnable(){

            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!CopperFragmentWatcher.this.holdsCopperFragment(player)) continue;
                    player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0, false, false, true));
                }
            }
        }.runTaskTimer(this.plugin, 20L, GLOW_PERIOD);
    }

    /**
     * Stops at the first matching slot and returns false when no slot holds a fragment.
     */
    boolean holdsCopperFragment(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (!CopperFragment.isCopperFragment(item)) continue;
            return true;
        }
        return false;
    }

    /**
     * Announces block coordinates and world name, e.g. "[Copper Fragment] <name> is at X: 10, Y:
     * 64, Z: -5 in world", then tells the holder privately.
     */
    void broadcastHolder(Player player, String label, ChatColor color) {
        Location loc = player.getLocation();
        Bukkit.broadcastMessage(color + "[" + label + "] " + ChatColor.WHITE + player.getName() + ChatColor.GRAY + " is at " + ChatColor.YELLOW + "X: " + loc.getBlockX() + ChatColor.GRAY + ", " + ChatColor.YELLOW + "Y: " + loc.getBlockY() + ChatColor.GRAY + ", " + ChatColor.YELLOW + "Z: " + loc.getBlockZ() + ChatColor.GRAY + " in " + ChatColor.GREEN + loc.getWorld().getName());
        player.sendMessage(ChatColor.RED + "Your location has been broadcast due to holding a " + label + "!");
    }
}
