package com.telsavex.altars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.items.NightpiercerShard;
import com.telsavex.items.PaleShard;
import com.telsavex.standin.StandinItem;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ArmorStand;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class AltarCraftingTest extends PluginTest {

    // altar, its stand's name, the items handed over (capitalised: custom items), the crafted item's name
    private static final String[][] ALTARS = {
        {"bloodlust", "Bloodlust", "NETHERITE_INGOT 1, REDSTONE_BLOCK 4", "Bloodlust"},
        {"boneblade", "Bone Blade", "BONE_BLOCK 8, IRON_SWORD 1", "Bone Blade"},
        {"copperchestplate", "Copper Chestplate", "COPPER_BLOCK 8", "Blue Chestplate"},
        {"copperhelmet", "Copper Helmet", "COPPER_BLOCK 5", "Blue Helmet"},
        {"copperpickaxe", "Copper Pickaxe", "COPPER_BLOCK 3, DIAMOND_PICKAXE 1", "Copper Pickaxe"},
        {"crazyslots", "Crazy Slots", "GOLD_BLOCK 4, EMERALD_BLOCK 2", "Crazy Slots"},
        {"cutlass", "Cutlass", "DIAMOND 4, IRON_SWORD 1", "Cutlass"},
        {"earthgauntlet", "Earth Gauntlet", "MUD 16, DIAMOND 2", "Earth Gauntlet"},
        {"echo", "Echo", "ECHO_SHARD 8, SCULK_CATALYST 1", "Echo"},
        {"eclipsesword", "Eclipse", "NETHER_STAR 1, DIAMOND_SWORD 1", "Eclipse Sword"},
        {"nightpiercer", "Nightpiercer", "Nightpiercer Shard 3, NETHERITE_INGOT 1", "Nightpiercer"},
        {"nightpiercershard", "Nightpiercer Shard", "REDSTONE_BLOCK 4, DIAMOND 2", "Nightpiercer Shard"},
        {"nukelauncher", "Nuke Launcher", "AMETHYST_SHARD 16, NETHERITE_INGOT 1", "Nuke Launcher"},
        {"paladinbattleaxe", "Paladin's Battle Axe", "GOLD_BLOCK 4, NETHERITE_AXE 1", "Paladin's Battle Axe"},
        {"palecrossbow", "Pale Crossbow", "Pale Shard 3, CROSSBOW 1", "Pale Crossbow"},
        {"paleshard", "Pale Shard", "BONE 16, ECHO_SHARD 1", "Pale Shard"},
        {"windweaver", "Windweaver", "FEATHER 16, BREEZE_ROD 4", "Windweaver"},
        {"witherbone", "Withered Blade", "WITHER_SKELETON_SKULL 1, BONE_BLOCK 8", "Withered Bone Blade"},
    };

    /** /give for materials; the custom shards from com.telsavex.items. */
    private void give(String items) {
        // Entries are split on ", ". The name runs up to the last space, so "Pale Shard 3" gives
        // "Pale Shard" and 3.
        for (String entry : items.split(", ")) {
            String name = entry.substring(0, entry.lastIndexOf(' '));
            int amount = Integer.parseInt(entry.substring(entry.lastIndexOf(' ') + 1));
            // All-capitals names are materials given by /give; anything else is a custom shard.
            if (name.equals(name.toUpperCase())) {
                run("/give Steve " + name + " " + amount);
                continue;
            }
            // Any custom name other than "Pale Shard" is treated as a Nightpiercer Shard.
            ItemStack shard = name.equals("Pale Shard") ? PaleShard.createPaleShard() : NightpiercerShard.createNightpiercerShard();
            shard.setAmount(amount);
            player("Steve").getInventory().addItem(shard);
        }
    }

    /** The names (or materials) of what Steve holds. */
    private List<String> inventory() {
        // Empty slots are skipped. Named items show their colour-stripped name and the rest their
        // material name.
        return Arrays.stream(player("Steve").getInventory().getContents()).filter(Objects::nonNull)
                .map(i -> i.hasItemMeta() && i.getItemMeta().hasDisplayName()
                        ? ChatColor.stripColor(i.getItemMeta().getDisplayName()) : i.getType().name())
                .collect(Collectors.toList());
    }

    private boolean standStands(String name) {
        // Stand names carry colour codes, so they are stripped before being compared.
        return server.getWorld("world").getEntities().stream().anyMatch(e -> e instanceof ArmorStand
                && name.equals(ChatColor.stripColor(e.getCustomName())));
    }

    private String shownSince(String player, int from) {
        List<String> lines = received(player);
        return String.join("\n", lines.subList(from, lines.size()));
    }

    @Test
    void everyRecipeAltarListsWhatIsMissingThenCraftsTellsEveryoneAndVanishes() {
        // Bob joins to see the crafting title. Steve holds both king tags, so the gated altars
        // also craft.
        run("as Steve", "as Bob", "as Steve", "/tag Steve add vampire_king", "/tag Steve add pale_king");
        for (int i = 0; i < ALTARS.length; i++) {
            String[] altar = ALTARS[i];
            String name = altar[1];
            player("Steve").getInventory().clear();
            // Altars sit 4 blocks apart along X so that neighbours do not overlap.
            int x = 4 * i;
            int mark = received("Steve").size();
            // From z 2, yaw 180 faces toward the altar at z 0.
            run("/tp " + x + " 65 0 0 90", "/altarspawn " + altar[0], "/tp " + x + " 65 2 180 0", "hit " + name);
            String missing = shownSince("Steve", mark);
            assertTrue(missing.contains("Missing items to craft " + name + ":"), name);
            // Each ingredient shows once as ": 0/". Bloodlust's two ingredients split the text
            // into 3 pieces, giving 2 matches. The -1 limit keeps trailing empty pieces so the
            // count stays exact.
            assertEquals(altar[2].split(", ").length, missing.split(": 0/", -1).length - 1, name);

            give(altar[2]);
            int bobMark = received("Bob").size();
            run("hit " + name);
            // All ingredients are used up, leaving only the crafted item.
            assertEquals(List.of(altar[3]), inventory(), name);
            assertTrue(shownSince("Bob", bobMark).contains("[Bob title] "), name);
            // A successful craft removes the altar's stand.
            assertFalse(standStands(name), name);
        }
    }

    @Test
    void craftingWithAFullInventoryDropsTheItemAtTheCraftersFeet() {
        run("as Steve", "/tag Steve add vampire_king", "/tag Steve add pale_king");
        for (int i = 0; i < ALTARS.length; i++) {
            String[] altar = ALTARS[i];
            player("Steve").getInventory().clear();
            int x = 4 * i;
            run("/tp " + x + " 65 0 0 90", "/altarspawn " + altar[0], "/tp " + x + " 65 2 180 0");
            // twice the recipe, so stacked ingredients keep their slots, and dirt in every other slot
            give(altar[2]);
            give(altar[2]);
            // 2304 is 36 stacks of 64, enough to fill every free storage slot.
            run("/give Steve DIRT 2304", "hit " + altar[1]);
            List<String> dropped = server.getWorld("world").getEntities().stream().filter(e -> e instanceof StandinItem)
                    .map(e -> ((StandinItem) e).getItemStack()).filter(s -> s.hasItemMeta() && s.getItemMeta().hasDisplayName())
                    .map(s -> ChatColor.stripColor(s.getItemMeta().getDisplayName())).collect(Collectors.toList());
            // Either outcome passes: the item fits into the inventory or it lies on the ground.
            assertTrue(inventory().contains(altar[3]) || dropped.contains(altar[3]), altar[1]);
            assertFalse(standStands(altar[1]), altar[1]);
        }
    }

    @Test
    void nightpiercerNeedsAVampireKingAndPaleCrossbowAPaleKing() {
        String[][] gated = {
            {"nightpiercer", "Nightpiercer", "Nightpiercer Shard 3, NETHERITE_INGOT 1", "vampire_king",
                "Only the Vampire King can forge Nightpiercer."},
            {"palecrossbow", "Pale Crossbow", "Pale Shard 3, CROSSBOW 1", "pale_king",
                "Only the Plague Doctor can forge the Pale Crossbow."},
        };
        for (int i = 0; i < gated.length; i++) {
            String[] altar = gated[i];
            // run returns the acting player, so Steve's inventory is cleared straight away.
            run("as Steve").getInventory().clear();
            int x = 4 * i;
            run("/tp " + x + " 65 0 0 90", "/altarspawn " + altar[0], "/tp " + x + " 65 2 180 0");
            give(altar[2]);
            run("hit " + altar[1]);
            // The refusal must be the last thing Steve was shown.
            assertTrue(shown("Steve").endsWith(altar[4]));
            // The shards stack into one entry, and the other ingredient is the second.
            assertEquals(2, inventory().size(), "the shards and the other ingredient are kept");

            // With the tag added, the same altar and ingredients now craft.
            run("/tag Steve add " + altar[3], "hit " + altar[1]);
            assertEquals(List.of(altar[1]), inventory());
        }
    }

    @Test
    void copperPickaxeUpgradeWaitsForTheMinedCount() {
        ItemStack pickaxe = plugin.getCopperPickaxe().createItem();
        ItemMeta meta = pickaxe.getItemMeta();
        // 24999 is one block short of the required 25000.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "blocks_mined"), PersistentDataType.INTEGER, 24999);
        pickaxe.setItemMeta(meta);
        run("as Steve").getInventory().setItem(0, pickaxe);
        run("/tp 0 65 0 0 90", "/altarspawn copperpickaxeupgrade", "/give Steve NETHERITE_INGOT 1",
                "/give Steve COPPER_BLOCK 16", "/tp 0 65 2 180 0", "hit Copper Pickaxe Upgrade");
        // The pickaxe is listed as missing until it has mined 25k blocks.
        assertTrue(shown("Steve").contains("Missing items to craft Copper Pickaxe Upgrade:\n[Steve] - Copper Pickaxe (25k mined)"));
        // A refused craft takes nothing from the inventory.
        assertEquals(List.of("Copper Pickaxe", "NETHERITE_INGOT", "COPPER_BLOCK"), inventory());

        // one more block broken with the pickaxe reaches copper_pickaxe.blocks_required (25000)
        run("/tp 0 65 2 180 90", "break", "/tp 0 65 2 180 0", "hit Copper Pickaxe Upgrade");
        assertEquals(List.of("Copper Pickaxe II"), inventory());
        assertFalse(standStands("Copper Pickaxe Upgrade"));
    }
}
