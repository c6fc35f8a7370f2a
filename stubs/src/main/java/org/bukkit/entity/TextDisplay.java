// Stand-in for Paper's org.bukkit.entity.TextDisplay.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    void setText(String text);

    void text(Component text);

    void setAlignment(TextAlignment alignment);

    void setDefaultBackground(boolean defaultBackground);

    void setSeeThrough(boolean seeThrough);

    void setShadowed(boolean shadowed);

    enum TextAlignment {
        CENTER, LEFT, RIGHT
    }
}
