// Plain stand-in for Minecraft's EntityRenderState, which is not served here.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * An entity as one frame draws it.
 */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public double distanceToCameraSq;
    public boolean displayFireAnimation;
    public int lightCoords;
    public int outlineColor;
    public Component nameTag;
    public Component scoreText;
    public Vec3 nameTagAttachment;
    public Vec3 passengerOffset;
    public List<?> leashStates;
    public float shadowRadius;
    public final List<?> shadowPieces = new ArrayList<>();
}
