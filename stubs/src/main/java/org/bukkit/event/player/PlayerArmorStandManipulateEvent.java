// Stand-in for Paper's org.bukkit.event.player.PlayerArmorStandManipulateEvent: a player right-clicks an armour stand.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    private final EquipmentSlot slot;

    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clicked, EquipmentSlot slot) {
        super(who, clicked);
        this.slot = slot;
    }

    @Override
    public ArmorStand getRightClicked() {
        return (ArmorStand) clickedEntity;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }
}
