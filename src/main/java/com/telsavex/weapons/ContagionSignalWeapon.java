/*
 * Turns a custom item into the trigger for a one-at-a-time server ritual. createWeapon builds the
 * tagged item stack, and the interact handler reacts when a player right-clicks with it in the
 * main hand. If the target is a structure block and no signal is already active, the handler uses
 * up one item. It then works out the player's faction from scoreboard tags and passes the player,
 * a position and that faction to the plugin's ContagionSignalManager.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;

public class ContagionSignalWeapon extends BaseWeapon {

    /**
     * One shared parser for the MiniMessage colour tags in the chat replies below.
     */
    private static final MiniMessage mm = MiniMessage.miniMessage();

    public ContagionSignalWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override
    public String getWeaponId() {
        return "contagionsignal";
    }

    @Override
    public String getWeaponName() {
        return "<gradient:#FF0000:#808080:#FFFFFF>Contagion Signal</gradient>";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.STRIPPED_CRIMSON_HYPHAE;
    }

    @Override
    public int getCustomModelData() {
        return 1;
    }

    @Override
    protected String getTooltipStyleKey() {
        return "contagion_signal/contagion_signal";
    }

    @Override
    public ItemStack createWeapon() {
        List<String> lore = Arrays.asList(
                "<gray><italic>A piece of unfathomable technology that can change the world as we know it.",
                "",
                "<white>Defend the Contagion Signal for 10 minutes to complete the ritual.",
                "<white>After the 10 minutes is over, there is no going back.",
                "",
                "<green><underlined>Left-Click an Altar to commence the ritual."
        );

        // The stack stores the id "contagionsignal" as string data under WEAPON_KEY. It is also
        // unbreakable and EPIC rarity.
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(lore))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withUnbreakable(true)
                .withRarity(ItemRarity.EPIC)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block count. Bukkit fires this event once per hand, so the hand
        // check below keeps the off-hand copy from running the logic a second time.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!isThisWeapon(item)) return;

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) return;

        // Check if block is on an altar (structure block)
        if (clickedBlock.getType() != Material.STRUCTURE_BLOCK) {
            // The event is cancelled even on a wrong target so the item, which is a placeable
            // hyphae block, is not set down as an ordinary block.
            event.setCancelled(true);
            player.sendMessage(mm.deserialize("<red>You must place this on an altar block."));
            return;
        }

        // Cancelling here, before the active-signal check, means the item is never placed as a
        // block on either path after this point.
        event.setCancelled(true);

        // Check if signal is already active
        if (plugin.getContagionSignalManager().isSignalActive()) {
            player.sendMessage(mm.deserialize("<red>A Contagion Signal is already active!"));
            return;
        }

        // Get player's role
        String role = getPlayerRole(player);

        // Consume the item
        item.setAmount(item.getAmount() - 1);

        // Place the signal
        Location placeLoc = clickedBlock.getLocation().add(0.5, 1, 0.5);
        plugin.getContagionSignalManager().placeSignal(player, placeLoc, role);
    }

    private String getPlayerRole(Player player) {
        // The pale tags are checked first, so a player tagged both "pale" and "vampire" gets
        // "pale".
        if (player.getScoreboardTags().contains("pale") || player.getScoreboardTags().contains("pale_king")) {
            return "pale";
        } else if (player.getScoreboardTags().contains("vampire") || player.getScoreboardTags().contains("vampire_king")) {
            return "vampire";
        }
        return "human"; // Default fallback
    }
}
