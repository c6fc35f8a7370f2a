// Stand-in server: a world with generated chunks, a block store, entities, time, game rules, PVP and a border.
package com.telsavex.standin;

import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Bat;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Spider;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Zombie;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

public class StandinWorld implements World, WorldInfo {
    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;

    private final StandinServer server;
    private final String name;
    private final World.Environment environment;
    private final ChunkGenerator generator;
    private final Map<Long, StandinChunk> chunks = new LinkedHashMap<>();
    // Properties of the blocks whose data is more than their material, by x, y, z; a new type clears them.
    private final Map<List<Integer>, String> properties = new HashMap<>();
    private final List<StandinEntity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final StandinWorldBorder border = new StandinWorldBorder();
    private Location spawn;
    private long time;
    private boolean pvp = true;
    private Difficulty difficulty = Difficulty.NORMAL;

    public StandinWorld(StandinServer server, String name, World.Environment environment, ChunkGenerator generator) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.generator = generator;
    }

    public StandinServer getServer() {
        return server;
    }

    // ---- ticking ----

    // Time first, then every entity (gravity, velocity, projectiles, effects).
    public void tick() {
        if (!Boolean.FALSE.equals(getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE))) {
            time = (time + 1) % 24000;
        }
        for (StandinEntity e : new ArrayList<>(entities)) {
            if (e instanceof StandinPlayer p && !p.isOnline()) {
                entities.remove(e);   // a player who quit leaves the world
                continue;
            }
            if (entities.contains(e) && !e.isDead()) {
                e.tick();
            }
        }
    }

    // ---- identity ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public World.Environment getEnvironment() {
        return environment;
    }

    @Override
    public int getMinHeight() {
        // Fixed for every environment here; in Paper the Nether and End run from 0 to 256.
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    // ---- chunks and blocks ----

    private StandinChunk chunk(int chunkX, int chunkZ) {
        long key = ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
        StandinChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new StandinChunk(this, chunkX, chunkZ);
            chunks.put(key, chunk);
            // With no generator this lays flat layers up to grass at y 64, while Paper generates
            // vanilla terrain.
            if (generator == null) {
                chunk.setRegion(0, -64, 0, 16, -63, 16, Material.BEDROCK);
                chunk.setRegion(0, -63, 0, 16, 61, 16, Material.STONE);
                chunk.setRegion(0, 61, 0, 16, 64, 16, Material.DIRT);
                chunk.setRegion(0, 64, 0, 16, 65, 16, Material.GRASS_BLOCK);
            } else {
                Random random = new Random(name.hashCode() * 31L + key);
                // Only the surface stage runs here; Paper also calls the noise, bedrock and cave
                // stages of the generator.
                generator.generateSurface(this, random, chunkX, chunkZ, chunk);
            }
        }
        return chunk;
    }

    public Material getType(int x, int y, int z) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            return Material.VOID_AIR;
        }
        return chunk(x >> 4, z >> 4).getType(x & 15, y, z & 15);
    }

    public void setType(int x, int y, int z, Material material) {
        chunk(x >> 4, z >> 4).setBlock(x & 15, y, z & 15, material);
        properties.remove(List.of(x, y, z));
    }

    public String getProperties(int x, int y, int z) {
        return properties.getOrDefault(List.of(x, y, z), "");
    }

    public void setBlockData(int x, int y, int z, StandinBlockData data) {
        setType(x, y, z, data.getMaterial());
        if (!data.getProperties().isEmpty()) {
            properties.put(List.of(x, y, z), data.getProperties());
        }
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    // Highest non-air block of the column (the minimum height when the column is empty).
    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y >= MIN_HEIGHT; y--) {
            if (!getType(x, y, z).isAir()) {
                return y;
            }
        }
        return MIN_HEIGHT;
    }

    @Override
    public Chunk getChunkAt(int chunkX, int chunkZ) {
        return chunk(chunkX, chunkZ);
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    // A chunk is loaded once a block of it has been read or written; none is unloaded.
    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return chunks.containsKey(((long) chunkX << 32) ^ (chunkZ & 0xffffffffL));
    }

    @Override
    public Location getSpawnLocation() {
        if (spawn == null) {
            spawn = new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
        }
        return spawn.clone();
    }

    // ---- time, rules, pvp, border ----

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setTime(long time) {
        this.time = ((time % 24000) + 24000) % 24000;
    }

    @Override
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object value = gameRules.get(rule);
        return value == null ? rule.getDefaultValue() : rule.getType().cast(value);
    }

    @Override
    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    public boolean getPVP() {
        return pvp;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    // ---- entities ----

    public void addEntity(StandinEntity e) {
        if (!entities.contains(e)) {
            entities.add(e);
        }
    }

    // Called by StandinEntity.remove() and when an entity changes world.
    void removeEntity(StandinEntity e) {
        entities.remove(e);
    }

    public List<StandinEntity> getStandinEntities() {
        List<StandinEntity> live = new ArrayList<>();
        for (StandinEntity e : entities) {
            if (e.isValid()) {
                live.add(e);
            }
        }
        return live;
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(getStandinEntities());
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StandinEntity e : getStandinEntities()) {
            if (e instanceof Player p) {
                players.add(p);
            }
        }
        return players;
    }

    // Entities whose bounding box meets the box of half-sizes x, y, z around the location.
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (StandinEntity e : getStandinEntities()) {
            if (e.overlaps(location.getX() - x, location.getY() - y, location.getZ() - z,
                    location.getX() + x, location.getY() + y, location.getZ() + z)) {
                found.add(e);
            }
        }
        return found;
    }

    @Override
    public Collection<Player> getNearbyPlayers(Location location, double x, double y, double z) {
        List<Player> found = new ArrayList<>();
        for (Entity e : getNearbyEntities(location, x, y, z)) {
            if (e instanceof Player p) {
                found.add(p);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    // The consumer runs before the entity joins the world, as on a real server.
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        Location at = location.clone();
        at.setWorld(this);
        T entity = type.cast(create(type, at));
        if (function != null) {
            function.accept(entity);
        }
        addEntity((StandinEntity) entity);
        return entity;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, classOf(type));
    }

    private static Class<? extends Entity> classOf(EntityType type) {
        switch (type) {
            case ARMOR_STAND: return ArmorStand.class;
            case ITEM_DISPLAY: return ItemDisplay.class;
            case BLOCK_DISPLAY: return BlockDisplay.class;
            case TEXT_DISPLAY: return TextDisplay.class;
            case SNOWBALL: return Snowball.class;
            case ARROW: return Arrow.class;
            case TNT: return TNTPrimed.class;
            case BAT: return Bat.class;
            case LIGHTNING_BOLT: return LightningStrike.class;
            case ZOMBIE: return Zombie.class;
            case SKELETON: return Skeleton.class;
            case SPIDER: return Spider.class;
            case CREEPER: return Creeper.class;
            case COW: return Cow.class;
            case PIG: return Pig.class;
            case WARDEN: return Warden.class;
            // Types not listed throw here, though Paper spawns most of them.
            default: throw new IllegalArgumentException("cannot spawn " + type);
        }
    }

    private StandinEntity create(Class<?> type, Location at) {
        if (type == ArmorStand.class) {
            return new StandinArmorStand(at);
        } else if (type == ItemDisplay.class) {
            return new StandinItemDisplay(at);
        } else if (type == BlockDisplay.class) {
            return new StandinBlockDisplay(at);
        } else if (type == TextDisplay.class) {
            return new StandinTextDisplay(at);
        } else if (type == Snowball.class) {
            return new StandinSnowball(at);
        } else if (type == Arrow.class) {
            return new StandinArrow(at);
        } else if (type == TNTPrimed.class) {
            return new StandinTNTPrimed(at);
        } else if (type == LightningStrike.class) {
            return new StandinLightningStrike(at);
        } else if (type == Bat.class) {
            return new StandinMob.StandinBat(at);
        } else if (type == Zombie.class) {
            return new StandinMob.StandinZombie(at);
        } else if (type == Skeleton.class) {
            return new StandinMob.StandinSkeleton(at);
        } else if (type == Spider.class) {
            return new StandinMob.StandinSpider(at);
        } else if (type == Creeper.class) {
            return new StandinMob.StandinCreeper(at);
        } else if (type == Cow.class) {
            return new StandinMob.StandinCow(at);
        } else if (type == Pig.class) {
            return new StandinMob.StandinPig(at);
        } else if (type == Warden.class) {
            return new StandinMob.StandinWarden(at);
        }
        throw new IllegalArgumentException("cannot spawn " + type.getSimpleName());
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        Location at = location.clone();
        at.setWorld(this);
        StandinItem drop = new StandinItem(at, item.clone());
        addEntity(drop);
        return drop;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // Same as dropItem here; Paper adds a random offset and motion to the drop.
        return dropItem(location, item);
    }

    // Only the effect: the strike is not added to the world and harms nobody.
    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        Location at = location.clone();
        at.setWorld(this);
        return new StandinLightningStrike(at);
    }

    // ---- ray traces ----

    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        return rayTraceBlocks(start, direction, maxDistance, FluidCollisionMode.NEVER, false);
    }

    // Walks the ray block by block (voxel traversal) and stops at the first block it may not pass.
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        if (direction.lengthSquared() == 0 || maxDistance <= 0) {
            return null;
        }
        Vector dir = direction.clone().normalize();
        double ox = start.getX();
        double oy = start.getY();
        double oz = start.getZ();
        int bx = (int) Math.floor(ox);
        int by = (int) Math.floor(oy);
        int bz = (int) Math.floor(oz);
        int stepX = (int) Math.signum(dir.getX());
        int stepY = (int) Math.signum(dir.getY());
        int stepZ = (int) Math.signum(dir.getZ());
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getX());
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getY());
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getZ());
        double nextX = stepX == 0 ? Double.MAX_VALUE : ((stepX > 0 ? bx + 1 - ox : ox - bx) * deltaX);
        double nextY = stepY == 0 ? Double.MAX_VALUE : ((stepY > 0 ? by + 1 - oy : oy - by) * deltaY);
        double nextZ = stepZ == 0 ? Double.MAX_VALUE : ((stepZ > 0 ? bz + 1 - oz : oz - bz) * deltaZ);
        double travelled = 0;
        while (travelled <= maxDistance) {
            if (stops(getType(bx, by, bz), fluidCollisionMode, ignorePassableBlocks)) {
                Vector hit = new Vector(ox + dir.getX() * travelled, oy + dir.getY() * travelled,
                        oz + dir.getZ() * travelled);
                // The block face is left null, while Paper reports the face the ray entered; the
                // hit point is where the ray enters the whole cube, not the block's shape.
                return new RayTraceResult(hit, getBlockAt(bx, by, bz), null);
            }
            if (nextX <= nextY && nextX <= nextZ) {
                travelled = nextX;
                nextX += deltaX;
                bx += stepX;
            } else if (nextY <= nextZ) {
                travelled = nextY;
                nextY += deltaY;
                by += stepY;
            } else {
                travelled = nextZ;
                nextZ += deltaZ;
                bz += stepZ;
            }
            if (by < MIN_HEIGHT - 1 || by > MAX_HEIGHT) {
                return null;
            }
        }
        return null;
    }

    private static boolean stops(Material m, FluidCollisionMode fluids, boolean ignorePassable) {
        if (m.isSolid()) {
            return true;
        }
        if (m == Material.WATER || m == Material.LAVA) {
            // SOURCE_ONLY acts like ALWAYS here because no fluid level is read; Paper stops only
            // at source blocks.
            return fluids != null && fluids != FluidCollisionMode.NEVER;
        }
        // Of the non-solid blocks only cobweb stops the ray; Paper also hits passable blocks such
        // as grass by their outline when they are not ignored.
        return m == Material.COBWEB && !ignorePassable;
    }

    // ---- effects that do nothing ----

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void playSound(Entity entity, Sound sound, float volume, float pitch) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, T data) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
    }

    @Override
    public String toString() {
        return "StandinWorld{" + name + "}";
    }
}
