// Stand-in for Paper's org.bukkit.event.Event: the base of every event the host fires.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
