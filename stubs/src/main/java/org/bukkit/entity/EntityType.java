// Stand-in for Paper's org.bukkit.entity.EntityType: the entity kinds the plugin and /summon use.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ARMOR_STAND, ITEM, ITEM_DISPLAY, BLOCK_DISPLAY, TEXT_DISPLAY, SNOWBALL, ARROW, TNT, BAT, LIGHTNING_BOLT,
    ZOMBIE, SKELETON, SPIDER, CREEPER, COW, PIG, WARDEN
}
