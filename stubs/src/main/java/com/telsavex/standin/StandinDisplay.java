// Stand-in server: the shared part of display entities (transformation, billboard, brightness, timings); they never move by themselves.
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class StandinDisplay extends StandinEntity implements Display {
    private Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private int interpolationDelay;
    private int interpolationDuration;
    private int teleportDuration;

    protected StandinDisplay(Location location, EntityType type) {
        super(location, type, 0, 0);
        setGravity(false);
    }

    // A copy, so changing it changes nothing until setTransformation.
    @Override
    public Transformation getTransformation() {
        return copy(transformation);
    }

    @Override
    public void setTransformation(Transformation transformation) {
        this.transformation = copy(transformation);
    }

    private static Transformation copy(Transformation t) {
        return new Transformation(t.getTranslation(), t.getLeftRotation(), t.getScale(), t.getRightRotation());
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public Billboard getBillboard() {
        return billboard;
    }

    @Override
    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    public Brightness getBrightness() {
        return brightness;
    }

    @Override
    public void setInterpolationDelay(int ticks) {
        interpolationDelay = ticks;
    }

    public int getInterpolationDelay() {
        return interpolationDelay;
    }

    @Override
    public void setInterpolationDuration(int ticks) {
        interpolationDuration = ticks;
    }

    public int getInterpolationDuration() {
        return interpolationDuration;
    }

    @Override
    public void setTeleportDuration(int ticks) {
        teleportDuration = ticks;
    }

    public int getTeleportDuration() {
        return teleportDuration;
    }

    @Override
    protected void physics() {
    }
}
