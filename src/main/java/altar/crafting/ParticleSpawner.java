package altar.crafting;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Particle spawning that never throws. If a particle rejects the call with
 * {@link IllegalArgumentException} (e.g. it needs data), it is retried once with
 * {@link Color#PURPLE} as data; any other failure is swallowed.
 */
public final class ParticleSpawner {

    private ParticleSpawner() {}

    public static void spawnParticles(World world, Particle primary, Location location,
                                      int count, double offX, double offY, double offZ, double extra) {
        try {
            // Any failure other than IllegalArgumentException is dropped here without a retry.
            world.spawnParticle(primary, location, count, offX, offY, offZ, extra);
        } catch (IllegalArgumentException primaryFailure) {
            // retry with color data
            try {
                // Color data only suits particles whose data type is Color. For any other particle
                // this throws again and is dropped.
                world.spawnParticle(primary, location, count, offX, offY, offZ, extra, Color.PURPLE);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    public static void spawnParticles(World world, Particle primary, Location location, int count) {
        try {
            world.spawnParticle(primary, location, count);
        } catch (IllegalArgumentException primaryFailure) {
            // retry with color data
            try {
                // The retry needs the overload that takes data, so offsets and extra are passed as
                // zero.
                world.spawnParticle(primary, location, count, 0.0, 0.0, 0.0, 0.0, Color.PURPLE);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    public static void spawnWitchParticles(World world, Location location,
                                           int count, double offX, double offY, double offZ, double extra) {
        spawnParticles(world, Particle.WITCH, location, count, offX, offY, offZ, extra);
    }
}
