// Stand-in for Paper's org.bukkit.event.Cancellable: an event whose default outcome can be cancelled.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
