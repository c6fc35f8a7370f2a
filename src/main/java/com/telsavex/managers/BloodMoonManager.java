/*
 * Runs a Blood Moon event that is started by a command. Starting it turns on the pale system if
 * needed, forces overworld night, announces the event to everyone and starts a once-per-second
 * timer. On each run the timer ends the event when the first overworld leaves night. Otherwise it
 * renews short buffs on vampires and pale players and keeps a yellow scoreboard team matched to
 * the current pale players. The active flag, the timer handle and the team name are the shared
 * state: ending clears all three and messages players, while shutdown clears them quietly.
 */
package com.telsavex.managers;

import com.telsavex.TelsaVex;
import com.telsavex.vampire.VampireManager;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Manages the Blood Moon event. When active, buffs vampires and pale players
 * and marks pale players with a yellow scoreboard team until dawn.
 */
public class BloodMoonManager implements CommandExecutor {

    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final TelsaVex plugin;
    /**
     * The timer reads this on every run, so once it is cleared the next run cancels itself.
     */
    boolean bloodMoonActive = false;
    /**
     * Kept so that ending and shutdown can cancel the timer; it is null whenever no event is
     * running.
     */
    private BukkitRunnable bloodMoonTask = null;
    /**
     * Setup, sync and removal all look up the team on the main scoreboard by this one name.
     */
    private static final String paleTeamName = "bloodmoon_pale";

    public BloodMoonManager(TelsaVex plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns whether the Blood Moon is currently active.
     */
    public boolean isBloodMoonActive() {
        return bloodMoonActive;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("telsavex.bloodmoon")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        // A missing key counts as enabled because the default is true.
        if (!plugin.getConfig().getBoolean("curses.enabled", true)) {
            sender.sendMessage(miniMessage.deserialize("<red>The faction system (curses) is disabled in config. Blood Moon requires it."));
            return true;
        }

        // A second activation is refused, so a second timer never runs alongside the first.
        if (bloodMoonActive) {
            sender.sendMessage(miniMessage.deserialize("<red>Blood Moon is already active! It will end at dawn."));
        } else {
            startBloodMoon();
            sender.sendMessage(miniMessage.deserialize("<dark_red>Blood Moon has been <bold>activated</bold>! It will end at dawn."));
        }
        return true;
    }

    private void startBloodMoon() {
        bloodMoonActive = true;

        // Auto-activate pale fading for the blood moon
        VampireManager vampireManager = plugin.getVampireManager();
        if (!vampireManager.isPaleActivated()) {
            vampireManager.activatePaleSystem();
        }

        // Set night time
        for (World world : Bukkit.getWorlds()) {
            if (world.getEnvironment() == World.Environment.NORMAL) {
                // This must happen before the timer starts, because its first run checks the time
                // at once. 13000 lies inside the night window of 13000 to 22999, so the event does
                // not end immediately.
                world.setTime(13000);
            }
        }

        // Announce
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Timings are in ticks: 20 to fade in, 80 shown and 30 to fade out, about one, four
            // and one and a half seconds.
            player.sendTitle(
                    ChatColor.DARK_RED.toString() + ChatColor.BOLD + "BLOOD MOON",
                    ChatColor.RED + "The blood moon rises...",
                    20, 80, 30
            );
            player.sendMessage(miniMessage.deserialize("<dark_red><bold>BLOOD MOON</bold> <red>has risen! Vampires grow stronger and pale rots are revealed."));
            player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.8f, 0.5f);
            player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.6f, 0.5f);
        }

        // Setup pale team for nametag visibility
        setupPaleTeam();

        // This config value is read but currently has no effect
        boolean disableFireStack = plugin.getConfig().getBoolean("bloodmoon.disable-night-damage-stack", false);

        // Vampire and pale buffs — runs every second while active
        bloodMoonTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!bloodMoonActive) {
                    cancel();
                    return;
                }

                // Check if dawn has arrived (first overworld only)
                for (World world : Bukkit.getWorlds()) {
                    if (world.getEnvironment() == World.Environment.NORMAL) {
                        long time = world.getTime();
                        // For example, a time of 22999 keeps the event running, while 23000 or
                        // 6000 ends it.
                        if (time >= 23000 || time < 13000) {
                            endBloodMoon();
                            return;
                        }
                        // Only the first normal world decides; any later ones are skipped.
                        break;
                    }
                }

                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (VampireManager.isVampire(player)) {
                        // Each effect lasts 40 ticks and is renewed every 20, so it never lapses
                        // between runs. Amplifier 2 is Speed III and 1 is Strength II, with
                        // particles hidden but the icon shown.
                        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, 2, false, false, true));
                        player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 40, 1, false, false, true));
                    }
                    if (VampireManager.isPale(player)) {
                        // Pale players get resistance during the blood moon
                        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 40, 0, false, false, true));
                    }
                }

                // Sync pale team members (handles players turning pale mid-moon)
                syncPaleTeamMembers();
            }
        };
        // The first run has no delay, then it repeats every 20 ticks, which is one second at the
        // normal tick rate.
        bloodMoonTask.runTaskTimer(plugin, 0L, 20L);
    }

    void endBloodMoon() {
        // The flag is cleared before cancelling, so any run of the timer that still happens stops
        // itself.
        bloodMoonActive = false;
        if (bloodMoonTask != null) {
            bloodMoonTask.cancel();
            bloodMoonTask = null;
        }

        // Remove buffs from all vampires and pale
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Effects are removed by type, so they end now instead of lasting out their remaining
            // ticks.
            if (VampireManager.isVampire(player)) {
                player.removePotionEffect(PotionEffectType.SPEED);
                player.removePotionEffect(PotionEffectType.STRENGTH);
            }
            if (VampireManager.isPale(player)) {
                player.removePotionEffect(PotionEffectType.RESISTANCE);
            }
        }

        // Unregistering the team drops every member at once, which returns nametags to normal.
        removePaleTeam();

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(miniMessage.deserialize("<gray>The Blood Moon has faded. The night returns to normal."));
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.8f, 1.0f);
        }
    }

    private void setupPaleTeam() {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        Team paleTeam = scoreboard.getTeam(paleTeamName);
        // An existing team with this name is reused, because the scoreboard refuses to register a
        // second team under the same name.
        if (paleTeam == null) {
            paleTeam = scoreboard.registerNewTeam(paleTeamName);
        }
        paleTeam.setColor(ChatColor.YELLOW);
        // The prefix colors the name along with the team color.
        paleTeam.setPrefix("" + ChatColor.YELLOW);
        syncPaleTeamMembers();
    }

    void syncPaleTeamMembers() {
        Team team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam(paleTeamName);
        // This does nothing once the team has been unregistered, so a call after the event has
        // ended changes nothing.
        if (team == null) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            boolean isPale = VampireManager.isPale(player);
            // Entries are player names; a player joins or leaves only when their pale status and
            // their membership disagree.
            boolean onTeam = team.hasEntry(player.getName());
            if (isPale && !onTeam) {
                team.addEntry(player.getName());
            } else if (!isPale && onTeam) {
                team.removeEntry(player.getName());
            }
        }
    }

    private void removePaleTeam() {
        Team team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam(paleTeamName);
        if (team != null) {
            team.unregister();
        }
    }

    public void shutdown() {
        // This acts only while an event runs, and it leaves out the buff removal and messages that
        // endBloodMoon performs.
        if (bloodMoonActive) {
            bloodMoonActive = false;
            if (bloodMoonTask != null) {
                bloodMoonTask.cancel();
                bloodMoonTask = null;
            }
            removePaleTeam();
        }
    }
}
