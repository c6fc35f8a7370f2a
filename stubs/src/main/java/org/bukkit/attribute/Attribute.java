// Stand-in for Paper's org.bukkit.attribute.Attribute: the attributes the plugin reads and modifies.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH, SCALE, STEP_HEIGHT, JUMP_STRENGTH, SAFE_FALL_DISTANCE, BLOCK_INTERACTION_RANGE, ENTITY_INTERACTION_RANGE
}
