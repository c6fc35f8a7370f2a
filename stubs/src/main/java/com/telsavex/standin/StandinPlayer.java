// Stand-in server: a player (messages shown and kept, permissions, inventories, hunger, death and respawn, console verbs).
package com.telsavex.standin;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.WorldBorder;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

// It holds its inventories (InventoryHolder) as a Paper player does.
public class StandinPlayer extends StandinLivingEntity implements Player, InventoryHolder {
    private final StandinServer server;
    private final String name;
    private final StandinPlayerInventory inventory;
    private final StandinInventory enderChest;
    private final List<String> received = new ArrayList<>();
    private final Set<String> permissions = new HashSet<>();
    private final Set<UUID> hiddenPlayers = new HashSet<>();
    private final Set<BossBar> shownBossBars = new HashSet<>();
    private boolean op;
    private InventoryView openView;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exp;
    private int level;
    private boolean sneaking;
    private WorldBorder worldBorder;

    public StandinPlayer(StandinServer server, String name, UUID id, Location location) {
        super(id, location, EntityType.PLAYER, 20, 0.6, 1.8);
        this.server = server;
        this.name = name;
        addAttribute(Attribute.BLOCK_INTERACTION_RANGE, 4.5);
        addAttribute(Attribute.ENTITY_INTERACTION_RANGE, 3.0);
        this.inventory = new StandinPlayerInventory(this);
        this.enderChest = new StandinInventory(this, 27, "Ender Chest");
    }

    @Override
    public StandinServer getServer() {
        return server;
    }

    // ---- identity and permissions ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server.isOnline(this);
    }

    @Override
    public boolean isValid() {
        return isOnline() && super.isValid();
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    public void addPermission(String node) {
        permissions.add(node);
    }

    // Ops hold every permission; others the granted ones and those plugin.yml grants by default.
    @Override
    public boolean hasPermission(String node) {
        // Ops pass every check here, even nodes declared default: false, which Bukkit denies to
        // ops.
        return op || permissions.contains(node) || server.isGrantedByDefault(node, false);
    }

    // ---- what the player is shown ----

    public List<String> getReceived() {
        return received;
    }

    // Appends to the received lines without printing (broadcasts are printed once by the server).
    public void record(String line) {
        received.add(line);
    }

    // Prints the line on the console and keeps it.
    public void show(String line) {
        server.print(line);
        received.add(line);
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String strip(String text) {
        return text == null ? "" : ChatColor.stripColor(text);
    }

    @Override
    public void sendMessage(String message) {
        show("[" + name + "] " + strip(message));
    }

    @Override
    public void sendMessage(Component message) {
        show("[" + name + "] " + plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        show("[" + name + " actionbar] " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        show("[" + name + " title] " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("[" + name + " title] " + strip(title) + " | " + strip(subtitle));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (shownBossBars.add(bar)) {
            show("[" + name + " bossbar] " + plain(bar.name()));
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        shownBossBars.remove(bar);
    }

    /**
     * Plays nothing, while Bukkit sends the sound to the client.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
    }

    @Override
    public void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item) {
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public void setWorldBorder(WorldBorder border) {
        worldBorder = border;
    }

    // The border this player sees: its own, else its world's.
    public WorldBorder getWorldBorder() {
        return worldBorder != null ? worldBorder : getWorld().getWorldBorder();
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        hiddenPlayers.add(player.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        hiddenPlayers.remove(player.getUniqueId());
    }

    public boolean canSee(Player player) {
        return !hiddenPlayers.contains(player.getUniqueId());
    }

    // ---- inventories, hunger, experience ----

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here, unlike Bukkit, whose openInventory fires one.
        openView = new StandinInventoryView(inventory, this, ((StandinInventory) inventory).getTitle());
        return openView;
    }

    public void setOpenView(InventoryView view) {
        openView = view;
    }

    public InventoryView getOpenView() {
        return openView;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int level) {
        foodLevel = level;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public double getEyeHeight() {
        return sneaking ? 1.27 : 1.62;
    }

    // ---- moving, dying, respawning ----

    // Moves made by physics (velocity, falling) are PlayerMoveEvents; the plugin may change or cancel them.
    @Override
    protected boolean applyMove(Location from, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, from.clone(), to.clone());
        callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        Location target = event.getTo() == null ? to : event.getTo().clone();
        target.setWorld(getWorld());
        moveTo(target);
        return true;
    }

    // PlayerDeathEvent (the inventory drops unless keepInventory), then respawn at the default world's spawn.
    @Override
    protected void die() {
        setDead(true);
        boolean keep = Boolean.TRUE.equals(getStandinWorld().getGameRuleValue(GameRule.KEEP_INVENTORY));
        List<ItemStack> drops = new ArrayList<>();
        if (!keep) {
            for (ItemStack item : inventory.getContents()) {
                if (item != null && !item.getType().isAir()) {
                    drops.add(item);
                }
            }
        }
        Location deathPlace = getLocation();
        // A keep-inventory flag set on the event by a handler is ignored here and only the game
        // rule decides, unlike Bukkit.
        callEvent(new PlayerDeathEvent(this, drops));
        if (!keep) {
            inventory.clear();
            for (ItemStack item : drops) {
                getStandinWorld().dropItem(deathPlace, item);
            }
        }
        // Respawns at once, while on a real server the player stays dead until the client asks to
        // respawn.
        respawn();
    }

    private void respawn() {
        setDead(false);
        restoreHealth();
        foodLevel = 20;
        saturation = 5;
        setFireTicks(0);
        setFallDistance(0);
        clearEffects();
        setVelocity(new Vector(0, 0, 0));
        teleport(((StandinWorld) server.getDefaultWorld()).getSpawnLocation());
        setKiller(null);
        // The event fires after the teleport, so a respawn location set by a handler is ignored,
        // unlike Bukkit.
        callEvent(new PlayerRespawnEvent(this));
    }

    // ---- console verbs ----

    // F: the event holds the items as they will be after the swap.
    public void swapHands() {
        ItemStack main = inventory.getItemInMainHand();
        ItemStack off = inventory.getItemInOffHand();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(this, off, main);
        callEvent(event);
        if (!event.isCancelled()) {
            inventory.setItemInMainHand(event.getMainHandItem());
            inventory.setItemInOffHand(event.getOffHandItem());
        }
    }

    public void toggleSneak() {
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(this, !sneaking);
        callEvent(event);
        if (!event.isCancelled()) {
            sneaking = !sneaking;
        }
    }

    // Only from the ground; the jump is an upward velocity the physics then plays out.
    public void jump() {
        Location from = getLocation();
        if (!solidAt(from.getX(), from.getY() - 0.05, from.getZ())) {
            return;
        }
        double strength = getAttribute(Attribute.JUMP_STRENGTH).getValue();
        PlayerJumpEvent event = new PlayerJumpEvent(this, from.clone(), from.clone().add(0, strength, 0));
        callEvent(event);
        if (!event.isCancelled()) {
            Vector v = getVelocity();
            setVelocity(v.setY(strength));
        }
    }

    // Left or right click on the block looked at (within 5), or on air.
    public void click(boolean left) {
        swingMainHand();
        Block block = getTargetBlockExact(5);
        Action action;
        if (block == null) {
            action = left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR;
        } else {
            action = left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
        }
        ItemStack held = inventory.getItemInMainHand();
        ItemStack item = held == null || held.getType().isAir() ? null : held;
        PlayerInteractEvent event = new PlayerInteractEvent(this, action, item, block, EquipmentSlot.HAND);
        callEvent(event);
        // Unless cancelled, a right click on a block with a block in hand places one on the side clicked.
        if (action == Action.RIGHT_CLICK_BLOCK && !event.isCancelled() && event.isBlockInHand()) {
            Location eye = getEyeLocation();
            Vector hit = getStandinWorld().rayTraceBlocks(eye, eye.getDirection(), 5).getHitPosition();
            // Placed with no BlockPlaceEvent, which a real server fires when a player places a
            // block.
            hit.subtract(eye.getDirection().multiply(0.01)).toLocation(getWorld()).getBlock().setType(item.getType());
            item.setAmount(item.getAmount() - 1);
        }
    }

    // The nearest entity in this world (not this player) whose player name, stripped custom name or type matches.
    private StandinEntity findNearest(String targetName, boolean livingOnly) {
        Location here = getLocation();
        return getStandinWorld().getStandinEntities().stream()
                .filter(e -> e != this && (!livingOnly || e instanceof LivingEntity) && matches(e, targetName))
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(here)))
                .orElse(null);
    }

    private static boolean matches(StandinEntity e, String targetName) {
        if (e instanceof Player p && p.getName().equalsIgnoreCase(targetName)) {
            return true;
        }
        String custom = e.getStrippedCustomName();
        if (custom != null && custom.equalsIgnoreCase(targetName)) {
            return true;
        }
        String type = e.getType().name();
        return type.equalsIgnoreCase(targetName) || type.replace('_', ' ').equalsIgnoreCase(targetName);
    }

    // Damage of a plain hit with the held item (no enchantments, no cooldown).
    private static double meleeDamage(ItemStack held) {
        if (held == null) {
            return 1;
        }
        switch (held.getType()) {
            case WOODEN_SWORD: return 4;
            case IRON_SWORD: return 6;
            case DIAMOND_SWORD: return 7;
            case NETHERITE_SWORD: return 8;
            case DIAMOND_AXE: return 9;
            case NETHERITE_AXE: return 10;
            case MACE: return 6;
            case IRON_PICKAXE: return 4;
            case DIAMOND_PICKAXE: return 5;
            case NETHERITE_PICKAXE: return 6;
            // Other weapons, such as a stone sword or an iron axe, deal 1 here, unlike the game.
            default: return 1;
        }
    }

    // "hit <name>": EntityDamageByEntityEvent(ENTITY_ATTACK), then the event's damage if not cancelled.
    public String attack(String targetName) {
        StandinEntity target = findNearest(targetName, true);
        if (target == null) {
            return "nothing named " + targetName;
        }
        if (target instanceof Player && !getStandinWorld().getPVP()) {
            return "PvP is off in " + getWorld().getName();
        }
        swingMainHand();
        double damage = meleeDamage(inventory.getItemInMainHand());
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(this, target,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
        callEvent(event);
        if (!event.isCancelled()) {
            ((StandinLivingEntity) target).damage(event.getDamage(), this);
        }
        return null;
    }

    // "use <name>": right-click: PlayerInteractAtEntityEvent, which PlayerInteractEntityEvent handlers also see
    // (superclass dispatch); an armor stand then also PlayerArmorStandManipulateEvent unless that was cancelled.
    public String use(String targetName) {
        StandinEntity target = findNearest(targetName, false);
        if (target == null) {
            return "nothing named " + targetName;
        }
        PlayerInteractAtEntityEvent at = new PlayerInteractAtEntityEvent(this, target);
        callEvent(at);
        if (!at.isCancelled() && target instanceof ArmorStand stand && !stand.isMarker()) {
            callEvent(new PlayerArmorStandManipulateEvent(this, stand, EquipmentSlot.HAND));
        }
        return null;
    }

    // EntityShootBowEvent with the held bow or crossbow (full force), and the arrow flies unless cancelled.
    public void shoot() {
        ItemStack bow = inventory.getItemInMainHand();
        if (bow == null || (bow.getType() != Material.BOW && bow.getType() != Material.CROSSBOW)) {
            bow = inventory.getItemInOffHand();
            if (bow == null || (bow.getType() != Material.BOW && bow.getType() != Material.CROSSBOW)) {
                return;
            }
        }
        Location eye = getEyeLocation();
        StandinArrow arrow = new StandinArrow(eye);
        arrow.setShooter(this);
        arrow.setVelocity(eye.getDirection().multiply(3.0));
        EntityShootBowEvent event = new EntityShootBowEvent(this, bow, arrow, 1.0f);
        callEvent(event);
        if (!event.isCancelled()) {
            getStandinWorld().addEntity(arrow);
        }
    }

    // BlockBreakEvent on the block looked at (within 5); the block becomes air unless cancelled.
    public void breakBlock() {
        Block block = getTargetBlockExact(5);
        if (block == null) {
            return;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        callEvent(event);
        if (!event.isCancelled()) {
            // Nothing drops here, while a real server drops the block's items when the event
            // allows it.
            block.setType(Material.AIR);
        }
    }

    public void hold(int slot) {
        inventory.setHeldItemSlot(slot);
    }

    // InventoryClickEvent on a slot of the open view's top inventory.
    public void clickSlot(int slot) {
        if (openView == null) {
            return;
        }
        Inventory top = openView.getTopInventory();
        // Only fires the event, so the click moves no items, unlike a real server.
        callEvent(new InventoryClickEvent(openView, top, slot, top.getItem(slot)));
    }

    // ---- what the console shows ----

    public String describeInventory() {
        StringJoiner lines = new StringJoiner("\n");
        lines.add("held slot " + inventory.getHeldItemSlot());
        String[] extra = {"boots", "leggings", "chestplate", "helmet", "off hand"};
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null) {
                continue;
            }
            String slot = i < 36 ? "slot " + i : extra[i - 36];
            lines.add(slot + ": " + StandinItems.describe(contents[i]));
        }
        return lines.toString();
    }

    public String describeSelf() {
        Location l = getLocation();
        StringJoiner effects = new StringJoiner(", ");
        for (PotionEffect effect : getActivePotionEffects()) {
            effects.add(effect.getType() + " " + (effect.getAmplifier() + 1) + " (" + effect.getDuration() + "t)");
        }
        return String.format(Locale.ROOT,
                "%s in %s at %.2f %.2f %.2f yaw %.1f pitch %.1f | health %.1f/%.1f | food %d | effects %s | tags %s | %s",
                name, getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(),
                getHealth(), getMaxHealth(), foodLevel, effects.length() == 0 ? "none" : effects.toString(),
                getScoreboardTags().isEmpty() ? "none" : String.join(", ", getScoreboardTags()),
                sneaking ? "sneaking" : "standing");
    }

    public String describeNearby(double r) {
        Location here = getLocation();
        StringJoiner lines = new StringJoiner("\n");
        getStandinWorld().getStandinEntities().stream()
                .filter(e -> e != this && e.overlaps(here.getX() - r, here.getY() - r, here.getZ() - r,
                        here.getX() + r, here.getY() + r, here.getZ() + r))
                .sorted(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(here)))
                .forEach(e -> {
                    Location l = e.getLocation();
                    String label = e instanceof Player p ? p.getName()
                            : e instanceof StandinTextDisplay text ? "\"" + text.getPlainText() + "\""
                            : e.getStrippedCustomName() == null ? "-" : "'" + e.getStrippedCustomName() + "'";
                    lines.add(String.format(Locale.ROOT, "%s %s [%s] %.2f %.2f %.2f", e.getType(), label,
                            String.join(", ", e.getScoreboardTags()), l.getX(), l.getY(), l.getZ()));
                });
        return lines.length() == 0 ? "nothing within " + r : lines.toString();
    }

    @Override
    public String toString() {
        return "StandinPlayer{" + name + "}";
    }
}
