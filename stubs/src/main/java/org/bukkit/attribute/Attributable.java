// Stand-in for Paper's org.bukkit.attribute.Attributable: something holding attribute instances.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
