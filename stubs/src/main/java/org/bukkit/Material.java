// Stand-in for Paper's org.bukkit.Material: the block and item types the plugin and the stand-in use.
package org.bukkit;

import com.telsavex.standin.StandinBlockData;
import org.bukkit.block.data.BlockData;

import java.util.Locale;

/**
 * Only these materials exist in this stub, so any other game name gives null from matchMaterial,
 * whereas Bukkit knows every material.
 */
public enum Material {
    // air
    AIR(Kind.AIR),
    CAVE_AIR(Kind.AIR),
    VOID_AIR(Kind.AIR),
    // blocks you can stand on
    BEDROCK(Kind.SOLID),
    STONE(Kind.SOLID),
    DIRT(Kind.SOLID),
    GRASS_BLOCK(Kind.SOLID),
    COARSE_DIRT(Kind.SOLID),
    COBBLESTONE(Kind.SOLID),
    GRAVEL(Kind.SOLID),
    MUD(Kind.SOLID),
    OAK_LOG(Kind.SOLID),
    STRIPPED_CRIMSON_HYPHAE(Kind.SOLID),
    ICE(Kind.SOLID),
    PACKED_ICE(Kind.SOLID),
    BLUE_ICE(Kind.SOLID),
    BONE_BLOCK(Kind.SOLID),
    DIAMOND_BLOCK(Kind.SOLID),
    EMERALD_BLOCK(Kind.SOLID),
    GOLD_BLOCK(Kind.SOLID),
    IRON_BLOCK(Kind.SOLID),
    COPPER_BLOCK(Kind.SOLID),
    COPPER_ORE(Kind.SOLID),
    REDSTONE_BLOCK(Kind.SOLID),
    AMETHYST_BLOCK(Kind.SOLID),
    OBSIDIAN(Kind.SOLID),
    CRYING_OBSIDIAN(Kind.SOLID),
    SCULK_CATALYST(Kind.SOLID),
    HEAVY_CORE(Kind.SOLID),
    DRAGON_EGG(Kind.SOLID),
    BLACK_CONCRETE(Kind.SOLID),
    LIME_CONCRETE(Kind.SOLID),
    RED_CONCRETE(Kind.SOLID),
    WHITE_CONCRETE(Kind.SOLID),
    BLACK_STAINED_GLASS(Kind.SOLID),
    LIME_STAINED_GLASS_PANE(Kind.SOLID),
    RED_STAINED_GLASS_PANE(Kind.SOLID),
    CARVED_PUMPKIN(Kind.SOLID),
    CHAIN(Kind.SOLID),
    CHEST(Kind.SOLID),
    TRAPPED_CHEST(Kind.SOLID),
    ENDER_CHEST(Kind.SOLID),
    BARREL(Kind.SOLID),
    HOPPER(Kind.SOLID),
    DROPPER(Kind.SOLID),
    DISPENSER(Kind.SOLID),
    FURNACE(Kind.SOLID),
    BLAST_FURNACE(Kind.SOLID),
    SMOKER(Kind.SOLID),
    STRUCTURE_BLOCK(Kind.SOLID),
    SHULKER_BOX(Kind.SOLID),
    WHITE_SHULKER_BOX(Kind.SOLID),
    ORANGE_SHULKER_BOX(Kind.SOLID),
    MAGENTA_SHULKER_BOX(Kind.SOLID),
    LIGHT_BLUE_SHULKER_BOX(Kind.SOLID),
    YELLOW_SHULKER_BOX(Kind.SOLID),
    LIME_SHULKER_BOX(Kind.SOLID),
    PINK_SHULKER_BOX(Kind.SOLID),
    GRAY_SHULKER_BOX(Kind.SOLID),
    LIGHT_GRAY_SHULKER_BOX(Kind.SOLID),
    CYAN_SHULKER_BOX(Kind.SOLID),
    PURPLE_SHULKER_BOX(Kind.SOLID),
    BLUE_SHULKER_BOX(Kind.SOLID),
    BROWN_SHULKER_BOX(Kind.SOLID),
    GREEN_SHULKER_BOX(Kind.SOLID),
    RED_SHULKER_BOX(Kind.SOLID),
    BLACK_SHULKER_BOX(Kind.SOLID),
    PLAYER_HEAD(Kind.SOLID),
    WITHER_SKELETON_SKULL(Kind.SOLID),
    // blocks you pass through
    COBWEB(Kind.PASSABLE),
    WATER(Kind.PASSABLE),
    LAVA(Kind.PASSABLE),
    // items
    AMETHYST_SHARD(Kind.ITEM),
    ARROW(Kind.ITEM),
    BONE(Kind.ITEM),
    BONE_MEAL(Kind.ITEM),
    BOW(Kind.ITEM),
    CLAY_BALL(Kind.ITEM),
    COMPASS(Kind.ITEM),
    CROSSBOW(Kind.ITEM),
    DIAMOND_AXE(Kind.ITEM),
    DIAMOND_BOOTS(Kind.ITEM),
    DIAMOND_CHESTPLATE(Kind.ITEM),
    DIAMOND_HELMET(Kind.ITEM),
    DIAMOND_LEGGINGS(Kind.ITEM),
    DIAMOND_SWORD(Kind.ITEM),
    DIAMOND_PICKAXE(Kind.ITEM),
    ECHO_SHARD(Kind.ITEM),
    EXPERIENCE_BOTTLE(Kind.ITEM),
    FEATHER(Kind.ITEM),
    GOLD_NUGGET(Kind.ITEM),
    IRON_NUGGET(Kind.ITEM),
    IRON_PICKAXE(Kind.ITEM),
    LEATHER_CHESTPLATE(Kind.ITEM),
    LEATHER_HELMET(Kind.ITEM),
    LINGERING_POTION(Kind.ITEM),
    MACE(Kind.ITEM),
    MILK_BUCKET(Kind.ITEM),
    WATER_BUCKET(Kind.ITEM),
    NETHERITE_AXE(Kind.ITEM),
    NETHERITE_PICKAXE(Kind.ITEM),
    NETHERITE_SWORD(Kind.ITEM),
    PAPER(Kind.ITEM),
    POTION(Kind.ITEM),
    SPLASH_POTION(Kind.ITEM),
    TOTEM_OF_UNDYING(Kind.ITEM),
    WIND_CHARGE(Kind.ITEM),
    IRON_INGOT(Kind.ITEM),
    GOLD_INGOT(Kind.ITEM),
    DIAMOND(Kind.ITEM),
    EMERALD(Kind.ITEM),
    NETHERITE_INGOT(Kind.ITEM),
    NETHERITE_SCRAP(Kind.ITEM),
    COPPER_INGOT(Kind.ITEM),
    BLAZE_ROD(Kind.ITEM),
    GHAST_TEAR(Kind.ITEM),
    NETHER_STAR(Kind.ITEM),
    ENDER_PEARL(Kind.ITEM),
    PHANTOM_MEMBRANE(Kind.ITEM),
    BREEZE_ROD(Kind.ITEM),
    BLAZE_POWDER(Kind.ITEM),
    REDSTONE(Kind.ITEM),
    LAPIS_LAZULI(Kind.ITEM),
    MAGMA_CREAM(Kind.ITEM),
    SLIME_BALL(Kind.ITEM),
    STRING(Kind.ITEM),
    IRON_SWORD(Kind.ITEM),
    WOODEN_SWORD(Kind.ITEM),
    RAW_COPPER(Kind.ITEM),
    ARMOR_STAND(Kind.ITEM),
    // food
    GOLDEN_APPLE(Kind.FOOD);

    private enum Kind { AIR, SOLID, PASSABLE, ITEM, FOOD }

    private final Kind kind;

    Material(Kind kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }

    // Blocks an entity stands on and a ray stops at.
    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    public boolean isBlock() {
        return kind == Kind.AIR || kind == Kind.SOLID || kind == Kind.PASSABLE;
    }

    public boolean isEdible() {
        return kind == Kind.FOOD;
    }

    public BlockData createBlockData() {
        return new StandinBlockData(this);
    }

    // Case-insensitive name, with or without the "minecraft:" prefix; null when unknown.
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        // Only single spaces become underscores; Bukkit also collapses runs of whitespace and
        // drops other non-word characters.
        key = key.replace(' ', '_');
        for (Material m : values()) {
            if (m.name().equals(key)) {
                return m;
            }
        }
        return null;
    }
}
