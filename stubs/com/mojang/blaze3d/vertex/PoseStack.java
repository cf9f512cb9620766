// Plain stand-in for Minecraft's PoseStack, which is not served here.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/**
 * A stack of transforms: push copies the top, pop drops it, and the rest change the top.
 */
public class PoseStack {
    /**
     * Holds only pose matrices; the game also keeps normal matrices.
     */
    private final Deque<Matrix4f> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.push(new Matrix4f());
    }

    public void pushPose() {
        this.poses.push(new Matrix4f(this.poses.peek()));
    }

    public void popPose() {
        this.poses.pop();
    }

    public void translate(double x, double y, double z) {
        this.poses.peek().translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        this.poses.peek().scale(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        this.poses.peek().rotate(rotation);
    }
}
