// Stand-in server: a lightning strike; it does nothing and, when spawned, is gone after one tick.
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

public class StandinLightningStrike extends StandinEntity implements LightningStrike {
    public StandinLightningStrike(Location location) {
        super(location, EntityType.LIGHTNING_BOLT, 0, 0);
        setGravity(false);
    }

    @Override
    public void tick() {
        remove();
    }
}
