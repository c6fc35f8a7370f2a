// Stand-in server: the SkullMeta of a player head (nothing beyond the common meta).
package com.telsavex.standin;

import org.bukkit.inventory.meta.SkullMeta;

public class StandinSkullMeta extends StandinItemMeta implements SkullMeta {

    @Override
    protected StandinItemMeta forEmptyCheck() {
        return new StandinSkullMeta();
    }

    @Override
    public StandinSkullMeta clone() {
        return (StandinSkullMeta) super.clone();
    }
}
