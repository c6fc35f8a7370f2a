// Stand-in for Paper's org.bukkit.World: blocks, entities, time, rules and border of one world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public interface World {
    String getName();

    World.Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    Chunk getChunkAt(int chunkX, int chunkZ);

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int chunkX, int chunkZ);

    Location getSpawnLocation();

    long getTime();

    void setTime(long time);

    void setDifficulty(Difficulty difficulty);

    <T> boolean setGameRule(GameRule<T> rule, T value);

    void setPVP(boolean pvp);

    WorldBorder getWorldBorder();

    List<Entity> getEntities();

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Collection<Player> getNearbyPlayers(Location location, double x, double y, double z);

    <T extends Entity> T spawn(Location location, Class<T> type);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    LightningStrike strikeLightningEffect(Location location);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                  FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Entity entity, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                       double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                           double offsetZ, T data);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                           double offsetZ, double extra, T data);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
