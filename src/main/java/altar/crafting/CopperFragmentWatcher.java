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
    private static final long BROADCAST_PERIOD = 3600L;
    private BukkitTask glowTask;
    private static final long GLOW_PERIOD = 40L;

    public CopperFragmentWatcher(TelsaVex plugin) {
        this.plugin = plugin;
        this.startBroadcastTask();
        this.startGlowTask();
    }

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
        }.runTaskTimer(this.plugin, 3600L, 3600L);
    }

    private void startGlowTask() {
        this.glowTask = new BukkitRunnable(){

            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!CopperFragmentWatcher.this.holdsCopperFragment(player)) continue;
                    player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0, false, false, true));
                }
            }
        }.runTaskTimer(this.plugin, 20L, 40L);
    }

    boolean holdsCopperFragment(Player player) {
        ItemStack[] contents;
        for (ItemStack item : contents = player.getInventory().getContents()) {
            if (!CopperFragment.isCopperFragment(item)) continue;
            return true;
        }
        return false;
    }

    void broadcastHolder(Player player, String label, ChatColor color) {
        Location loc = player.getLocation();
        Bukkit.broadcastMessage(color + "[" + label + "] " + String.valueOf(ChatColor.WHITE) + player.getName() + String.valueOf(ChatColor.GRAY) + " is at " + String.valueOf(ChatColor.YELLOW) + "X: " + loc.getBlockX() + String.valueOf(ChatColor.GRAY) + ", " + String.valueOf(ChatColor.YELLOW) + "Y: " + loc.getBlockY() + String.valueOf(ChatColor.GRAY) + ", " + String.valueOf(ChatColor.YELLOW) + "Z: " + loc.getBlockZ() + String.valueOf(ChatColor.GRAY) + " in " + String.valueOf(ChatColor.GREEN) + loc.getWorld().getName());
        player.sendMessage(String.valueOf(ChatColor.RED) + "Your location has been broadcast due to holding a " + label + "!");
    }
}
