// Stand-in server: a text display entity; its text is kept as a Component.
package com.telsavex.standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

public class StandinTextDisplay extends StandinDisplay implements TextDisplay {
    private Component text = Component.empty();
    private TextAlignment alignment = TextAlignment.CENTER;
    private boolean defaultBackground;
    private boolean seeThrough;
    private boolean shadowed;

    public StandinTextDisplay(Location location) {
        super(location, EntityType.TEXT_DISPLAY);
    }

    // A legacy string with § codes.
    @Override
    public void setText(String text) {
        this.text = text == null ? Component.empty() : LegacyComponentSerializer.legacySection().deserialize(text);
    }

    @Override
    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
    }

    public Component text() {
        return text;
    }

    public String getPlainText() {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    @Override
    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }

    public TextAlignment getAlignment() {
        return alignment;
    }

    @Override
    public void setDefaultBackground(boolean defaultBackground) {
        this.defaultBackground = defaultBackground;
    }

    public boolean isDefaultBackground() {
        return defaultBackground;
    }

    @Override
    public void setSeeThrough(boolean seeThrough) {
        this.seeThrough = seeThrough;
    }

    public boolean isSeeThrough() {
        return seeThrough;
    }

    @Override
    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
    }

    public boolean isShadowed() {
        return shadowed;
    }
}
