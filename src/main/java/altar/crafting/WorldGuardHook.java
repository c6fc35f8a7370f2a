package altar.crafting;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Thin, soft-dependency adapter around WorldGuard.
 *
 * <p>All WorldGuard classes are loaded via reflection so the plugin still loads when
 * WG is absent. If init fails (missing class, version mismatch), {@link #isAvailable()}
 * returns false and the rest of the plugin proceeds as if every region allows everything.
 *
 * <p>Default assumption when WG is missing or a query errors: every region allows PvP and build.
 */
public final class WorldGuardHook {

    /**
     * All state is static and set once by init(). Every public query checks initialized before
     * touching the reflected handles.
     */
    private static boolean initialized = false;
    private static boolean initAttempted = false;
    private static String status = "(not initialized yet)";

    private static Object regionContainer;
    private static Method createQueryMethod;
    private static Method queryStateMethod;
    private static Object pvpFlag;
    private static Object buildFlag;
    private static Object allowState;
    private static Object denyState;
    private static Object wgPlugin;
    private static Method wrapPlayerMethod;

    private WorldGuardHook() {}

    public static void init() {
        if (initAttempted) return;
        // This flag is set before the attempt, so init() runs at most once. If WorldGuard is
        // missing, disabled or fails here, later calls do not retry.
        initAttempted = true;

        Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (wg == null) {
            status = "WorldGuard plugin not installed";
            return;
        }
        if (!wg.isEnabled()) {
            status = "WorldGuard plugin loaded but disabled";
            return;
        }

        try {
            // WorldGuard classes are loaded by name, so a missing class ends up in the catch below
            // instead of breaking class loading.
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object wgInstance = wgClass.getMethod("getInstance").invoke(null);
            Object platform = wgClass.getMethod("getPlatform").invoke(wgInstance);

            // WorldGuard() -> getPlatform() -> getRegionContainer()
            regionContainer = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            // RegionContainer -> createQuery()
            createQueryMethod = regionContainer.getClass().getMethod("createQuery");

            // Flags class has static fields PVP and BUILD
            Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags");
            pvpFlag = flagsClass.getField("PVP").get(null);
            buildFlag = flagsClass.getField("BUILD").get(null);

            // StateFlag.State.ALLOW / DENY
            Class<?> stateClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag$State");
            // The raw cast is needed because the enum type is only known at run time.
            allowState = Enum.valueOf((Class<Enum>) stateClass, "ALLOW");
            denyState = Enum.valueOf((Class<Enum>) stateClass, "DENY");

            Class<?> regionAssociableClass = Class.forName(
                    "com.sk89q.worldguard.protection.association.RegionAssociable");

            // We use queryState(Location, RegionAssociable, StateFlag...) which returns the merged state
            Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
            Class<?> regionQueryClass = Class.forName(
                    "com.sk89q.worldguard.protection.regions.RegionQuery");
            // queryState takes StateFlag... varargs, which reflection sees as a StateFlag[]
            // parameter. A zero-length array is built only to obtain that array class.
            queryStateMethod = regionQueryClass.getMethod("queryState",
                    org.bukkit.Location.class,
                    regionAssociableClass,
                    ReflectArrays.newArray(stateFlagClass, 0).getClass());

            // WorldGuardPlugin.inst().wrapPlayer(Player) -> LocalPlayer
            Class<?> wgPluginClass = Class.forName(
                    "com.sk89q.worldguard.bukkit.WorldGuardPlugin");
            wgPlugin = wgPluginClass.getMethod("inst").invoke(null);
            wrapPlayerMethod = wgPluginClass.getMethod("wrapPlayer", Player.class);

            // Reached only after every handle has resolved. Any earlier failure leaves initialized
            // false, and every query then reports allowed.
            initialized = true;
            status = "OK";
        } catch (Throwable t) {
            initialized = false;
            // The status keeps the exception's simple class name followed by its message.
            status = t.getClass().getSimpleName() + ": " + t.getMessage();
        }
    }

    public static boolean isAvailable() { return initialized; }
    public static boolean isInitAttempted() { return initAttempted; }
    public static String getStatus() { return status; }

    public static boolean isPvpAllowed(Player attacker, Player victim) {
        if (!initialized) return true;
        // The check uses the victim's location with the attacker as the associable, so the region
        // where the hit lands decides.
        Location l = victim.getLocation();
        return queryAllowed(l, pvpFlag, attacker);
    }

    public static boolean isPvpAllowed(Player attacker, Location loc) {
        if (!initialized) return true;
        return queryAllowed(loc, pvpFlag, attacker);
    }

    public static boolean isPvpAllowed(Player p) {
        // A null player also counts as allowed.
        if (!initialized || p == null) return true;
        return queryAllowed(p.getLocation(), pvpFlag, p);
    }

    public static boolean isBuildAllowed(Player p, Location loc) {
        if (!initialized) return true;
        return queryAllowed(loc, buildFlag, p);
    }

    private static boolean queryAllowed(Location loc, Object flag, Player bukkitPlayer) {
        try {
            Object query = createQueryMethod.invoke(regionContainer);
            // Build a single-element StateFlag[] array for the varargs parameter
            Object flagsArray = ReflectArrays.newArray(
                    Class.forName("com.sk89q.worldguard.protection.flags.StateFlag"), 1);
            ReflectArrays.setArrayElement(flagsArray, 0, flag);

            Object localPlayer = null;
            // If wrapping the player fails, the query still runs, using a null associable.
            if (bukkitPlayer != null && wrapPlayerMethod != null) {
                try { localPlayer = wrapPlayerMethod.invoke(wgPlugin, bukkitPlayer); }
                catch (Throwable ignored) { /* query without a player */ }
            }
            // Only ALLOW or a null result passes; DENY, or any other value, gives false.
            Object result = queryStateMethod.invoke(query, loc, localPlayer, flagsArray);
            // result is StateFlag.State enum or null. null means "use region default" -> allow.
            return result == null || result == allowState;
        } catch (Throwable t) {
            // Defensive: if query breaks for any reason, default to allow so we don't block players.
            return true;
        }
    }

    /** Returns a debug-friendly description of the PvP state query. */
    public static String describePvp(Player p) {
        if (!initialized) return "(WG disabled)";
        return describeFlag(p.getLocation(), pvpFlag, p);
    }

    public static String describeBuild(Player p) {
        if (!initialized) return "(WG disabled)";
        return describeFlag(p.getLocation(), buildFlag, p);
    }

    private static String describeFlag(Location loc, Object flag, Player bukkitPlayer) {
        try {
            Object query = createQueryMethod.invoke(regionContainer);
            Object flagsArray = ReflectArrays.newArray(
                    Class.forName("com.sk89q.worldguard.protection.flags.StateFlag"), 1);
            ReflectArrays.setArrayElement(flagsArray, 0, flag);
            // Unlike queryAllowed, a failure to wrap the player is not caught here, so the whole
            // description becomes ERROR.
            Object localPlayer = bukkitPlayer != null && wrapPlayerMethod != null
                    ? wrapPlayerMethod.invoke(wgPlugin, bukkitPlayer) : null;
            Object result = queryStateMethod.invoke(query, loc, localPlayer, flagsArray);
            // DEFAULT is the null result that queryAllowed treats as allowed.
            if (result == null) return "DEFAULT";
            if (result == allowState) return "ALLOW";
            if (result == denyState) return "DENY";
            return result.toString();
        } catch (Throwable t) {
            return "ERROR: " + t.getMessage();
        }
    }

    /** Tiny wrapper so we don't hard-code the array type at compile time. */
    static final class ReflectArrays {
        private ReflectArrays() {}

        static Object newArray(Class<?> componentType, int length) {
            return Array.newInstance(componentType, length);
        }

        // Writes a value into a reflective array at the given index.
        static void setArrayElement(Object array, int index, Object value) {
            Array.set(array, index, value);
        }
    }
}
