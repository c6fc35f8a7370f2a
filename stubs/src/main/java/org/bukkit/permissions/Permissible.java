// Stand-in for Paper's org.bukkit.permissions.Permissible: something whose permissions can be checked.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String node);
}
