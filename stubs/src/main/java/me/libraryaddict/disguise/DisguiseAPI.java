// Stand-in for LibsDisguises' me.libraryaddict.disguise.DisguiseAPI: a set of disguised entities.
package me.libraryaddict.disguise;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Entity;

public final class DisguiseAPI {
    private static final Set<UUID> DISGUISED = new HashSet<>();

    private DisguiseAPI() {
    }

    // The host's (and tests') way to disguise an entity; the plugin only reads and undisguises.
    public static void disguiseToAll(Entity entity) {
        // LibsDisguises also takes a Disguise; this keeps only the id.
        DISGUISED.add(entity.getUniqueId());
    }

    public static boolean isDisguised(Entity entity) {
        return DISGUISED.contains(entity.getUniqueId());
    }

    public static void undisguiseToAll(Entity entity) {
        DISGUISED.remove(entity.getUniqueId());
    }
}
