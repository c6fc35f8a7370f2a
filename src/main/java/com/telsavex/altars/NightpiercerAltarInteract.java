package com.telsavex.altars;

import altar.crafting.AltarCrafting;

import com.telsavex.TelsaVex;
import com.telsavex.vampire.VampireManager;
import com.telsavex.weapons.NightpiercerWeapon;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Left-click interaction handler for Nightpiercer crafting altar
 * Left-click to craft Nightpiercer when the player has all required materials
 */
public class NightpiercerAltarInteract implements Listener {

	private final TelsaVex plugin;
	/**
	 * Recipe key shared by the missing-item check and the consumption, so both calls look up the
	 * same recipe.
	 */
	private static final String recipeKey = "nightpiercer";

	public NightpiercerAltarInteract(TelsaVex plugin) {
		this.plugin = plugin;
	}

	/**
	 * Cancels main-hand manipulation so players cannot take or swap the altar's displayed
	 * equipment. Off-hand manipulation is not cancelled here.
	 */
	@EventHandler
	public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
		ArmorStand armorStand = event.getRightClicked();

		// Check if this is a Nightpiercer Altar armor stand
		if (armorStand.getCustomName() != null
				&& ChatColor.stripColor(armorStand.getCustomName()).equals("Nightpiercer")) {

			// Block manipulation through the hand slot
			if (event.getSlot() == EquipmentSlot.HAND) {
				event.setCancelled(true);
			}
		}
	}

	/**
	 * Runs at HIGHEST with ignoreCancelled false. The craft still runs if another listener
	 * cancelled the hit, and this cancel comes after lower-priority listeners.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
	public void onLeftClick(EntityDamageByEntityEvent event) {
		// Check if the entity is an armor stand
		if (!(event.getEntity() instanceof ArmorStand))
			return;

		// Check if the damager is a player
		if (!(event.getDamager() instanceof Player))
			return;

		// Null check for custom name
		ArmorStand armorStand = (ArmorStand) event.getEntity();
		// Unnamed stands are never altars and keep normal damage. Names are compared with colour
		// codes stripped, so any colouring of "Nightpiercer" matches.
		if (armorStand.getCustomName() == null) return;

		Player player = (Player) event.getDamager();

		// Check if this is the Nightpiercer Altar (named "Nightpiercer")
		if (!ChatColor.stripColor(armorStand.getCustomName()).equals("Nightpiercer")) {
			return;
		}

		// Cancel the damage event
		event.setCancelled(true);

		// Only the Vampire King may craft Nightpiercer (unless gating disabled)
		if (plugin.getConfig().getBoolean("curses.gate_faction_crafts", true) && !VampireManager.isVampireKing(player)) {
			// The gate defaults to on when curses.gate_faction_crafts is absent. A rejected
			// player's hit is still cancelled, so the altar takes no damage.
			player.sendMessage(ChatColor.RED + "Only the Vampire King can forge Nightpiercer.");
			player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 0.8f);
			return;
		}

		// Check if player has all required materials
		List<String> missing = AltarCrafting.listMissing(plugin, player, recipeKey);
		// Ingredients are checked before consumeRecipe, so a failed attempt consumes nothing.
		if (!missing.isEmpty()) {
			player.sendMessage(ChatColor.RED + "Missing items to craft Nightpiercer:");
			for (String m : missing) player.sendMessage(m);
			return;
		}

		// Consume configured ingredients and craft Nightpiercer
		AltarCrafting.consumeRecipe(plugin, player, recipeKey);

		// Craft the Nightpiercer weapon
		NightpiercerWeapon nightpiercerWeapon = plugin.getNightpiercerWeapon();
		// addItem returns the stacks that did not fit. They are dropped at the player's feet, so a
		// full inventory does not lose the weapon.
		player.getInventory().addItem(nightpiercerWeapon.createWeapon()).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

		// Title announcement to all online players
		String playerDisplayName = player.getDisplayName();
		for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
			// Timing is 10 ticks fade-in, 140 stay and 20 fade-out, about 8.5 seconds at 20 ticks
			// per second.
			onlinePlayer.sendTitle(
				ChatColor.GRAY + playerDisplayName,
				ChatColor.GRAY + " has crafted a powerful weapon...",
				10, 140, 20
			);
		}
		// Also broadcast the craft
		AltarManager.broadcastWeaponCraft(plugin, player, nightpiercerWeapon.getWeaponName(), armorStand.getLocation());

		// Remove the altar
		AltarManager.removeAltarNear(armorStand.getLocation(), "Nightpiercer");
	}

	/**
	 * Counts items with a specific custom name
	 * @param player The player
	 * @param customName The display name to match
	 * @return Total count
	 */
	private int countCustomItems(Player player, String customName, Material material) {
		// Counts only stacks of the given material whose display name equals customName exactly,
		// colour codes included. Stacks without meta are skipped.
		int count = 0;
		for (ItemStack item : player.getInventory().getContents()) {
			if (item != null && item.getType() == material && item.hasItemMeta()) {
				ItemMeta meta = item.getItemMeta();
				if (meta != null && meta.hasDisplayName() &&
					meta.getDisplayName().equals(customName)) {
					count += item.getAmount();
				}
			}
		}
		return count;
	}

	/**
	 * Counts all player heads in inventory
	 * @param player The player
	 * @return Total count of player heads
	 */
	private int countPlayerHeads(Player player) {
		// A head counts only if its display name contains "Head". Heads without a display name are
		// ignored.
		int count = 0;
		for (ItemStack item : player.getInventory().getContents()) {
			if (item != null && item.getType() == Material.PLAYER_HEAD && item.hasItemMeta()) {
				SkullMeta meta = (SkullMeta) item.getItemMeta();
				if (meta != null && meta.hasDisplayName() && meta.getDisplayName().contains("Head")) {
					count += item.getAmount();
				}
			}
		}
		return count;
	}

	/**
	 * Checks if player has enough player heads
	 * @param player The player
	 * @param required Required amount
	 * @return true if player has enough, false otherwise
	 */
	private boolean hasPlayerHeads(Player player, int required) {
		// A required amount of zero or less is always met.
		return countPlayerHeads(player) >= required;
	}

	/**
	 * Removes player heads from inventory
	 * @param player The player
	 * @param amount Amount to remove
	 */
	private void removePlayerHeads(Player player, int amount) {
		// Takes from matching slots in inventory order and only shrinks the last stack. Example:
		// amount 5 with stacks of 3 and 4 empties the first and leaves 2 in the second.
		int remaining = amount;
		ItemStack[] contents = player.getInventory().getContents();

		for (int i = 0; i < contents.length; i++) {
			if (contents[i] == null || contents[i].getType() != Material.PLAYER_HEAD) continue;

			if (!contents[i].hasItemMeta()) continue;

			SkullMeta meta = (SkullMeta) contents[i].getItemMeta();
			if (meta == null || !meta.hasDisplayName() || !meta.getDisplayName().contains("Head")) {
				continue;
			}

			int itemAmount = contents[i].getAmount();

			if (itemAmount <= remaining) {
				remaining -= itemAmount;
				contents[i] = null;
			} else {
				contents[i].setAmount(itemAmount - remaining);
				remaining = 0;
			}

			if (remaining <= 0) break;
		}

		// Slots set to null in the array only become empty in the inventory once the array is
		// written back.
		player.getInventory().setContents(contents);
	}
}
